/*
 * Static helpers that turn yaw and pitch rotation samples into a probability that a bot is aiming.
 * botProbability takes the first 20 absolute samples of each list, measures spread, quartile
 * range, jitter, GCD, skewness and kurtosis of yaw and the spread of pitch, and maps each to 0..1
 * so that smaller values push the score up; the weighted sum goes through a logistic curve.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SampleStatistics {
    private SampleStatistics() {
    }

    // Weighted logistic score over rotation statistics; higher means more machine-like
    public static double botProbability(List<Float> yawSamples, List<Float> pitchSamples) {
        if (yawSamples == null || pitchSamples == null || yawSamples.size() < 10 || pitchSamples.size() < 10) {
            return 0.0;
        }

        // The first 20 entries are used, not the latest 20, whatever order the caller stores them
        // in.
        List<Double> yaw = absPrefix(yawSamples, 20);
        List<Double> pitch = absPrefix(pitchSamples, 20);
        if (yaw.size() < 10 || pitch.size() < 10) {
            return 0.0;
        }

        double yawMean = mean(yaw);
        // Very small average yaw motion returns a fixed low 0.05 without scoring.
        if (yawMean < 0.12) {
            return 0.05;
        }

        double sdYaw = stdDev(yaw);
        double sdPitch = stdDev(pitch);
        double iqrYaw = interQuartileRange(yaw);
        double skewYaw = skewness(yaw);
        double kurtYaw = kurtosis(yaw);
        double gcdYaw = gcdOfSamples(yaw, 0.001);
        double jitterYaw = jitter(yaw);

        // The weights add to 8.0, so past the early returns the result runs from sigmoid(-2.35) ≈
        // 0.087 to sigmoid(5.65) ≈ 0.996. Example: sdYaw 0.11 gives (0.22 - 0.11) / 0.22 = 0.5,
        // adding 0.725.
        double score = -2.35;
        score += 1.45 * clamp01((0.22 - sdYaw) / 0.22);
        score += 1.10 * clamp01((0.20 - sdPitch) / 0.20);
        score += 1.20 * clamp01((0.18 - iqrYaw) / 0.18);
        score += 1.40 * clamp01((0.008 - jitterYaw) / 0.008);
        // A GCD of 0, from fewer than three samples above 0.05 or a fold that hit 0, adds nothing
        // here.
        score += 1.10 * (gcdYaw > 0.0 ? clamp01((0.01 - gcdYaw) / 0.01) : 0.0);
        score += 0.95 * clamp01((0.12 - Math.abs(skewYaw)) / 0.12);
        score += 0.80 * clamp01((0.20 - Math.abs(kurtYaw)) / 0.20);
        return sigmoid(score);
    }

    private static List<Double> absPrefix(List<Float> source, int limit) {
        int max = Math.min(source.size(), limit);
        List<Double> out = new ArrayList<Double>(max);
        for (int i = 0; i < max; i++) {
            out.add(Double.valueOf(Math.abs(source.get(i).doubleValue())));
        }
        return out;
    }

    private static double mean(List<Double> values) {
        if (values.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (Double value : values) {
            sum += value.doubleValue();
        }
        return sum / values.size();
    }

    private static double stdDev(List<Double> values) {
        if (values.size() < 2) {
            return 0.0;
        }
        double mean = mean(values);
        double sum = 0.0;
        for (Double value : values) {
            double diff = value.doubleValue() - mean;
            sum += diff * diff;
        }
        // Sample standard deviation, divided by n - 1.
        return Math.sqrt(sum / (values.size() - 1));
    }

    private static double interQuartileRange(List<Double> values) {
        if (values.size() < 4) {
            return 0.0;
        }
        ArrayList<Double> sorted = new ArrayList<Double>(values);
        Collections.sort(sorted);
        double q1 = percentile(sorted, 0.25);
        double q3 = percentile(sorted, 0.75);
        return q3 - q1;
    }

    private static double percentile(List<Double> sorted, double p) {
        if (sorted.isEmpty()) {
            return 0.0;
        }
        // Linear interpolation between neighbours: with 10 values and p = 0.25, idx is 2.25,
        // giving 0.75 * sorted[2] + 0.25 * sorted[3].
        double idx = p * (sorted.size() - 1);
        int low = (int)Math.floor(idx);
        int high = (int)Math.ceil(idx);
        if (low == high) {
            return sorted.get(low).doubleValue();
        }
        double frac = idx - low;
        return sorted.get(low).doubleValue() * (1.0 - frac) + sorted.get(high).doubleValue() * frac;
    }

    private static double skewness(List<Double> values) {
        if (values.size() < 3) {
            return 0.0;
        }
        double mean = mean(values);
        double sd = stdDev(values);
        // Standardised with the sample deviation but averaged over n; a near-constant list returns
        // 0.
        if (sd < 1.0E-9) {
            return 0.0;
        }
        double sum = 0.0;
        for (Double value : values) {
            sum += Math.pow((value.doubleValue() - mean) / sd, 3.0);
        }
        return sum / values.size();
    }

    private static double kurtosis(List<Double> values) {
        if (values.size() < 4) {
            return 0.0;
        }
        double mean = mean(values);
        double sd = stdDev(values);
        if (sd < 1.0E-9) {
            return 0.0;
        }
        double sum = 0.0;
        for (Double value : values) {
            sum += Math.pow((value.doubleValue() - mean) / sd, 4.0);
        }
        // Excess kurtosis: 3 is subtracted, so a normal distribution scores near 0.
        return sum / values.size() - 3.0;
    }

    private static double gcdOfSamples(List<Double> values, double epsilon) {
        List<Double> nonZero = new ArrayList<Double>();
        for (Double value : values) {
            double v = value.doubleValue();
            // Only values above 0.05 enter the fold, and at least three are needed.
            if (v > 0.05) {
                nonZero.add(Double.valueOf(v));
            }
        }
        if (nonZero.size() < 3) {
            return 0.0;
        }
        double g = nonZero.get(0);
        for (int i = 1; i < nonZero.size(); i++) {
            g = tolerantGcd(g, nonZero.get(i).doubleValue(), epsilon);
            // The remaining samples are skipped and that small value is returned.
            if (g <= epsilon) {
                break;
            }
        }
        return Math.max(0.0, g);
    }

    private static double tolerantGcd(double a, double b, double epsilon) {
        double x = Math.abs(a);
        double y = Math.abs(b);
        // Either operand below epsilon makes the result 0; otherwise Euclid runs until the
        // remainder is epsilon or less, so the answer is approximate.
        if (x < epsilon || y < epsilon) {
            return 0.0;
        }
        while (y > epsilon) {
            double t = y;
            y = x % y;
            x = t;
        }
        return x;
    }

    private static double jitter(List<Double> values) {
        if (values.size() < 4) {
            return 0.0;
        }
        ArrayList<Double> mods = new ArrayList<Double>();
        for (int i = 2; i < values.size(); i++) {
            // Second difference v[i] - 2*v[i-1] + v[i-2]; for 1, 2, 4 it is (4 - 2) - (2 - 1) = 1.
            // At least four values ensure two differences for the deviation.
            double dd = values.get(i).doubleValue() - values.get(i - 1).doubleValue() - (values.get(i - 1).doubleValue() - values.get(i - 2).doubleValue());
            mods.add(Double.valueOf(Math.abs(dd)));
        }
        return stdDev(mods);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double sigmoid(double value) {
        return 1.0 / (1.0 + Math.exp(-value));
    }
}
