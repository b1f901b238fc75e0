// Stand-in for the Bukkit API type org.bukkit.World (stubs/): only the members AlphaAC calls, plus the block store
// and entity list behind them. Bedrock at y=0, stone from y=1 to y=63, air above; single blocks can be changed.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    private static final int MIN_HEIGHT = 0;
    private static final int MAX_HEIGHT = 320;

    private record Pos(int x, int y, int z) {}

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Pos, Material> changed = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public int getMinHeight() { return MIN_HEIGHT; }

    public Material getType(int x, int y, int z) {
        Material m = changed.get(new Pos(x, y, z));
        if (m != null) return m;
        if (y == 0) return Material.BEDROCK;
        if (y >= 1 && y <= 63) return Material.STONE;
        return Material.AIR;
    }

    public void setType(int x, int y, int z, Material type) {
        changed.put(new Pos(x, y, z), type);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location loc) {
        return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /** The y of the highest block in the column that is not air, or one below the bottom if there is none. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y >= MIN_HEIGHT; y--) {
            Material m = getType(x, y, z);
            if (m != Material.AIR && m != Material.CAVE_AIR) return y;
        }
        return MIN_HEIGHT - 1;
    }

    public Chunk getChunkAt(int chunkX, int chunkZ) {
        return new Chunk(this, chunkX, chunkZ);
    }

    /** Called by Entity when it is created in and removed from this world. */
    public void addEntity(Entity e) { entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) players.add(p);
        return players;
    }

    /** Creates an entity of the given type at the location (it joins this world). */
    public Entity spawnEntity(Location loc, EntityType type) {
        return type.create(loc.clone());
    }

    /** The item lying on the ground at loc, as a dropped item entity. */
    public Item dropItem(Location loc, ItemStack item) {
        return new Item(EntityType.ITEM, loc.clone(), item);
    }

    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        return rayTraceBlocks(start, direction, maxDistance, FluidCollisionMode.NEVER, false);
    }

    /**
     * Walks the blocks the ray passes through (nearest first) and returns the first it hits: solid blocks
     * always, fluids unless the mode is NEVER, other non-air blocks unless passable blocks are ignored.
     * Every hit block counts as a full cube.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluidMode, boolean ignorePassableBlocks) {
        Vector dir = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        int[] b = {start.getBlockX(), start.getBlockY(), start.getBlockZ()};
        int[] step = new int[3];
        double[] tNext = new double[3];
        double[] tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            tDelta[i] = d[i] != 0 ? 1.0 / Math.abs(d[i]) : Double.POSITIVE_INFINITY;
            tNext[i] = d[i] > 0 ? (b[i] + 1 - s[i]) * tDelta[i] : d[i] < 0 ? (s[i] - b[i]) * tDelta[i] : Double.POSITIVE_INFINITY;
        }
        double t = 0;
        while (t <= maxDistance) {
            Material m = getType(b[0], b[1], b[2]);
            boolean hit;
            if (m.isSolid()) hit = true;
            else if (m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN) hit = fluidMode != FluidCollisionMode.NEVER;
            else hit = m != Material.AIR && m != Material.CAVE_AIR && !ignorePassableBlocks;
            if (hit) {
                return new RayTraceResult(getBlockAt(b[0], b[1], b[2]));
            }
            int axis = tNext[0] < tNext[1] ? (tNext[0] < tNext[2] ? 0 : 2) : (tNext[1] < tNext[2] ? 1 : 2);
            t = tNext[axis];
            tNext[axis] += tDelta[axis];
            b[axis] += step[axis];
        }
        return null;
    }

    // Sounds, particles and the lightning effect are only seen and heard by clients; the stand-in has none to show them.
    public void playSound(Location loc, Sound sound, float volume, float pitch) {
    }

    public void spawnParticle(Particle particle, Location loc, int count) {
    }

    public void strikeLightningEffect(Location loc) {
    }
}
