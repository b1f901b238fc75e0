/*
 * Looks for bot-like walking in the player's stored move samples. Once at least 20 samples exist,
 * their locations form a path that gets two scores: straightness, the straight-line distance over
 * the walked distance, and step regularity, one minus the ratio of the standard deviation to the
 * mean step length. When both exceed their thresholds, BaritonePattern suspicion grows by 1.5 and
 * a flag fires above 6.0; otherwise suspicion decays by 0.2. The event argument is never
 * inspected.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class BaritonePatternCheck implements Check {

    private static final int PATTERN_LENGTH = 20;
    private static final double PATH_RATIO_THRESHOLD = 0.85;
    private static final double REGULARITY_THRESHOLD = 0.9;

    @Override
    public String getName() {
        return "BaritonePattern";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handle(Player p, PlayerData data, Object event) {
        Deque<PlayerData.MoveSample> samples = data.getMoveSamples();
        // A null or short sample queue is skipped, so the check stays silent until enough movement
        // history exists.
        if (samples == null || samples.size() < PATTERN_LENGTH) return;

        List<Location> path = new LinkedList<>();
        for (PlayerData.MoveSample sample : samples) {
            path.add(sample.location);
        }

        double straightRatio = pathStraightness(path);
        double regularity = stepRegularity(path);

        if (straightRatio > PATH_RATIO_THRESHOLD && regularity > REGULARITY_THRESHOLD) {
            data.addSuspicion("BaritonePattern", 1.5);

            if (data.getSuspicion("BaritonePattern") > 6.0) {
                JavaPlugin.getPlugin(Main.class).flag(p, getName(), String.format("straight=%.2f regular=%.2f", straightRatio, regularity), null);
                data.reduceSuspicion("BaritonePattern", 2.0);
            }
        } else {
            data.decaySuspicion("BaritonePattern", 0.2);
        }
    }

    private double pathStraightness(List<Location> path) {
        if (path.size() < 2) return 0;

        // A perfectly straight path gives 1.0. Walking 10 blocks forward and then 10 back gives a
        // direct distance of 0 over a total of 20, so 0.0.
        double directDist = path.get(0).distance(path.get(path.size() - 1));
        double totalDist = 0;

        for (int i = 0; i < path.size() - 1; i++) {
            totalDist += path.get(i).distance(path.get(i + 1));
        }

        // A path where the player never moved would divide by zero, so it scores 0.
        if (totalDist == 0) return 0;

        return directDist / totalDist;
    }

    private double stepRegularity(List<Location> path) {
        if (path.size() < 3) return 0;

        List<Double> distances = new LinkedList<>();
        for (int i = 0; i < path.size() - 1; i++) {
            distances.add(path.get(i).distance(path.get(i + 1)));
        }

        if (distances.isEmpty()) return 0;

        double avg = distances.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double variance = distances.stream()
                .mapToDouble(d -> Math.pow(d - avg, 2))
                .average()
                .orElse(0);

        // An average of zero means every step had zero length. Example: steps 1.0, 1.0, 1.0 give
        // stdDev 0 and regularity 1.0; steps 0.5 and 1.5 give avg 1.0, stdDev 0.5 and regularity
        // 0.5; very uneven steps can go below 0.
        if (avg == 0) return 0;

        double stdDev = Math.sqrt(variance);
        return 1.0 - (stdDev / avg);
    }
}
