/*
 * Times successive clicks inside chest, shulker box and barrel inventories and raises a
 * "ChestStealer" score when two come less than 65 ms apart. The last-click time in PlayerData is
 * overwritten on every such click before the comparison, so each delta is measured from the
 * previous container click. Above 4.5 the check flags with the measured delay and the event, then
 * lowers the score by 2.0. Slower clicks decay the score by 0.2.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;

public class ChestStealerCheck implements Check {
    private static final long CHEST_DELAY_MS = 65L;
    private final Main plugin;

    public ChestStealerCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "ChestStealer";
    }

    @Override
    public String getCategory() {
        return "block";
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        if (!(event instanceof InventoryClickEvent)) return;
        InventoryClickEvent invEvent = (InventoryClickEvent) event;
        if (invEvent.getClickedInventory() == null) return;

        InventoryType type = invEvent.getClickedInventory().getType();
        if (type != InventoryType.CHEST && type != InventoryType.SHULKER_BOX && type != InventoryType.BARREL) return;

        long now = System.currentTimeMillis();
        long last = data.getLastClickTime();
        data.setLastClickTime(now);
        // 0 means no earlier click is stored, so the first click only sets the timestamp.
        if (last == 0L) return;

        long delta = now - last;
        if (delta < CHEST_DELAY_MS) {
            data.increaseViolation(getName(), 1.5);
            // From zero, at 1.5 per fast click, three fast clicks give exactly 4.5, which does not
            // pass; the fourth gives 6.0 and flags.
            if (data.getViolationScore(getName()) > 4.5) {
                plugin.flag(player, getName(), String.format("fast-clicks (delay=%dms)", delta), invEvent);
                data.reduceViolation(getName(), 2.0);
            }
        } else {
            data.decayViolation(getName(), 0.2);
        }
    }
}
