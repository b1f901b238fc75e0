/*
 * Flags stew or soup items eaten less than 150 ms apart. The last-soup time in PlayerData is
 * compared with now and then overwritten on every soup, so each soup is judged against the
 * previous one; other food leaves it untouched.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class AutoSoupCheck implements Check {

    private static final long SOUP_WINDOW_MS = 150L;
    private static final int FLAG_THRESHOLD = 4;

    @Override
    public String getCheckName() {
        return "AutoSoup";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void check(Player player, PlayerData data, Object context) {
        if (!(context instanceof PlayerItemConsumeEvent)) return;

        PlayerItemConsumeEvent event = (PlayerItemConsumeEvent) context;
        ItemStack item = event.getItem();

        // A null item or any food outside the three stews returns before the timestamp is read or
        // written.
        if (item == null || !isSoup(item.getType())) return;

        long now = System.currentTimeMillis();
        long lastSoup = data.getLastSoupTime();

        // Zero means no soup has been recorded yet, so the first soup only sets the time.
        if (lastSoup > 0) {
            long timeDiff = now - lastSoup;

            // Two soups within 150 ms add 2. Above 5 the soup is flagged and 2 is taken off again.
            if (timeDiff < SOUP_WINDOW_MS) {
                // Levels after the second, third and fourth fast soups are 2, 4 and 6, at which
                // point it flags and falls back to 4.
                data.addViolation(getCheckName(), 2.0);

                if (data.getViolationLevel(getCheckName()) > 5.0) {
                    JavaPlugin.getPlugin(Main.class).flag(player, getCheckName(), String.format("fast-soup (delay=%dms)", timeDiff), event);
                    data.reduceViolation(getCheckName(), 2.0);
                }
            } else {
                data.decayViolation(getCheckName(), 0.1);
            }
        }

        data.setLastSoupTime(now);
    }

    private boolean isSoup(Material material) {
        return material == Material.MUSHROOM_STEW ||
                material == Material.RABBIT_STEW ||
                material == Material.BEETROOT_SOUP;
    }
}
