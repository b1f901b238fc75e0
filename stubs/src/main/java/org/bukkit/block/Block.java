// Stand-in for the Bukkit API type org.bukkit.block.Block (stubs/): only the members AlphaAC calls.
// A view of one position in a world; the type is read from and written to the world.
package org.bukkit.block;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public boolean isLiquid() {
        Material t = getType();
        return t == Material.WATER || t == Material.LAVA || t == Material.BUBBLE_COLUMN;
    }

    /** Light at this block: sky light only, none inside an opaque block, full where only air is above, else none. */
    public byte getLightLevel() {
        if (getType().isOccluding()) return 0;
        return (byte) (world.getHighestBlockYAt(x, z) < y ? 15 : 0);
    }

    /** Solid blocks collide as a full cube; the rest have no collision. */
    public VoxelShape getCollisionShape() {
        return new VoxelShape(getType().isSolid() ? List.of(new BoundingBox(0, 0, 0, 1, 1, 1)) : List.of());
    }

    /** The world-space box of the block: the full cube for solid blocks, else an empty box at the corner. */
    public BoundingBox getBoundingBox() {
        return getType().isSolid() ? new BoundingBox(x, y, z, x + 1, y + 1, z + 1) : new BoundingBox(x, y, z, x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && world == b.world && x == b.x && y == b.y && z == b.z;
    }

    @Override
    public int hashCode() {
        return ((y * 31 + x) * 31 + z) * 31 + (world != null ? world.hashCode() : 0);
    }
}
