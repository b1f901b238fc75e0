package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The Punished Players menu: one head per "bans.<uuid>" record of bans.yml, newest first. Clicking
 * a head unbans that player (the click is handled in Main's inventory click handler).
 */
public class BanListMenu {
    private final Main plugin;

    public BanListMenu(Main plugin) {
        this.plugin = plugin;
    }

    public void openBanList(Player player) {
        if (!plugin.isAdmin(player)) return;

        Inventory inventory = Bukkit.createInventory(null, 54, plugin.getPunishedPlayersTitle());
        for (int i = 0; i < 54; i++) inventory.setItem(i, plugin.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        FileConfiguration bans = plugin.getBansConfig();
        ConfigurationSection section = bans.getConfigurationSection("bans");
        List<String> uuids = new ArrayList<>();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // The unban click pardons by the item's name, so records without a name are left out.
                if (bans.getString("bans." + key + ".name") != null) uuids.add(key);
            }
        }
        uuids.sort((a, b) -> Long.compare(bans.getLong("bans." + b + ".time", 0), bans.getLong("bans." + a + ".time", 0)));

        int slot = 0;
        for (String uuid : uuids) {
            // Slots 22 and 25 count as Back in the click handler, so no record goes there.
            while (slot == 22 || slot == 25) slot++;
            if (slot >= 45) break;

            String path = "bans." + uuid;
            List<String> lore = new ArrayList<>();
            lore.add("§7Type: §c" + bans.getString(path + ".type", "BAN"));
            lore.add("§7Duration: §e" + bans.getString(path + ".duration", "-"));
            lore.add("§7By: §f" + bans.getString(path + ".banned_by", "-"));
            lore.add("§7When: §e" + bans.getString(path + ".date", "-") + " " + bans.getString(path + ".hour_minute", ""));
            String checks = bans.getString(path + ".checks", "");
            lore.add("§7Checks: §c" + (checks.isEmpty() ? "-" : checks));
            lore.add("");
            lore.add("§aClick to unban");

            // The display name must be the exact player name: the click handler pardons the
            // colour-stripped name.
            ItemStack head = plugin.createItem(Material.PLAYER_HEAD, 0, "§f" + bans.getString(path + ".name"),
                    lore.toArray(new String[0]));
            ItemMeta meta = head.getItemMeta();
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "unban_target"), PersistentDataType.STRING, uuid);
            head.setItemMeta(meta);

            inventory.setItem(slot++, head);
        }

        inventory.setItem(49, plugin.createItem(Material.BARRIER, 0, "§7Back", ""));
        player.openInventory(inventory);
    }
}
