/*
 * Runs aim, hit-timing and critical-hit heuristics on a player's stored combat data when they hit
 * a living entity, and raises flags through the plugin. runAll first filters on eligibility and on
 * having at least 30 rotation samples, copies the sample deque into a list, and then runs the
 * smoothing, snap, silent-aim, predictive-aim and criticals checks in that order. Each check keeps
 * its own streak counter or named violation score in PlayerData. The value rises on suspicious
 * input, flags once it passes a limit, and then drops to a lower value, so the next flag needs
 * fresh evidence. checkSprintBackwards and checkCriticals are public and can also be called on
 * their own.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class CombatCheckRunner {
    private final Main plugin;

    public CombatCheckRunner(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * The LivingEntity test also rejects null. Every check below is skipped unless the eligibility
     * test passes and there are at least 30 samples, including silent aim and criticals, which do
     * not read the samples.
     */
    public void runAll(Player player, PlayerData data, Entity target) {
        if (target == null || !(target instanceof LivingEntity)) return;
        if (!isEligible(player, data)) return;
        
        Deque<PlayerData.Sample> samples = data.getSamples();
        if (samples.size() < 30) return;

        // The deque is copied into a list because a Deque has no index access, and the pairwise
        // loops below need samples i and i+1.
        List<PlayerData.Sample> sampleList = new ArrayList<>(samples);
        
        checkAimSmoothing(player, data, sampleList);
        checkSnapCorrections(player, data, sampleList);
        checkSilentAim(player, data, target);
        checkPredictiveAim(player, data, target);
        checkCriticals(player, data, target);
    }

    /**
     * Builds the absolute yaw and pitch change between each pair of neighbouring samples. Yaw is
     * normalized so that a turn across the ±180 boundary counts as its short way round: 179 to
     * -179 gives 2, not 358. Aim is called smooth when both variances are tiny while the player is
     * still turning, with a mean yaw step above 0.35 degrees. For example, steady steps of 0.5
     * degrees give a variance of 0 and a mean of 0.5, which counts as smooth.
     */
    private void checkAimSmoothing(Player player, PlayerData data, List<PlayerData.Sample> samples) {
        List<Double> yawDeltas = new ArrayList<>();
        List<Double> pitchDeltas = new ArrayList<>();
        for (int i = 0; i < samples.size() - 1; i++) {
            PlayerData.Sample s1 = samples.get(i);
            PlayerData.Sample s2 = samples.get(i + 1);
            yawDeltas.add((double) Math.abs(normalizeAngle(s1.yaw - s2.yaw)));
            pitchDeltas.add((double) Math.abs(s1.pitch - s2.pitch));
        }

        double yawVar = variance(yawDeltas);
        double pitchVar = variance(pitchDeltas);
        double avgYaw = yawDeltas.stream().mapToDouble(d -> d).average().orElse(0.0);

        // With 30 or more samples there are always at least 29 deltas, so the size test of 24
        // holds whenever runAll calls this.
        boolean smooth = yawVar < 0.012 && pitchVar < 0.008 && avgYaw > 0.35 && yawDeltas.size() >= 24;

        if (smooth) {
            data.setAimSmoothingStreak(data.getAimSmoothingStreak() + 1);
            // Flags only once the streak passes 10. Resetting to 5 means 6 more smooth windows are
            // needed before the next flag.
            if (data.getAimSmoothingStreak() > 10) {
                plugin.flag(player, "AimAssist", String.format("smoothing-type-A (yVar=%.4f yMean=%.2f)", yawVar, avgYaw), null);
                data.setAimSmoothingStreak(5);
            }
        } else if ((System.currentTimeMillis() - data.getLastSmoothingTime()) > 5000) {
            data.setAimSmoothingStreak(Math.max(0, data.getAimSmoothingStreak() - 1));
        }
    }

    /**
     * Counts neighbouring sample pairs that are 1 to 9 ms apart (earlier index minus later index)
     * and whose yaw/pitch distance is over 12 degrees. For example, a yaw change of 10 and a pitch
     * change of 8 give sqrt(164) ≈ 12.8, which counts.
     */
    private void checkSnapCorrections(Player player, PlayerData data, List<PlayerData.Sample> samples) {
        int snapCount = 0;
        for (int i = 0; i < samples.size() - 1; i++) {
            long dt = samples.get(i).timestamp - samples.get(i + 1).timestamp;
            double correction = Math.sqrt(Math.pow(normalizeAngle(samples.get(i).yaw - samples.get(i + 1).yaw), 2) + 
                                         Math.pow(samples.get(i).pitch - samples.get(i + 1).pitch, 2));
            if (dt > 0 && dt < 10 && correction > 12.0) {
                snapCount++;
            }
        }
        
        // Six such snaps in one window add to the streak. A flag needs a streak above 8, after
        // which the streak restarts at 4.
        if (snapCount >= 6) {
            data.setSnapStreak(data.getSnapStreak() + 1);
            if (data.getSnapStreak() > 8) {
                plugin.flag(player, "AimAssist", "inhuman-corrections (snaps=" + snapCount + ")", null);
                data.setSnapStreak(4);
            }
        } else if ((System.currentTimeMillis() - data.getLastSnapTime()) > 6400) {
            data.setSnapStreak(Math.max(0, data.getSnapStreak() - 1));
        }
    }

    /**
     * Measures the angle between the look direction and the line from the eye to the target's
     * mid-height. The dot product is clamped to [-1, 1] because rounding can push it just outside
     * that range, and acos would then return NaN.
     */
    private void checkSilentAim(Player player, PlayerData data, Entity target) {
        if (data.isExempt() || data.isTeleporting()) return;
        if (data.getAirTicks() > 150) return;

        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        Location tLoc = target.getLocation().add(0, target.getHeight() * 0.5, 0);
        Vector toTarget = tLoc.toVector().subtract(eye.toVector()).normalize();

        double dot = dir.dot(toTarget);
        double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
        data.setLastAimAngle(angle);

        // Scores only when this hit is over 55 degrees off and the stored recent angles hold at
        // least 6 such values. The score then gets 2.5 added, and at 8.0 or more it flags and
        // drops by 4.0.
        if (angle > 55) {
            long extremeCount = data.getRecentAimAngles().stream().filter(a -> a > 55).count();
            if (extremeCount >= 6) {
                data.increaseViolation("KillAuraSilent", 2.5);
                if (data.getViolation("KillAuraSilent") >= 8.0) {
                    plugin.flag(player, "KillAura", String.format("silent-aim (angle=%.1f count=%d)", angle, extremeCount), null);
                    data.reduceViolation("KillAuraSilent", 4.0);
                }
            }
        }
    }

    /**
     * Uses the two entries at index 0 and 1 of the target's stored positions, which must be 1 to
     * 150 ms apart with index 0 the later one, even though 4 entries are required. Their offset is
     * scaled to one 50 ms step: 0.2 blocks over 100 ms gives scale 0.5 and a speed of 0.1. Targets
     * slower than 0.05 are skipped.
     */
    private void checkPredictiveAim(Player player, PlayerData data, Entity target) {
        if (!(target instanceof LivingEntity)) return;
        List<TimedLocation> locs = data.getRecentPositions(target.getEntityId());
        if (locs.size() < 4) return;

        TimedLocation last = locs.get(0);
        TimedLocation prev = locs.get(1);
        long dt = last.getTimestamp() - prev.getTimestamp();
        if (dt <= 0 || dt > 150) return;

        // Scale the movement to blocks per 50ms tick
        double scale = 50.0 / dt;
        double vx = (last.getX() - prev.getX()) * scale;
        double vy = (last.getY() - prev.getY()) * scale;
        double vz = (last.getZ() - prev.getZ()) * scale;
        Vector vel = new Vector(vx, vy, vz);
        if (vel.length() < 0.05) return;

        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection().normalize();
        
        // The predicted point is the last position plus one step of velocity. Both angles aim at
        // the raw position, with no height offset, unlike the silent-aim check.
        Location predLoc = last.toLocation(player.getWorld()).toVector().add(vel).toLocation(player.getWorld());
        double predAngle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, look.dot(predLoc.toVector().subtract(eye.toVector()).normalize())))));
        double actAngle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, look.dot(last.toLocation(player.getWorld()).toVector().subtract(eye.toVector()).normalize())))));

        // Accuracy is 1 at 0 degrees, 0 at 10 degrees and negative beyond that. It is averaged
        // with weight 0.1, so an average above 0.94 means the predicted angle has stayed around
        // 0.6 degrees or less.
        double acc = (1.0 - (predAngle / 10.0));
        data.setPredictionEwma(0.1 * acc + 0.9 * data.getPredictionEwma());

        if (data.getPredictionEwma() > 0.94 && data.getConsecutiveHits() > 15) {
            data.increaseViolation("CombatPredictionEWMA", 1.0);
            if (data.getViolation("CombatPredictionEWMA") > 8.0) {
                plugin.flag(player, "AimAssist", String.format("consistent-prediction (accuracy=%.2f%%)", data.getPredictionEwma() * 100), null);
                data.reduceViolation("CombatPredictionEWMA", 4.0);
            }
        }

        // The airborne allowance is (airTicks - 30) × 0.1 degrees, so 50 air ticks add 2.0. The
        // distance term is atan(0.4 / distance), and at 3 blocks on the ground the tolerance is 12
        // + 7.6 ≈ 19.6 degrees.
        double airInc = Math.max(0, (data.getAirTicks() - 30) * 0.002) * 50.0;
        double tol = 12.0 + Math.toDegrees(Math.atan2(0.4, Math.max(1.0, eye.distance(last.toLocation(player.getWorld()))))) + airInc;

        // Counts aim that locks onto the predicted point, within 1.5 degrees, while the current
        // position lies outside the tolerance, which means the aim is leading the target.
        if (predAngle < 1.5 && actAngle > tol) {
            data.setPredictiveStreak(data.getPredictiveStreak() + 1);
            if (data.getPredictiveStreak() > 10) {
                if (plugin.getCombatCheck().shouldReport(player, data, "AimAssist")) {
                    plugin.flag(player, "AimAssist", String.format("predictive-lock (pred=%.1f act=%.1f tol=%.1f)", predAngle, actAngle, tol), null);
                }
                // Set to 5 even when shouldReport blocks the flag.
                data.setPredictiveStreak(5);
            }
        } else {
            data.setPredictiveStreak(Math.max(0, data.getPredictiveStreak() - 1));
        }
    }

    /**
     * Requires the player not to be exempt or teleporting, at most 120 air ticks, speed at most
     * 40, at least 10 stored hit intervals, at least 16 consecutive hits, and an attack within the
     * last 800 ms.
     */
    private boolean isEligible(Player player, PlayerData data) {
        if (data.isExempt() || data.isTeleporting() || data.getAirTicks() > 120 || data.getSpeed() > 40.0) return false;
        if (data.getHitIntervals().size() < 10 || data.getConsecutiveHits() < 16) return false;
        return (System.currentTimeMillis() - data.getLastAttackTime()) <= 800;
    }

    public void checkSprintBackwards(Player player, PlayerData data, Entity target) {
        if (target == null) return;
        if (data.isExempt() || data.isTeleporting() || data.getConsecutiveHits() < 8) return;

        // 1. Backwards Sprint Hit Check
        if (player.isSprinting()) {
            // Compares horizontal facing with the horizontal direction to the target. A dot below
            // -0.75 means the target is more than about 139 degrees away from where the player
            // faces.
            Vector dir = player.getLocation().getDirection().setY(0).normalize();
            Vector toTarget = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0).normalize();
            double dot = dir.dot(toTarget);

            if (dot < -0.75 && data.getAirTicks() < 150) {
                data.increaseViolation("KillAuraBackwards", 2.0);
                if (data.getViolation("KillAuraBackwards") >= 7.0) {
                    plugin.flag(player, "KillAura", String.format("backwards-sprint-hit (dot=%.2f)", dot), null);
                    data.reduceViolation("KillAuraBackwards", 3.5);
                }
            }
        }

        // 2. Timing Consistency Check
        List<Long> intervals = data.getHitIntervals();
        // Uses the population standard deviation of the stored hit intervals. Very even intervals
        // (under 4) with an average under 120 add 2.0, and any other pattern decays the score by
        // 0.5.
        if (intervals.size() >= 8) {
            double avg = intervals.stream().mapToLong(l -> l).average().orElse(0.0);
            double variance = 0;
            for (long l : intervals) variance += Math.pow(l - avg, 2);
            double stdDev = Math.sqrt(variance / intervals.size());

            if (stdDev < 4.0 && avg < 120) {
                data.increaseViolation("KillAuraTiming", 2.0);
                if (data.getViolation("KillAuraTiming") >= 10.0) {
                    if (plugin.getCombatCheck().shouldReport(player, data, "KillAura")) {
                        plugin.flag(player, "KillAura", String.format("consistent-timing (stdDev=%.2f avg=%.1f)", stdDev, avg), null);
                    }
                    // Reduced whether or not shouldReport allows the flag.
                    data.reduceViolation("KillAuraTiming", 5.0);
                }
            } else {
                data.decayViolation("KillAuraTiming", 0.5);
            }
        }
    }

    public void checkCriticals(Player player, PlayerData data, Entity target) {
        if (target == null) return;
        
        // 1. Basic Critical Validation
        boolean isFalling = player.getFallDistance() > 0.0F && !player.isOnGround() && !player.isInsideVehicle() && 
                          !player.hasPotionEffect(PotionEffectType.BLINDNESS) && player.getVelocity().getY() < 0.0;
        // The falling state is stored before the early return, so it is updated even on hits that
        // are not falling.
        data.setFalling(isFalling);

        if (!isFalling) return;

        // 2. Mini-Jump / Mini-Vertical detection
        double lastVelocityY = data.getLastVerticalVelocity();
        double fallDist = player.getFallDistance();
        
        // Matches on the name of the block type at the player's feet, so any material whose name
        // contains these words is skipped.
        boolean inWaterClimbableOrWeb = player.getLocation().getBlock().getType().name().contains("WATER") || 
                        player.getLocation().getBlock().getType().name().contains("LADDER") ||
                        player.getLocation().getBlock().getType().name().contains("VINE") ||
                        player.getLocation().getBlock().getType().name().contains("COBWEB");

        if (inWaterClimbableOrWeb) return; // Ignore in water, on ladders or vines, and in cobwebs

        double critRate = data.getAbnormalCritRate();
        // Flags directly on every qualifying call, with no violation score in between.
        if (data.getConsecutiveHits() >= 15 && critRate > 0.92) {
            plugin.flag(player, "Criticals", String.format("abnormal-rate (rate=%.1f%%)", critRate * 100), null);
        }

        // Near-zero vertical value with a tiny fall distance while airborne
        if (lastVelocityY > -0.01 && lastVelocityY < 0.1 && fallDist < 0.15 && !player.isOnGround()) {
            data.increaseViolation("CriticalsAdv", 1.0);
            if (data.getViolation("CriticalsAdv") > 5.0) {
                plugin.flag(player, "Criticals", String.format("mini-jump (y=%.4f fall=%.4f)", lastVelocityY, fallDist), null);
                data.reduceViolation("CriticalsAdv", 2.0);
            }
        } else {
            data.decayViolation("CriticalsAdv", 0.2);
        }
    }

    /**
     * Population variance. Fewer than two values give 0.
     */
    private double variance(List<Double> values) {
        if (values.size() < 2) return 0.0;
        double avg = values.stream().mapToDouble(d -> d).average().orElse(0.0);
        return values.stream().mapToDouble(d -> Math.pow(d - avg, 2)).average().orElse(0.0);
    }

    /**
     * Maps any angle into [-180, 180] by whole turns, so 350 becomes -10.
     */
    private float normalizeAngle(float angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        return angle;
    }
}
