/*
 * Scores low variety in rotation samples by binning their absolute values into 16 equal-width bins
 * and taking the Shannon entropy, normalized by log2(16) = 4 into the range 0 to 1. At least 35
 * samples are needed. The threshold 0.18 × (0.8 + 0.4 × tolerance) is 0.18 at tolerance 0.5.
 * Values below it add 1.5 to the Killaura score, which flags above 8.0 and then drops by 4.0, and
 * higher values decay it by 0.05.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class RotationEntropyCheck implements Check {

    private static final double binCount = 16;

    @Override
    public void check(Player player, PlayerData data, Object event) {
        List<Float> samples = data.getRotationSamples();
        if (samples.size() < 35) return;

        double e = entropy(samples);
        double threshold = 0.18 * (0.8 + data.getEntropyTolerance() * 0.4);

        if (e < threshold && samples.size() >= 35) {
            data.increaseViolation("Killaura", 1.5);
            if (data.getViolation("Killaura") > 8.0) {
                JavaPlugin.getPlugin(Main.class).flag(player, "Killaura", String.format("rotation-entropy (e=%.3f)", e), null);
                data.reduceViolation("Killaura", 4.0);
            }
        } else {
            data.decayViolation("Killaura", 0.05);
        }
    }

    private double entropy(List<Float> samples) {
        int binCount = 16;
        if (samples.size() < binCount) return 1.0;

        int[] bins = new int[binCount];
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;

        for (float s : samples) {
            float abs = Math.abs(s);
            if (abs < min) min = abs;
            if (abs > max) max = abs;
        }

        // Samples spread over less than 0.001 give entropy 0, the most suspicious result.
        if (max - min < 0.001) return 0.0;

        for (Float s : samples) {
            // The largest value maps to index 16 and is clamped into the last bin. With min 0 and
            // max 2, the value 2 lands in bin 15.
            int bin = (int) Math.min(binCount - 1, (Math.abs(s) - min) / (max - min) * binCount);
            bins[bin]++;
        }

        double entropy = 0;
        for (int b : bins) {
            if (b == 0) continue;
            double probability = b / (double) samples.size();
            entropy -= probability * Math.log(probability) / Math.log(2);
        }

        // Samples split evenly across two bins give 1 bit, which normalizes to 0.25.
        return entropy / (Math.log(binCount) / Math.log(2));
    }

    @Override
    public String getName() {
        return "RotationEntropy";
    }

    @Override
    public String getCategory() {
        return "combat";
    }
}
