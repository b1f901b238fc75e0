/*
 * Flags armor pieces put on in quick succession through inventory clicks. The last armor-click
 * time lives in PlayerData and is overwritten on every armor click, flagged or not, so each click
 * is measured against the one before it.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class AutoArmorCheck implements Check {

    private static final long ARMOR_WINDOW_MS = 80L;

    @Override
    public String getCheckName() {
        return "AutoArmor";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void check(Player player, PlayerData data, Object context) {
        if (!(context instanceof InventoryClickEvent)) return;

        InventoryClickEvent event = (InventoryClickEvent) context;

        if (event.getCursor() == null) return;

        Material item = event.getCursor().getType();

        if (!isArmorItem(item)) return;

        long now = System.currentTimeMillis();
        long lastArmor = data.getLastArmorTime();

        // A stored time of zero means no earlier armor click, so the first one only records its
        // time.
        if (lastArmor > 0) {
            long timeDiff = now - lastArmor;

            // Two armor clicks within 80 ms add 2. Once the level passes 5 the click is flagged and
            // 2 is taken off again.
            if (timeDiff < ARMOR_WINDOW_MS) {
                // With no decay in between, the second, third and fourth clicks of a run 50 ms
                // apart give 2, 4, then 6, which flags and falls back to 4.
                data.addViolation(getCheckName(), 2.0);

                if (data.getViolationLevel(getCheckName()) > 5.0) {
                    JavaPlugin.getPlugin(Main.class).flag(player, getCheckName(), String.format("fast-armor (delay=%dms)", timeDiff), event);
                    data.reduceViolation(getCheckName(), 2.0);
                }
            } else {
                data.decayViolation(getCheckName(), 0.1);
            }
        }

        data.setLastArmorTime(now);
    }

    /**
     * Matches on the enum name suffix, so any material whose name ends in one of the four armor
     * suffixes counts.
     */
    private boolean isArmorItem(Material material) {
        String name = material.name();
        return name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") ||
                name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
    }
}
