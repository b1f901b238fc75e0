/*
 * Flags item consumes that follow each other within 100 ms, using the last-eat time kept in
 * PlayerData; every consume overwrites that time, and the very first one only records it.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class AutoEatCheck implements Check {

    private static final long EAT_WINDOW_MS = 100L;
    private static final int FLAG_THRESHOLD = 3;

    @Override
    public String getCheckName() {
        return "AutoEat";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void check(Player player, PlayerData data, Object context) {
        // Any other context returns before the stored time is read or written.
        if (!(context instanceof PlayerItemConsumeEvent)) return;

        long now = System.currentTimeMillis();
        long lastEat = data.getLastEatTime();

        if (lastEat > 0) {
            long timeDiff = now - lastEat;

            // Two consumes within 100 ms add 2. Above 5 the consume is flagged and 2 is taken off
            // again.
            if (timeDiff < EAT_WINDOW_MS) {
                // Three fast consumes after the first reach 6, flag, and leave the level at 4;
                // each slower consume takes only 0.1 off.
                data.addViolation(getCheckName(), 2.0);

                if (data.getViolationLevel(getCheckName()) > 5.0) {
                    JavaPlugin.getPlugin(Main.class).flag(player, getCheckName(), String.format("instant-eat (delay=%dms)", timeDiff), (PlayerItemConsumeEvent) context);
                    data.reduceViolation(getCheckName(), 2.0);
                }
            } else {
                data.decayViolation(getCheckName(), 0.1);
            }
        }

        data.setLastEatTime(now);
    }
}
