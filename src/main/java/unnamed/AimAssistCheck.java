/*
 * Looks for a yaw step size that matches no real mouse sensitivity during combat. Each call first
 * decays the AimAssist level and returns when the last attack is over 2 s old, the player rides or
 * glides, ping exceeds 125, pitch delta exceeds 45, or samples are too few. Otherwise the yaw GCD
 * becomes a sensitivity, and an off-grid value with very steady yaw raises the level while
 * anything else decays it.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AimAssistCheck implements Check {

    private static final int MIN_SAMPLES = 20;
    private static final double MAX_SAMPLE_AGE_MS = 2000.0;

    @Override
    public String getCheckName() {
        return "AimAssist";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void check(Player player, PlayerData data, Object context) {
        long now = System.currentTimeMillis();

        if (now - data.getLastAttackTime() > MAX_SAMPLE_AGE_MS) {
            data.decayViolation(getCheckName(), 0.05);
            return;
        }
        if (data.isRiding() || data.isGliding() || data.getPing() > 125 || data.getPitchDelta() > 45.0) {
            data.decayViolation(getCheckName(), 0.3);
            return;
        }
        List<?> aims = data.getAimSamples();
        if (aims.size() < 12 || data.getTickCount() < 18) {
            data.decayViolation(getCheckName(), 0.2);
            return;
        }

        List<Float> yawDeltas = data.getYawSamples();
        List<Float> pitchDeltas = data.getPitchSamples();

        if (yawDeltas.size() < MIN_SAMPLES || pitchDeltas.size() < MIN_SAMPLES) {
            return;
        }

        double gcd = computeGcd(yawDeltas);
        double pitchGcd = computeGcd(pitchDeltas);
        double estimatedSensitivity = toSensitivity(gcd);

        boolean onValidGrid = isOnSensitivityGrid(estimatedSensitivity);
        double yawVariance = variance(yawDeltas);
        double pitchVariance = variance(pitchDeltas);

        boolean exploit = (!onValidGrid && gcd > 0.04 && gcd < 0.6 && yawVariance < 0.0001);

        if (exploit) {
            data.addViolation(getCheckName(), 0.65);

            // Above 12 the combat check decides whether to report, but the level drops by 6 either
            // way, so roughly ten more 0.65 hits are needed before the next chance.
            if (data.getViolationLevel(getCheckName()) > 12.0) {
                Main pl = JavaPlugin.getPlugin(Main.class);

                if (pl.getCombatCheck().shouldReport(player, data, getCheckName()))
                    pl.flag(player, getCheckName(), String.format("invalid-sensitivity-grid (gcd=%.4f sens=%.3f var=%.6f)", gcd, estimatedSensitivity, yawVariance), null);

                data.reduceViolation(getCheckName(), 6.0);
            }
        } else {
            data.decayViolation(getCheckName(), 0.85);
        }
    }

    // Inverts the client's rotation step formula to estimate the mouse sensitivity behind a GCD
    private double toSensitivity(double gcd) {
        // Example: gcd 0.15 gives fx 0.125, cube root 0.5, and sensitivity (0.5 - 0.2) / 0.6 =
        // 0.5. A non-positive GCD yields -1, which the grid test rejects; other results are
        // clamped to 0..1.
        double fx = gcd / 0.15 / 8.0;
        if (fx <= 0.0) return -1.0;
        double sens = (Math.cbrt(fx) - 0.2) / 0.6;
        return Math.max(0.0, Math.min(1.0, sens));
    }

    private boolean isOnSensitivityGrid(double sens) {
        if (sens < 0.0 || sens > 1.0) return false;

        // Accepts a sensitivity within 0.001 of a multiple of 0.005: 0.5 scales to 100 with
        // remainder 0, while 0.5031 scales to 100.62 and fails here.
        double scaled = sens * 200.0;
        double remainder = Math.abs(scaled - Math.round(scaled));

        if (remainder < 0.2) return true;

        // Second chance with a wider 0.01 tolerance around these values; 0.5031 passes because it
        // lies 0.0031 from 0.5.
        double[] commonValues = {0.5, 1.0, 0.0, 0.25, 0.75, 0.3, 0.4, 0.6, 0.7, 0.8, 0.2, 0.9, 0.15, 0.35, 0.45, 0.55, 0.65, 0.85};
        for (double valid : commonValues) {
            if (Math.abs(sens - valid) < 0.01) return true;
        }
        return false;
    }

    private double computeGcd(List<Float> values) {
        if (values.size() < 2) return 0.0;

        List<Double> filtered = values.stream()
                .map(v -> (double) Math.abs(v))
                .filter(d -> d > 0.005)
                .sorted()
                .collect(Collectors.toList());

        if (filtered.size() < 2) return 0.0;

        double result = filtered.get(0);
        for (int i = 1; i < Math.min(filtered.size(), 12); i++) {
            result = gcd(result, filtered.get(i));
        }
        return result;
    }

    /**
     * Floating-point Euclid that stops once the remainder is 0.001 or less, so the result is
     * approximate. Example: gcd(0.3, 0.45) swaps to (0.45, 0.3), then (0.3, 0.15), and returns
     * about 0.15.
     */
    private double gcd(double a, double b) {
        while (b > 0.001) {
            double temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }

    /**
     * Population variance, dividing by the count; an empty list gives 0.
     */
    private double variance(List<Float> values) {
        double mean = values.stream().mapToDouble(Float::doubleValue).average().orElse(0.0);
        return values.stream().mapToDouble(v -> Math.pow(v - mean, 2)).average().orElse(0.0);
    }
}
