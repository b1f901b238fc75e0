/*
 * Checks each move of a gliding player for three things: a steep climb at speed, a large height
 * gain in one move, and excessive horizontal speed. Each has its own PlayerData buffer, and the
 * plugin flags the player when a buffer passes its limit. Thresholds widen with air ticks. Moves
 * are skipped on high air ticks, high ping or low TPS, and every part is skipped within 2.5 s of a
 * boost.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class ElytraCheck {

    public static void check(Player player, PlayerData data, Location from, Location to, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "elytra"))
            return;
        if (!player.isGliding())
            return;
        if (data.isExempt() || data.hasBypass())
            return;

        int airTicks = data.getAirTicks();
        double ping = data.getPing();
        // Without a TPS monitor the server is treated as running at 20 TPS, so only air ticks and
        // ping can cause a skip.
        double tps = (plugin.getTpsMonitor() != null) ? plugin.getTpsMonitor().getTps() : 20.0;

        if (airTicks > 250 || ping > 90.0 || tps < 18.2)
            return;

        double yDiff = to.getY() - from.getY();
        double horizontalDist = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());

        // At 120 air ticks these come to 0.12 rise and 1.37 horizontal for the thrust test, 0.448
        // rise for the height-gain test and 4.74 horizontal for over-speed.
        double verticalGain = 0.100 + Math.min(0.080, airTicks / 6000.0);
        double horizontalSpeed = 1.200 + Math.min(0.250, airTicks / 700.0);
        double impossibleY = 0.400 + Math.min(0.100, airTicks / 2500.0);
        double speedThreshold = 4.500 + Math.min(0.600, airTicks / 500.0);

        long now = System.currentTimeMillis();
        float pitch = player.getLocation().getPitch();
        // Movement within 2.5s of the last boost is not checked
        boolean recentBoost = (now - data.getLastBoostTime()) < 2500;

        // Bukkit pitch is negative when looking up, so this branch covers players facing more than
        // 10 degrees upward.
        if (pitch < -10f && !recentBoost) {
            if (yDiff > verticalGain && horizontalDist > horizontalSpeed) {
                data.addBuffer("Elytra-Vector", 1.1);
                if (data.getBuffer("Elytra-Vector") > 5.5) {
                    plugin.flag(player, "Elytra",
                            String.format("impossible-thrust (pitch=%.1f dy=%.2f dxz=%.2f)", pitch, yDiff,
                                    horizontalDist),
                            null);
                    data.resetBuffer("Elytra-Vector", 2.0);
                }
            }
        }

        if (!recentBoost && yDiff > impossibleY) {
            data.addBuffer("Elytra-Flight", 1.5);
            if (data.getBuffer("Elytra-Flight") > 5) {
                plugin.flag(player, "Elytra", String.format("impossible-y-gain (dy=%.2f)", yDiff), null);
                data.resetBuffer("Elytra-Flight", 2.0);
            }
        } else {
            data.decayBuffer("Elytra-Flight", 0.1);
            data.decayBuffer("Elytra-Vector", 0.1);
        }

        if (horizontalDist > speedThreshold && !recentBoost) {
            data.addBuffer("Elytra-Speed", 0.9);
            if (data.getBuffer("Elytra-Speed") > 5) {
                plugin.flag(player, "Elytra", String.format("over-speed (dxz=%.2f)", horizontalDist), null);
                data.resetBuffer("Elytra-Speed", 2.0);
            }
        } else {
            data.decayBuffer("Elytra-Speed", 0.1);
        }
    }
}
