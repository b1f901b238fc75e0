/*
 * Scores rapid repeated sneak presses. Each press that starts sneaking within 100 ms of the
 * previous press adds 2.0 AutoShift suspicion, and a slower press decays it by 0.1. Once suspicion
 * passes 5.0 the player is flagged and suspicion drops by 2.0. The time of the last press is kept
 * in the shared player data.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class AutoShiftCheck implements Check {

    private static final long SHIFT_WINDOW = 100;

    @Override
    public String getName() {
        return "AutoShift";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handle(Player p, PlayerData data, Object event) {
        if (!(event instanceof PlayerToggleSneakEvent sneak)) return;
        // Releases are ignored, so the interval runs from press to press, not from press to
        // release.
        if (!sneak.isSneaking()) return;

        long now = System.currentTimeMillis();
        long lastSneak = data.getLastSneak();

        // A stored time of 0 is treated as no earlier press, so that press only records its time.
        if (lastSneak > 0) {
            long diff = now - lastSneak;
            if (diff < SHIFT_WINDOW) {
                data.addSuspicion("AutoShift", 2.0);
                if (data.getSuspicion("AutoShift") > 5.0) {
                    JavaPlugin.getPlugin(Main.class).flag(p, getName(), String.format("fast-sneak (delay=%dms)", diff), sneak);
                    data.reduceSuspicion("AutoShift", 2.0);
                }
            } else {
                data.decaySuspicion("AutoShift", 0.1);
            }
        }

        data.setLastSneak(now);
    }
}
