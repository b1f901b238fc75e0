/*
 * Watches totems of undying placed into the offhand slot by inventory clicks. Resurrect events
 * only stamp a time in PlayerData; each offhand totem click then runs three independent tests, for
 * a refill within 150 ms of the last totem, for too even click intervals, and for a refill right
 * after an attack, each adding to the same AutoTotem level.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class AutoTotemCheck implements Check {

    private final Main plugin;

    public AutoTotemCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return "AutoTotem";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void check(Player player, PlayerData data, Object context) {
        if (context instanceof EntityResurrectEvent) {
            data.setLastResurrectTime(System.currentTimeMillis());
        } else if (context instanceof InventoryClickEvent) {
            checkInventoryClick(player, data, (InventoryClickEvent) context);
        }
    }

    private void checkInventoryClick(Player player, PlayerData data, InventoryClickEvent event) {
        // Raw slot 45 is the offhand slot of the player inventory view
        if (event.getRawSlot() != 45) return;

        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();

        // A totem on either the cursor or the slot counts, so both putting one in and taking one
        // out pass.
        boolean isTotem = (cursor != null && cursor.getType() == Material.TOTEM_OF_UNDYING) ||
                (current != null && current.getType() == Material.TOTEM_OF_UNDYING);

        if (!isTotem) return;

        data.resetTotemState();

        long now = System.currentTimeMillis();
        long lastTotem = data.getLastTotemTime();
        long timeSinceLast = now - lastTotem;

        // A hit within the last second exempts the click from all three tests below.
        boolean wasRecentlyHit = System.currentTimeMillis() - data.getLastHurtTime() < 1000L;

        // A stored time of zero means no earlier totem, so the first refill cannot match here.
        if (lastTotem != 0L && timeSinceLast < 150L && !wasRecentlyHit) {
            data.addViolation(getCheckName(), 2.0);

            if (data.getViolationLevel(getCheckName()) > 4.0) {
                plugin.flag(player, getCheckName(), "Instant refill (diff=" + timeSinceLast + "ms)", event);
                data.reduceViolation(getCheckName(), 2.0);
            }
        }

        double sd = data.getClickIntervalStdDev();
        // Needs at least four recorded intervals; a standard deviation under 6.5 ms means nearly
        // even clicks.
        if (sd < 6.5d && data.getClickIntervals().size() >= 4 && !wasRecentlyHit) {
            data.addViolation(getCheckName(), 3.0);

            if (data.getViolationLevel(getCheckName()) > 6.0) {
                plugin.flag(player, getCheckName(), String.format("Statistical consistency (SD=%.2fms)", sd), event);
                data.reduceViolation(getCheckName(), 3.0);
            }
        }

        // Counts in combat when the last attack was under 500 ms ago.
        if ((data.isInCombat() && System.currentTimeMillis() - data.getLastAttackTime() < 500L) && !wasRecentlyHit) {
            // Stacks on the earlier tests, so one click can add up to 2 + 3 + 1.5 = 6.5.
            data.addViolation(getCheckName(), 1.5);

            if (data.getViolationLevel(getCheckName()) > 6.0) {
                plugin.flag(player, getCheckName(), "Combat refill", event);
                data.reduceViolation(getCheckName(), 3.0);
            }
        }
    }
}
