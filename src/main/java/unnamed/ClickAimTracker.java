/*
 * Keeps per-player windows of recent click intervals and rotations and flags a player through the
 * plugin when the values vary too little to look human. Each record call adds to its window, and
 * once the window is full it drops the oldest entry and runs a check on every later call.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class ClickAimTracker {
    private final Main plugin;
    /**
     * Holds up to 50 millisecond gaps between clicks for each player, oldest first.
     */
    private final Map<UUID, List<Long>> clickTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastClickTimes = new ConcurrentHashMap<>();
    private final Map<UUID, List<float[]>> rotations = new ConcurrentHashMap<>();

    public ClickAimTracker(Main plugin) {
        this.plugin = plugin;
    }

    public void recordClick(Player player) {
        long now = System.currentTimeMillis();
        List<Long> history = clickTimes.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
        // Store the interval since the previous click
        Long lastClick = lastClickTimes.put(player.getUniqueId(), now);
        // The first click only sets the timestamp; an interval is stored from the second click on.
        if (lastClick != null) {
            long delta = now - lastClick;
            history.add(delta);
        }

        // After 51 intervals the oldest is dropped, so every later check sees exactly 50. For
        // example, gaps that alternate between 100 and 104 ms have mean 102 and deviation 2, so
        // they are flagged.
        if (history.size() > 50) {
            history.remove(0);
            checkClickDeviation(player, history);
        }
    }

    private void checkClickDeviation(Player player, List<Long> history) {
        double mean = history.stream().mapToLong(Long::longValue).average().orElse(0.0);
        double variance = history.stream().mapToDouble(val -> Math.pow(val - mean, 2)).average().orElse(0.0);
        double stdDev = Math.sqrt(variance);

        // Flag click intervals above a 50ms mean with a deviation below 4ms
        if (stdDev < 4.0 && mean > 50.0) {
            plugin.flag(player, "AutoClicker (Statistical)", "std=" + String.format("%.2f", stdDev), null);
        }
    }

    /**
     * The window keeps the last 40 yaw/pitch pairs; only yaw is used by the check.
     */
    public void recordRotation(Player player, float yaw, float pitch) {
        UUID uuid = player.getUniqueId();
        rotations.computeIfAbsent(uuid, k -> new ArrayList<>()).add(new float[]{yaw, pitch});
        if (rotations.get(uuid).size() > 40) {
            rotations.get(uuid).remove(0);
            checkAimDeviation(player, rotations.get(uuid));
        }
    }

    private void checkAimDeviation(Player player, List<float[]> rots) {
        // Standard deviation of the non-zero yaw deltas
        List<Float> deltas = new ArrayList<>();
        for (int i = 1; i < rots.size(); i++) {
            float delta = Math.abs(rots.get(i)[0] - rots.get(i-1)[0]);
            // Zero deltas from standing still are skipped, so at least 20 real yaw changes out of
            // the 39 possible are needed before judging.
            if (delta > 0.0) deltas.add(delta);
        }
        
        if (deltas.size() < 20) return;
        
        double std = stdDeviation(deltas);
        // Deltas that all fall within about 0.05 degrees of their mean are flagged.
        if (std < 0.05) {
             plugin.flag(player, "AimAssist (Statistical)", "std=" + String.format("%.4f", std), null);
        }
    }

    public double stdDeviation(List<? extends Number> values) {
        // Returns 0 for fewer than two values, which avoids a meaningless deviation.
        if (values.size() < 2) return 0;
        double m = values.stream().mapToDouble(Number::doubleValue).average().orElse(0);
        double v = values.stream().mapToDouble(val -> Math.pow(val.doubleValue() - m, 2)).average().orElse(0);
        return Math.sqrt(v);
    }

    public double mean(List<? extends Number> values) {
        return values.stream().mapToDouble(Number::doubleValue).average().orElse(0);
    }
}
