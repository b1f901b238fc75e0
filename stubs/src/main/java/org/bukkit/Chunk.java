// Stand-in for the Bukkit API type org.bukkit.Chunk (stubs/): only the members AlphaAC calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Entity;

/**
 * Finds a chunk's entities by scanning world entities whose block coordinates shift into it.
 */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public Entity[] getEntities() {
        List<Entity> in = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) in.add(e);
        }
        return in.toArray(new Entity[0]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chunk c && world == c.world && x == c.x && z == c.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + z) * 31 + world.hashCode();
    }
}
