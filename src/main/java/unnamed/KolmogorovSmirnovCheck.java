/*
 * Tests whether a player's click intervals follow an exponential distribution that has their own
 * mean, using the one-sample Kolmogorov–Smirnov statistic scaled by sqrt(n). At least 50 intervals
 * are required. A scaled statistic above 1.36, the usual asymptotic 5% critical value, adds 2.0.
 * Above 5.0 the check flags and drops by 2.0, and otherwise the score decays by 0.1.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class KolmogorovSmirnovCheck implements Check {

    private static final int minSamples = 50;

    @Override
    public String getName() {
        return "KolmogorovSmirnov";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void check(Player player, PlayerData data, Object event) {
        List<Long> clicks = data.getClickIntervals();
        if (clicks == null || clicks.size() < minSamples) return;

        // Copied into a new list of doubles because ksStatistic sorts its argument in place.
        List<Double> intervals = new ArrayList<>();
        for (Long l : clicks) {
            intervals.add(l.doubleValue());
        }

        double ksStat = ksStatistic(intervals);
        double threshold = 1.36;

        if (ksStat > threshold) {
            data.increaseViolation("KolmogorovSmirnov", 2.0);
            if (data.getViolation("KolmogorovSmirnov") > 5.0) {
                JavaPlugin.getPlugin(Main.class).flag(player, "KolmogorovSmirnov", String.format("ks-anomaly (stat=%.3f crit=%.2f n=%d)", ksStat, threshold, intervals.size()), null);
                data.reduceViolation("KolmogorovSmirnov", 2.0);
            }
        } else {
            data.decayViolation("KolmogorovSmirnov", 0.1);
        }
    }

    /**
     * Sorts ascending and compares the empirical CDF (i + 1) / n against 1 - exp(-x / mean) at
     * each point, keeping the largest gap. For example, n = 50 with a largest gap of 0.2 gives 0.2
     * × 7.07 ≈ 1.41.
     */
    private double ksStatistic(List<Double> intervals) {
        Collections.sort(intervals);
        int n = intervals.size();
        double maxDiff = 0.0;

        // Mean of the fitted exponential distribution, clamped to avoid dividing by a tiny value
        double mean = intervals.stream().mapToDouble(Double::doubleValue).average().orElse(0.05);
        if (mean < 0.01) mean = 0.01;

        for (int i = 0; i < n; i++) {
            double x = intervals.get(i);
            double empiricalCdf = (i + 1.0) / n;
            double theoreticCdf = 1.0 - Math.exp(-x / mean);
            double diff = Math.abs(empiricalCdf - theoreticCdf);
            if (diff > maxDiff) maxDiff = diff;
        }
        return maxDiff * Math.sqrt(n);
    }
}
