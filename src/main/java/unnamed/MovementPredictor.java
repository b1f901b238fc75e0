/*
 * Scores how far a player's reported move strays from a simple physics model, and measures attack
 * distance against a built hitbox, keeping per-player state in PlayerData. simulateMovementError
 * reads the velocity its previous call stored, derives expected horizontal speed and vertical
 * velocity from it, and subtracts a tolerance widened by ping, low TPS, recent environment ticks
 * and low confidence. It then stores a new velocity, so each player's moves must be fed in order.
 * The static reach helpers take a position from the attacker's location history, take the smallest
 * point-to-box distance over the target's history, and fall back to current positions when a
 * history is empty.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class MovementPredictor {

    private final Main plugin;

    public MovementPredictor(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Simulate player movement physics and compare with reported position.
     * Returns the movement error (0 = perfect, higher = more suspicious).
     */
    public double simulateMovementError(Player player, Location from, Location to, PlayerData data) {
        // Until the prediction is ready, the stored velocity is zeroed, the reset time is stamped
        // and the error is 0, so early moves never score; advancePrediction is not called on this
        // path.
        if (!data.isPredictionReady()) {
            data.setPredictedVelocity(0, 0, 0);
            data.setPredictionResetTime(System.currentTimeMillis());
            return 0.0;
        }

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        double horizontalDist = Math.sqrt(dx * dx + dz * dz);

        // Expected horizontal speed
        double friction = getBlockFriction(from);
        // Expected speed is the stored horizontal speed plus one tick of acceleration.
        double expectedHorizontal = getHorizontalSpeed(data, player, friction);

        // Expected vertical motion
        double yVel = data.isOnGround() && dy > 0.2 ? dy : data.getPredictedVelocityY();
        // The starting vertical velocity is the reported dy when the player is on ground and
        // rising more than 0.2, which getVerticalVelocity then treats as a jump; otherwise it is
        // the stored prediction.
        double expectedY = getVerticalVelocity(yVel, data, player);

        // Air friction is different from ground
        double airFriction = getAirFriction(friction, data.isOnGround());

        // Calculate error with adaptive threshold
        double latencyFactor = Math.max(0, (data.getPing() - 30) * 0.002);
        // Latency adds 0.002 per ms above 30, clamped at 0, so ping 130 gives 0.2; TPS under 19
        // adds a flat 0.05, and a null monitor adds nothing.
        double tpsFactor = 0;
        if (plugin.getTpsMonitor() != null) {
            double tps = plugin.getTpsMonitor().getTps();
            if (tps < 19) {
                tpsFactor = 0.05;
            }
        }

        // Environment factors
        double envFactor = 0;
        if (data.getEnvironmentTicks() < 5) {
            envFactor = 0.04;
        }

        // Scaled by prediction confidence
        double physicsTolerance = 0.03 + latencyFactor + tpsFactor + envFactor;
        // Example: ping 80, TPS 20, environment ticks of 5 or more and confidence 0.5 give 0.03 +
        // 0.1 + 0 + 0 + 0.05 = 0.18.
        physicsTolerance += (1.0 - data.getConfidence()) * 0.1; // Widen tolerance when confidence is low

        // Only moving faster than expected counts horizontally, while the vertical error counts
        // both ways until it is clamped below.
        double horizErr = Math.max(0, horizontalDist - expectedHorizontal - physicsTolerance);
        double vertErr = Math.abs(dy - expectedY) - physicsTolerance;

        if (vertErr < 0) {
            vertErr = 0;
        }

        // The two errors combine as a Euclidean length, so 0.3 and 0.4 give 0.5.
        double error = Math.sqrt(horizErr * horizErr + vertErr * vertErr);

        // Update expected velocity for next tick
        data.setPredictedVelocity(dx * airFriction, dy, dz * airFriction);
        // The stored velocity is the actual horizontal delta times airFriction plus the raw dy;
        // the next call reads both back.
        data.advancePrediction();

        return error;
    }

    /**
     * Calculate expected horizontal speed
     */
    private double getHorizontalSpeed(PlayerData data, Player player, double friction) {
        // The current speed is the length of the stored X/Z velocity.
        double currentSpeed = Math.sqrt(data.getPredictedVelocityX() * data.getPredictedVelocityX() + data.getPredictedVelocityZ() * data.getPredictedVelocityZ());
        double acceleration;

        // On blocks with friction 0.98 the acceleration is 0.1 * (0.6 / 0.98)^3, about 0.023.
        if (data.isOnGround()) {
            // Ground movement
            // 0.1 on ordinary ground (friction 0.6), shrinking with the cube of the slipperiness.
            acceleration = 0.1 * Math.pow(0.6 / friction, 3);
        } else {
            // Air movement
            acceleration = 0.02;
        }

        // Apply sprint bonus
        if (player.isSprinting()) {
            // Sprinting and sneaking stack multiplicatively: both together give 1.3 * 0.3 = 0.39.
            acceleration *= 1.3;
        }

        // Apply sneak penalty
        if (player.isSneaking()) {
            acceleration *= 0.3;
        }

        // Apply speed/slowness effects
        double speedMul = getPotionMultiplier(player, PotionEffectType.SPEED, 0.2);
        // Speed with amplifier 1 gives 1.4 and Slowness with amplifier 0 gives 0.85; without the
        // effect each multiplier is 1.0.
        double slowMul = getPotionMultiplier(player, PotionEffectType.SLOWNESS, -0.15);
        acceleration *= speedMul;
        if (slowMul < 1) {
            acceleration *= slowMul;
        }

        // The stored velocity already carries the last move's friction (simulateMovementError).
        return currentSpeed + acceleration;
    }

    /**
     * Calculate expected vertical velocity
     */
    private double getVerticalVelocity(double currentVelY, PlayerData data, Player player) {
        // A jump starts at 0.42 plus 0.1 per Jump Boost level; gravity then gives (0.42 - 0.08) *
        // 0.98 = 0.3332.
        double velY = currentVelY;

        if (data.isOnGround() && currentVelY > 0.1) {
            // Jumping
            velY = 0.42 + getPotionLevel(player, PotionEffectType.JUMP_BOOST) * 0.1;
        }

        // Gravity and drag
        velY = (velY - 0.08) * 0.98;

        // Potion effects
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            // Levitation adds 0.05 per level after gravity has been applied.
            velY += 0.05 * (player.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier() + 1);
        }
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            // Slow Falling floors descent at -0.04 per tick but leaves upward motion alone.
            velY = Math.max(velY, -0.04);
        }

        // Water/lava drag
        if (player.isInWater()) {
            // Water and lava drag can both apply; lava is checked only on the block at the
            // player's current location.
            velY *= 0.8;
        }
        if (player.getLocation().getBlock().getType() == Material.LAVA) {
            velY *= 0.5;
        }

        // Clamp
        if (data.isOnGround() && velY < 0) {
            // On ground, the predicted fall is clamped to 0.
            velY = 0;
        }

        return velY;
    }

    /**
     * Calculate air friction
     */
    private double getAirFriction(double friction, boolean onGround) {
        // On ground friction 0.6 gives 0.546; in the air it is 0.91 whatever the block.
        return onGround ? friction * 0.91 : 0.91;
    }

    /**
     * Get block friction under player
     */
    private double getBlockFriction(Location loc) {
        // The block one below the location decides friction; the clone keeps the caller's Location
        // from being shifted.
        Block belowBlock = loc.getWorld().getBlockAt(loc.clone().subtract(0, 1, 0));
        Material mat = belowBlock.getType();
        return BlockCollisions.getFriction(mat);
    }

    /**
     * Get potion effect multiplier
     */
    private double getPotionMultiplier(Player player, PotionEffectType type, double levelFactor) {
        // The result is 1 + (amplifier + 1) * levelFactor; the null check covers an effect
        // reported present but returned as null.
        if (!player.hasPotionEffect(type)) {
            return 1.0;
        }
        PotionEffect effect = player.getPotionEffect(type);
        if (effect == null) {
            return 1.0;
        }
        return 1.0 + (effect.getAmplifier() + 1) * levelFactor;
    }

    /**
     * Calculate aim distance with lag compensation
     */
    public static double getAimDistance(Player player, Entity target, int ping, PlayerData data, PlayerData targetData) {
        Vector playerLoc;
        // The attacker's position is the first entry of its location history, fetched with ping as
        // the argument, else the current eye location.
        int historyTicks = data.getPing();

        List<Location> history = data.getLocationHistory(historyTicks);
        if (!history.isEmpty()) {
            playerLoc = history.get(0).toVector();
        } else {
            playerLoc = player.getEyeLocation().toVector();
        }

        // Compensate for target movement
        if (targetData != null) {
            List<Location> targetHistory = targetData.getLocationHistory(historyTicks);
            if (!targetHistory.isEmpty()) {
                // The closest of all the target's history entries is returned, so any one of them
                // within reach is enough.
                double minDist = Double.MAX_VALUE;
                for (Location loc : targetHistory) {
                    // Estimate target hitbox at this rewound position
                    BoundingBox rewoundBox = getHitbox(target, loc);
                    double dist = distanceToBox(playerLoc, rewoundBox);
                    if (dist < minDist) {
                        minDist = dist;
                    }
                }
                return minDist;
            }
        }

        // Fallback to current position
        BoundingBox targetBox = getHitbox(target, target.getLocation());
        return distanceToBox(playerLoc, targetBox);
    }

    /**
     * Check if reach violation (uses aim distance)
     */
    public static boolean isReachViolation(Player hitter, Entity target, PlayerData hitterData, PlayerData targetData) {
        // Distances are found as in getAimDistance, with the hitter's ping as the history argument
        // for both players.
        int ping = hitterData.getPing();
        List<Location> history = hitterData.getLocationHistory(ping);

        Vector playerPos;
        if (!history.isEmpty()) {
            playerPos = history.get(0).toVector();
        } else {
            playerPos = hitter.getEyeLocation().toVector();
        }

        double minDistance = Double.MAX_VALUE;
        if (targetData != null) {
            List<Location> targetHistory = targetData.getLocationHistory(ping);
            if (!targetHistory.isEmpty()) {
                for (Location loc : targetHistory) {
                    BoundingBox rewoundBox = getHitbox(target, loc);
                    double dist = distanceToBox(playerPos, rewoundBox);
                    if (dist < minDistance) {
                        minDistance = dist;
                    }
                }
            } else {
                // If no historical data, use current location
                BoundingBox targetBox = getHitbox(target, target.getLocation());
                minDistance = distanceToBox(playerPos, targetBox);
            }
        } else {
            // Fallback
            BoundingBox targetBox = getHitbox(target, target.getLocation());
            minDistance = distanceToBox(playerPos, targetBox);
        }

        // The allowance grows by ping / 2200 up to 0.25: ping 220 gives 3.25, and the cap is
        // reached at 550 ms.
        double allowedReach = 3.15 + Math.min(ping / 2200.0, 0.25);

        // Don't flag if inventory open or just left a vehicle
        if (hitterData.isInventoryOpen() || hitterData.hasLeftVehicle())
            return false;

        // A hit is flagged only when the closest distance exceeds the allowance and neither the
        // inventory-open nor the left-vehicle exemption applied.
        return minDistance > allowedReach;
    }

    /**
     * Get expected rotation offset for stabilization testing.
     * Base 0.035, raised for ping above 110 and for speed above 0.2, capped at 0.12.
     */
    public static double getMaxOffset(Player player, Entity target, PlayerData data) {
        // Example: ping 210 adds 0.012, giving 0.047, and speed 0.6 adds a further 0.06, giving
        // 0.107; the total never exceeds 0.12.
        int ping = data.getPing();
        double base = 0.035; // Standard
        if (ping > 110) {
            base += ((ping - 110) / 1000.0) * 0.12; // Ping bonus
        }
        double speed = data.getSpeed();
        if (speed > 0.2) {
            base += (speed - 0.2) * 0.15; // Speed bonus
        }
        return Math.min(0.12, base); // Cap to 0.12
    }

    /**
     * Calculate distance from point to bounding box
     */
    private static double distanceToBox(Vector point, BoundingBox box) {
        // On each axis the gap is 0 when the point lies within the box's range, so a point inside
        // gives 0; being 1 past maxX and 2 above maxY gives sqrt(5), about 2.24.
        double dx = Math.max(0, Math.max(box.getMinX() - point.getX(), point.getX() - box.getMaxX()));
        double dy = Math.max(0, Math.max(box.getMinY() - point.getY(), point.getY() - box.getMaxY()));
        double dz = Math.max(0, Math.max(box.getMinZ() - point.getZ(), point.getZ() - box.getMaxZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Helper to get potion level
     */
    private static int getPotionLevel(Player player, PotionEffectType type) {
        if (!player.hasPotionEffect(type))
            return 0;
        return player.getPotionEffect(type).getAmplifier() + 1;
    }

    /**
     * Helper to get mob hitbox
     */
    private static BoundingBox getHitbox(Entity entity, Location loc) {
        // Non-living entities keep 0.6 by 1.8; living ones take their current bounding box
        // dimensions unless one of the types below overrides them.
        double width = 0.6;
        double height = 1.8;

        if (entity instanceof LivingEntity) {
            // Use actual bounding box from entity
            BoundingBox bb = entity.getBoundingBox();
            width = bb.getWidthX();
            height = bb.getHeight();

            // Override dimensions for specific entity types
            switch (entity.getType()) {
                case SPIDER, CAVE_SPIDER -> {
                    width = 1.4;
                    height = 0.9;
                }
                case SLIME, MAGMA_CUBE -> {
                    // A size-4 slime gets 2.04 on each side; if the entity is not a Slime, size 1
                    // is used.
                    int size = (entity instanceof Slime s) ? s.getSize() : 1;
                    width = 0.51f * size;
                    height = 0.51f * size;
                }
                case GHAST -> {
                    width = 4.0;
                    height = 4.0;
                }
                case ENDER_DRAGON -> {
                    width = 16.0;
                    height = 8.0;
                }
                case WITHER -> {
                    width = 0.9;
                    height = 3.5;
                }
                case IRON_GOLEM -> {
                    width = 1.4;
                    height = 2.7;
                }
                case WARDEN -> {
                    width = 0.9;
                    height = 2.9;
                }
                default -> {}
            }
        }

        // Small padding around the hitbox
        double padding = 0.01;

        // The box stands on loc, centred on its X and Z, with width used for both axes and 0.01
        // padding on every side; width 0.6 at x = 10 spans 9.69 to 10.31.
        return new BoundingBox(
            loc.getX() - (width / 2) - padding, loc.getY() - padding, loc.getZ() - (width / 2) - padding,
            loc.getX() + (width / 2) + padding, loc.getY() + height + padding, loc.getZ() + (width / 2) + padding
        );
    }
}
