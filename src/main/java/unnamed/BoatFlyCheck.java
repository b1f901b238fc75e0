/*
 * Checks each move of a player riding a boat for rising, slow falling or fast horizontal travel
 * while the boat is clear of solid blocks and liquid. Each move feeds two named buffers in
 * PlayerData, and the plugin flags the player when a buffer passes its limit. Tolerances widen
 * with the player's air ticks. The check is skipped on high air ticks, high ping or low server
 * TPS.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class BoatFlyCheck {

    public static void check(Player player, PlayerData data, Location from, Location to, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "boatfly"))
            return;
        if (!player.isInsideVehicle())
            return;
        if (data.isExempt() || data.hasBypass())
            return;

        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof Boat))
            return;

        int airTicks = data.getAirTicks();
        double ping = data.getPing();
        // Without a TPS monitor the server is treated as running at a full 20 TPS, so the TPS
        // guard below never skips.
        double tps = (plugin.getTpsMonitor() != null) ? plugin.getTpsMonitor().getTps() : 20.0;

        if (airTicks > 230 || ping > 80.0 || tps < 18.5)
            return;

        double yDiff = to.getY() - from.getY();
        double horizontalDist = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());

        // Each threshold grows with airTicks up to a cap. At 100 air ticks, elevation is 0.0325,
        // fall is -0.020 and speed is 1.70 blocks per move.
        double elevationThreshold = 0.020 + Math.min(0.030, airTicks / 8000.0);
        double fallThreshold = -0.030 + Math.min(0.020, airTicks / 10000.0);
        double speedThreshold = 1.50 + Math.min(0.35, airTicks / 500.0);

        // The boat counts as near ground if its own block or the block below is solid, or its own
        // block is liquid. In that case both buffers only decay.
        boolean nearGround = vehicle.getLocation().getBlock().getType().isSolid()
                || vehicle.getLocation().clone().subtract(0, 1, 0).getBlock().getType().isSolid()
                || vehicle.getLocation().getBlock().isLiquid();

        if (!nearGround) {
            if (yDiff >= elevationThreshold) {
                data.addBuffer("BoatFly", 1.2);
                if (data.getBuffer("BoatFly") > 5) {
                    plugin.flag(player, "BoatFly", String.format("hovering (dy=%.2f)", yDiff), null);
                    data.resetBuffer("BoatFly", 2.5);
                }
            } else if (yDiff > fallThreshold) {
                data.addBuffer("BoatFly", 0.5);
                if (data.getBuffer("BoatFly") > 6) {
                    plugin.flag(player, "BoatFly", String.format("slow-fall (dy=%.3f)", yDiff), null);
                    data.resetBuffer("BoatFly", 2.5);
                }
            } else {
                data.decayBuffer("BoatFly", 0.1);
            }

            if (horizontalDist > speedThreshold) {
                data.addBuffer("BoatSpeed", 0.9);
                if (data.getBuffer("BoatSpeed") > 5) {
                    plugin.flag(player, "BoatSpeed", String.format("air-speed (dxz=%.2f)", horizontalDist), null);
                    data.resetBuffer("BoatSpeed", 2.0);
                }
            } else {
                data.decayBuffer("BoatSpeed", 0.1);
            }
        } else {
            data.decayBuffer("BoatFly", 0.2);
            data.decayBuffer("BoatSpeed", 0.2);
        }
    }
}
