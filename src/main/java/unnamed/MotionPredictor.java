package unnamed;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Motion predictor that simulates expected player movement.
 *
 * Instead of raw speed deltas, this predicts where a player SHOULD be
 * based on friction, gravity, jump boost, and environment, then
 * measures how far the actual position deviates from the prediction.
 *
 * - Teleports break prediction: reset on any position jump
 * - Spectator/creative mode, flying and riding: checks exempt
 * - Low TPS: extra tolerance
 * - Burst movement: EMA smoothing prevents single-spike triggers
 */
public class MotionPredictor {

    private final Main plugin;
    /**
     * State per player UUID; an entry is removed only through reset.
     */
    private final Map<UUID, MotionState> playerStates = new ConcurrentHashMap<>();

    // Minecraft physics constants (Java Edition)
    private static final double GRAVITY = 0.08;         // per tick
    private static final double VERTICAL_DRAG = 0.98;    // per tick
    private static final double AIR_DRAG = 0.91;         // per tick for horizontal
    private static final double SMOOTHING = 0.15;        // EMA factor for deviations

    public MotionPredictor(Main plugin) {
        this.plugin = plugin;
    }

    // ========== Motion State ==========

    public static class MotionState {
        double predictedX, predictedY, predictedZ;
        double lastX, lastY, lastZ;
        boolean wasOnGround;
        boolean hasPrevious;
        double smoothedDeviation;

        MotionState(double x, double y, double z) {
            setPosition(x, y, z);
        }

