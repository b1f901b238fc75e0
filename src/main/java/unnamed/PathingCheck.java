/*
 * Watches each survival player's moves through a Bukkit listener and keeps a per-player PathState.
 * The state holds rolling windows of yaw changes, of changes in horizontal speed, and of intervals
 * between landings. Once 60 speed deltas are held, yaw and acceleration variance are tested
 * against a local score that drives flags. When at least 10 landing intervals exist, their spread
 * is tested against PlayerData suspicion. The handle method does nothing; all work happens in
 * onPlayerMove, and state stays in the map until removePlayer drops it.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class PathingCheck implements Check, Listener {

    private final Main plugin;

    /**
     * One PathState per player UUID, created on the first qualifying move.
     */
    private final Map<UUID, PathState> states = new ConcurrentHashMap<>();

    /**
     * Caps both the yaw window and the speed-delta window. The speed window must be full before
     * the variance checks run.
     */
    private static final int SAMPLE_WINDOW = 60;
    private static final double MIN_MOVE = 0.01;

    public PathingCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "Pathing";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        if (!plugin.isAlertsEnabled()) return;
        if (!plugin.isCheckEnabled("movement", "pathing")) return;
        Player player = e.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        PlayerData data = plugin.getProfile(player);
        if (data == null) return;

        Location from = e.getFrom();
        Location to = e.getTo();

        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);

        // Horizontal moves under 0.01 blocks, such as pure head turns or vertical-only motion,
        // return before any state is touched, so lastYaw and lastSpeed keep their older values.
        if (dist < MIN_MOVE) return;

        PathState state = states.computeIfAbsent(player.getUniqueId(), k -> new PathState());

        // ---------- Yaw Pattern Analysis ----------
        float yaw = to.getYaw();
        // This is a plain difference between the new and stored yaw. The first counted move
        // compares against the initial value of 0.
        float yawDelta = Math.abs(yaw - state.lastYaw);

        // Near-zero deltas and deltas of 180 or more, such as a jump across the -180/180 seam, are
        // kept out of the window.
        if (yawDelta > 0.01 && yawDelta < 180) {
            state.yawDeltas.addLast(yawDelta);
            if (state.yawDeltas.size() > SAMPLE_WINDOW) {
                state.yawDeltas.removeFirst();
            }
        }

        // ---------- Movement Pattern Analysis ----------
        double speedDelta = Math.abs(dist - state.lastSpeed);
        // The first counted move compares against the initial lastSpeed of 0.
        state.moveDeltas.addLast(speedDelta);
        if (state.moveDeltas.size() > SAMPLE_WINDOW) {
            state.moveDeltas.removeFirst();
        }

        // Check for robotic patterns
        if (state.moveDeltas.size() >= SAMPLE_WINDOW) {
            // The yaw window fills only on moves that turned, so it may hold fewer samples than
            // the speed window. Its average falls back to 0 when it is empty.
            checkYawStability(player, data, state);
        }

        // ---------- Jump Timing Analysis ----------
        boolean airborne = data.isAirborne();
        // A landing is a counted move reported as not airborne right after one that was.
        // wasAirborne starts true, so the first grounded move counts as a landing and only records
        // its time.
        if (!airborne && state.wasAirborne) {
            long now = System.currentTimeMillis();

            // Each interval runs from one landing to the next, so it spans one jump cycle. The
            // newest 15 are kept, and timing is judged once 10 exist.
            if (state.lastLandingTime != 0) {
                long interval = now - state.lastLandingTime;
                state.intervals.addLast(interval);

                if (state.intervals.size() > 15) {
                    state.intervals.removeFirst();
                }

                if (state.intervals.size() >= 10) {
                    checkJumpTiming(player, data, state);
                }
            }
            state.lastLandingTime = now;
        }

        // Updated last, so every analysis above compares against the previous counted move.
        state.lastYaw = yaw;
        state.lastSpeed = dist;
        state.wasAirborne = airborne;
    }

    private void checkYawStability(Player player, PlayerData data, PathState state) {
        // Calculate yaw stability
        double avgYaw = state.yawDeltas.stream()
                .mapToDouble(Float::doubleValue)
                .average()
                .orElse(0);

        double yawVariance = state.yawDeltas.stream()
                .mapToDouble(y -> Math.pow(y - avgYaw, 2))
                .average()
                .orElse(0);

        // Calculate movement delta stability
        double avgDelta = state.moveDeltas.stream()
                .mapToDouble(Double::doubleValue)
                .average()
                .orElse(0);

        double deltaVariance = state.moveDeltas.stream()
                .mapToDouble(d -> Math.pow(d - avgDelta, 2))
                .average()
                .orElse(0);

        // Robotic aim has very low variance
        if (yawVariance < 0.001 && avgYaw > 0.1) {
            // Yaw is tested first, so when both tests would pass only this branch scores. Each hit
            // adds 1.5, and a flag resets the shared score to 5.0, so after the first flag it
            // takes four consecutive hits (5.0 to 11.0) to flag again.
            state.score += 1.5;
            if (state.score > 10.0) {
                plugin.flag(player, "Pathing", "robotic-yaw-stability (var=" + String.format("%.6f", yawVariance) + ")", null);
                state.score = 5.0;
            }
        } else if (deltaVariance < 0.00001 && avgDelta > 0.001) {
            // Runs only when the yaw test fails. It uses the same score, adds 1.2 per hit, flags
            // above 12.0 and then resets to 6.0.
            state.score += 1.2;
            if (state.score > 12.0) {
                plugin.flag(player, "Pathing", "robotic-acceleration (var=" + String.format("%.8f", deltaVariance) + ")", null);
                state.score = 6.0;
            }
        } else {
            // Any window that passes neither test lowers the shared score by 0.2, floored at 0.
            state.score = Math.max(0, state.score - 0.2);
        }
    }

    private void checkJumpTiming(Player player, PlayerData data, PathState state) {
        List<Long> intervals = new ArrayList<>(state.intervals);
        double avg = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
        double stdDev = Math.sqrt(
                intervals.stream()
                        .mapToDouble(d -> Math.pow(d - avg, 2))
                        .average()
                        .orElse(0)
        );

        // Perfectly consistent timing
        if (stdDev < 2.0 && avg > 100) {
            // An average above 100 ms with a spread under 2 ms counts as machine timing. For
            // example, intervals 500, 501 and 499 give avg 500 and stdDev about 0.82. This branch
            // uses PlayerData suspicion, not the local score, and has no decay when timing looks
            // human.
            data.addSuspicion("Pathing", 2.0);
            if (data.getSuspicion("Pathing") > 8.0) {
                plugin.flag(player, "Pathing",
                        "perfect-jump-timing (stdDev=" + String.format("%.2f", stdDev) + "ms)", null);
                data.reduceSuspicion("Pathing", 4.0);
            }
        }
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        // Not used for event-based detection
    }

    /**
     * Without this call the map keeps an entry for every player ever seen.
     */
    public void removePlayer(Player p) {
        states.remove(p.getUniqueId());
    }

    /**
     * Mutable per-player record, read and written only by onPlayerMove and the methods it calls.
     */
    static class PathState {
        final Deque<Float> yawDeltas = new ArrayDeque<>();
        final Deque<Double> moveDeltas = new ArrayDeque<>();
        final Deque<Long> intervals = new ArrayDeque<>();
        long lastLandingTime = 0;
        double score = 0;
        boolean wasAirborne = true;
        float lastYaw = 0;
        double lastSpeed = 0;
    }
}
