/*
 * Flags held-item slot changes that come less than 50 ms apart. Every change event counts,
 * whatever item is selected, and the last-switch time in PlayerData is overwritten on each one so
 * it is compared with the previous change.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class AutoToolCheck implements Check {

    private static final long TOOL_WINDOW_MS = 50L;

    @Override
    public String getCheckName() {
        return "AutoTool";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void check(Player player, PlayerData data, Object context) {
        if (!(context instanceof PlayerItemHeldEvent)) return;

        long now = System.currentTimeMillis();
        long lastTool = data.getLastToolSwitchTime();

        // A stored time of zero means no earlier switch, so the first event only records the time.
        if (lastTool > 0) {
            long timeDiff = now - lastTool;

            // Switches within 50 ms add 2. Above 5 the switch is flagged and 2 is taken off again.
            if (timeDiff < TOOL_WINDOW_MS) {
                data.addViolation(getCheckName(), 2.0);

                if (data.getViolationLevel(getCheckName()) > 5.0) {
                    JavaPlugin.getPlugin(Main.class).flag(player, getCheckName(), String.format("fast-switch (delay=%dms)", timeDiff), (PlayerItemHeldEvent) context);
                    data.reduceViolation(getCheckName(), 2.0);
                }
            } else {
                // A slow switch takes off only 0.1, against the 2 added by a fast one.
                data.decayViolation(getCheckName(), 0.1);
            }
        }

        data.setLastToolSwitchTime(now);
    }
}