        void setPosition(double x, double y, double z) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.hasPrevious = false;
            this.smoothedDeviation = 0;
        }
    }

    /**
     * Result of a movement prediction, containing the deviation
     * and its smoothed value.
     */
    public static class Prediction {
        public final double rawDeviation;       // Distance from the predicted position
        public final double adjustedDeviation;  // Deviation after tolerance reduction
        public final double smoothedDeviation;  // EMA-smoothed version

        public Prediction(double rawDeviation, double adjustedDeviation, double smoothedDeviation) {
            this.rawDeviation = rawDeviation;
            this.adjustedDeviation = adjustedDeviation;
            this.smoothedDeviation = smoothedDeviation;
        }

        public static Prediction zero() {
            return new Prediction(0, 0, 0);
        }
    }

    // ========== Core Prediction ==========

    /**
     * Predict the movement and return the raw, tolerance-adjusted and smoothed deviation.
     * Call this once per move event.
     */
    public Prediction predict(Player player, Location from, Location to, PlayerData data) {
        // Skip exempt players
        if (isExempt(player)) {
            // State is cleared while the player is exempt, so prediction starts fresh once the
            // exemption ends.
            reset(player.getUniqueId());
            return Prediction.zero();
        }

        UUID uuid = player.getUniqueId();
        // A new state starts at from with hasPrevious false, so its first move yields a raw
        // deviation of 0.
        MotionState state = playerStates.computeIfAbsent(uuid,
            k -> new MotionState(from.getX(), from.getY(), from.getZ()));

        double toX = to.getX();
        double toY = to.getY();
        double toZ = to.getZ();

        // Sanity check: position jumped too far (teleport)
        double jumpDist = Math.sqrt(
            Math.pow(toX - state.lastX, 2) +
            Math.pow(toY - state.lastY, 2) +
            Math.pow(toZ - state.lastZ, 2));

        // Measured from the last stored position, not from. A jump over 5 blocks discards the
        // prediction and the smoothed deviation.
        if (jumpDist > 5.0) {
            // Large position jump = teleport/respawn, reset prediction
            state.setPosition(toX, toY, toZ);
            return Prediction.zero();
        }

        // Measure deviation from the predicted position
        double rawDeviation = 0;
        // Compares the destination with the position predicted on the previous call.
        if (state.hasPrevious) {
            rawDeviation = Math.sqrt(
                Math.pow(toX - state.predictedX, 2) +
                Math.pow(toY - state.predictedY, 2) +
                Math.pow(toZ - state.predictedZ, 2));
        }

        // This move's displacement acts as the velocity used to predict the next move.
        double motionX = toX - state.lastX;
        double motionY = toY - state.lastY;
        double motionZ = toZ - state.lastZ;

        boolean onGround = player.isOnGround();

        // Calculate friction based on block under player
        double friction = getFriction(player);

        // Simulate movement with friction
        double predictedX = motionX * friction;
        // Example: 0.3 per move on stone gives 0.3 * 0.546 = 0.1638 for the next move.
        double predictedZ = motionZ * friction;

        // Vertical simulation with gravity
        double predictedY = (motionY - GRAVITY) * VERTICAL_DRAG;

        // Water physics
        if (player.isInWater()) {
            // In water this replaces the gravity result instead of adding to it.
            predictedY = motionY * 0.8 - 0.02;
            predictedX *= 0.8;
            predictedZ *= 0.8;
        }

        // Ground collision
        if (onGround && predictedY < 0) {
            predictedY = 0;
        }

        // Jump detection (going up from ground)
        if (state.wasOnGround && motionY > 0.4) {
            // The 0.4 threshold sits just under the 0.42 jump velocity. Jump Boost amplifier 0
            // adds 0.1, giving 0.52.
            predictedY = 0.42; // Base jump velocity
            if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                int amplifier = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
                predictedY += (amplifier + 1) * 0.1;
            }
            // This move was the take-off, so the next one is the jump velocity after one tick of
            // gravity and drag (0.42 gives 0.3332).
            predictedY = (predictedY - GRAVITY) * VERTICAL_DRAG;
        }

        // The predicted next position is the destination plus the predicted displacement.
        state.predictedX = toX + predictedX;
        state.predictedY = toY + predictedY;
        state.predictedZ = toZ + predictedZ;
        state.hasPrevious = true;

        state.lastX = toX;
        state.lastY = toY;
        state.lastZ = toZ;
        state.wasOnGround = onGround;

        // Calculate adjusted deviation: reduce by tolerance + lag compensation
        double tolerance = 0.05;
        // Example: ping 80 gives 0.05 + 0.1 = 0.15. Ping below 30 lowers the tolerance; ping 5
        // gives 0.
        tolerance += (data.getPing() - 30) * 0.002; // Extra tolerance above 30

        // Additional lag compensation: if TPS < 19, add extra tolerance
        double tps = plugin.getTpsMonitor().getTps();
        if (tps < 19) {
            tolerance += 0.1;
        }

        double adjustedDeviation = Math.max(0, rawDeviation - tolerance);

        // EMA smoothing: dampen single-frame variance
        state.smoothedDeviation = SMOOTHING * adjustedDeviation + (1 - SMOOTHING) * state.smoothedDeviation;

        return new Prediction(rawDeviation, adjustedDeviation, state.smoothedDeviation);
    }

    // ========== Helpers ==========

    private boolean isExempt(Player player) {
        return player.getGameMode() == GameMode.CREATIVE ||
               player.getGameMode() == GameMode.SPECTATOR ||
               player.isFlying() ||
               player.getVehicle() != null;
    }

    private double getFriction(Player player) {
        if (!player.isOnGround()) {
            return AIR_DRAG;
        }

        // Samples the block 0.1 below the feet.
        Block under = player.getLocation().clone().subtract(0, 0.1, 0).getBlock();
        Material mat = under.getType();

        if (mat == Material.ICE || mat == Material.PACKED_ICE || mat == Material.BLUE_ICE) {
            // These values already include the 0.91 air factor. Blue ice gets the same value as
            // ice here.
            return 0.8918; // 0.98 * 0.91
        }
        if (mat == Material.SLIME_BLOCK) {
            return 0.8 * 0.91;
        }

        return 0.546; // Default ground friction 0.6 * 0.91
    }

    public void reset(UUID uuid) {
        playerStates.remove(uuid);
    }
}
