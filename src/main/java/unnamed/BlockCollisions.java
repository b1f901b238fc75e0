package unnamed;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;

/**
 * Lightweight server-side block collision detection for anticheat.
 *
 * Does NOT replicate full Minecraft physics — just checks surfaces,
 * block friction and whether a path is free of colliding blocks.
 */
public class BlockCollisions {

    // Friction values per block type
    private static final double DEFAULT_FRICTION  = 0.6;   // netherite, stone, dirt, etc
    /**
     * Raw block slipperiness, without the 0.91 factor that MotionPredictor multiplies in.
     */
    private static final double ICE_FRICTION      = 0.98;  // normal ice, packed ice
    private static final double BLUE_ICE_FRICTION = 0.989; // blue ice
    private static final double SLIME_FRICTION    = 0.8;   // slime block
    private static final double HONEY_FRICTION    = 0.4;   // honey block
    private static final double SOUL_SAND_FRICTION = 0.6;  // soul sand/soil

    /**
     * Check if the player is standing on a solid surface (at or near feet level).
     * Only returns true when the block top is within 0.05 of the player's position.
     */
    public static boolean isStandingOn(World world, double x, double y, double z) {
        // Player hitbox: ±0.3 around the position
        double minX = x - 0.3;
        double maxX = x + 0.3;
        double minZ = z - 0.3;
        double maxZ = z + 0.3;

        // Flooring both hitbox edges selects every column the 0.6-wide box spans; x = 10.8 spans
        // 10.5 to 11.1, which covers columns 10 and 11.
        int xMin = (int) Math.floor(minX);
        int xMax = (int) Math.floor(maxX);
        // Scans the layers from floor(y - 0.6) to floor(y + 0.1); y = 64.0 scans layers 63 and 64, and
        // y = 65.5 on a fence (1.5 tall) at layer 64 scans layers 64 and 65.
        int yMin = (int) Math.floor(y - 0.6);
        int yMax = (int) Math.floor(y + 0.1);
        int zMin = (int) Math.floor(minZ);
        int zMax = (int) Math.floor(maxZ);

        for (int bx = xMin; bx <= xMax; bx++) {
            for (int by = yMin; by <= yMax; by++) {
                for (int bz = zMin; bz <= zMax; bz++) {
                    Block block = world.getBlockAt(bx, by, bz);
                    if (isSolid(block)) {
                        // Use getBoundingBox if available
                        try {
                            BoundingBox bbox = block.getBoundingBox();
                            double blockTop = bbox.getMaxY();
                            // Feet within 0.05 of the block top count; y = 64.03 over a full block
                            // at layer 63 (top 64) matches.
                            if (y >= blockTop - 0.05 && y <= blockTop + 0.05) {
                                // Verify XZ overlap
                                if (maxX >= bbox.getMinX() && minX <= bbox.getMaxX() &&
                                    maxZ >= bbox.getMinZ() && minZ <= bbox.getMaxZ()) {
                                    return true;
                                }
                            }
                        } catch (NoSuchMethodError e) {
                            // Fallback: check block type and y position
                            String name = block.getType().name();
                            double blockTop = by + 1.0;
                            if (name.contains("SLAB") || name.contains("STEP")) {
                                blockTop = by + 0.5;
                            } else if (name.contains("CARPET")) {
                                blockTop = by + 0.0625;
                            } else if (name.contains("FENCE") || name.contains("WALL")) {
                                blockTop = by + 1.5;
                            }
                            if (y >= blockTop - 0.05 && y <= blockTop + 0.05) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Get the friction value for a material.
     * Falls back to default friction.
     */
    public static double getFriction(Material mat) {
        if (mat == null) return DEFAULT_FRICTION;

        // Any material whose name contains ICE gets ice friction; BLUE_ICE is picked out first.
        if (mat.name().contains("ICE")) {
            if (mat == Material.BLUE_ICE) return BLUE_ICE_FRICTION;
            return ICE_FRICTION;
        }
        if (mat == Material.SLIME_BLOCK) return SLIME_FRICTION;
        if (mat == Material.HONEY_BLOCK) return HONEY_FRICTION;
        if (mat == Material.SOUL_SAND || mat == Material.SOUL_SOIL) return SOUL_SAND_FRICTION;

        return DEFAULT_FRICTION;
    }

    /**
     * Check if there's a clear path between two points (no solid blocks).
     *
     * @param world the world
     * @param startX start X
     * @param startY start Y
     * @param startZ start Z
     * @param endX end X
     * @param endY end Y
     * @param endZ end Z
     * @param height player height (see getPlayerHeight)
     * @return true if path is clear (no solid blocks at collision height)
     */
    public static boolean isPathClear(World world, double startX, double startY, double startZ,
                                       double endX, double endY, double endZ, double height) {
        // Simple voxel traversal: check blocks along the path at player collision height
        double dx = endX - startX;
        double dy = endY - startY;
        double dz = endZ - startZ;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Paths shorter than 0.1 return true without sampling any block.
        if (dist < 0.1) return true; // Too short to check

        // Step along the path
        int steps = (int) (dist / 0.4) + 1;
        // A height of 1.8 gives 4 steps, sampled at 0, 0.45, 0.9, 1.35 and 1.8 above the path.
        int heightSteps = (int) (height / 0.6) + 1;

        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            double cx = startX + dx * t;
            double cz = startZ + dz * t;

            for (int j = 0; j <= heightSteps; j++) {
                double hy = height * (heightSteps == 0 ? 0 : (double) j / heightSteps);
                double cy = startY + dy * t + hy;

                // Only the cell holding the centre line is tested, not the hitbox width.
                Block block = world.getBlockAt((int) Math.floor(cx), (int) Math.floor(cy), (int) Math.floor(cz));
                if (isSolid(block)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Get the correct player height for collision purposes.
     * Returns 0.6 when swimming, 1.5 when sneaking, 1.8 otherwise.
     */
    public static double getPlayerHeight(boolean sneaking, boolean swimming) {
        // Swimming takes priority over sneaking.
        if (swimming) return 0.6;
        if (sneaking) return 1.5;
        return 1.8;
    }

    private static boolean isSolid(Block block) {
        try {
            // A non-empty collision shape counts as solid; any failure falls back to
            // Material.isSolid.
            return !block.getCollisionShape().getBoundingBoxes().isEmpty();
        } catch (Throwable t) {
            return block.getType().isSolid();
        }
    }
}
