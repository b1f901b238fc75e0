/*
 * Flags a player whose bed leave events come less than 50 ms apart, keeping a per-player buffer in
 * PlayerData: each fast leave adds 2.0, each slower leave decays it by 0.1, and a flag is raised
 * once it passes 5.0.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Detects impossibly fast bed leave events.
 *
 * Two bed leaves less than one tick apart raise the buffer.
 */
public class BedLeaveCheck implements Check {

    private static final long bedLeaveIntervalMs = 50; // 1 tick = 50ms

    @Override
    public String getCheckName() { return "BedLeave"; }

    @Override
    public String getCategory() { return "movement"; }

    @Override
    public void check(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerBedLeaveEvent)) return;

        long now = System.currentTimeMillis();
        long lastBedTime = data.getLastBedLeaveTime();

        // A stored time of 0 means no earlier leave, so the first leave only records its time.
        if (lastBedTime > 0) {
            if (now - lastBedTime < bedLeaveIntervalMs) {
                data.addBuffer("BedLeave", 2.0);
                // From an empty buffer, the third fast leave in a row reaches 6.0 and flags.
                if (data.getBuffer("BedLeave") > 5.0) {
                    JavaPlugin.getPlugin(Main.class).flag(player, getCheckName(), String.format("fast-leave (delay=%dms)", now - lastBedTime), null);
                    data.resetBuffer("BedLeave", 2.0);
                }
            } else {
                data.decayBuffer("BedLeave", 0.1);
            }
        }

        // Stored on every leave, so the interval is always between consecutive leaves.
        data.setLastBedLeaveTime(now);
    }
}
