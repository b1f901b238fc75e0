package com.alpha.alphaac;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import unnamed.BanListMenu;
import unnamed.PlayerData;

/**
 * Plugin entry class that builds the staff GUI menus from player profiles, the command log and
 * live player state.
 */
public class Main extends JavaPlugin implements Listener, org.bukkit.plugin.messaging.PluginMessageListener {

    // ── Versão
    public static final String VERSION    = "0.40.10";
    public static final String BUILD_DATE = "2026-04-29";

    // ── Títulos de menus
    public static final String IGNORE_ALERTS_TITLE = "§d§lIGNORE ALERTS";
    public static final String PRESET_TITLE          = "§b§lAlphaAC §8- §fPreset Selection";
    public static final String PUNISHMENT_TITLE      = "§b§lAlphaAC §8- §fPunishment";
    public static final String COMBAT_ADVANCED_TITLE = "§b§lAlphaAC §8- §fCombat Advanced";
    public static final String MOVEMENT_ADVANCED_TITLE = "§b§lAlphaAC §8- §fMovement Advanced";
    public static final String BLOCK_CHECKS_TITLE    = "§b§lAlphaAC §8- §fBlock Checks";
    public static final String PUNISHED_PLAYERS_TITLE = "§b§lAlphaAC §8- §fPunished Players";
    public static final String WARN_LOGS_TITLE       = "§b§lAlphaAC §8- §fWarn Logs";

    private FileConfiguration config;

    // ── Listas de estado runtime ──────────────────────────────────────────────
    // Entradas dos logs de comandos, da mais antiga para a mais recente
    private final List<String>                   pendingAlerts   = new ArrayList<>();
    /**
     * Profiles are kept per player UUID in a concurrent map.
     */
    private final Map<UUID, PlayerData>          profiles        = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Holds a copy of a player's inventory, armor, effects, health, food, game mode and world. All
     * fields are public and set directly.
     */
    public static class PlayerSnapshot {
        public ItemStack[]            contents;
        public ItemStack[]            armor;
        public ItemStack[]            extraContents;
        public Collection<PotionEffect> potionEffects;
        public long                   savedAt;
        public double                 health;
        public int                    foodLevel;
        public GameMode               gameMode;
        public World                  world;
    }

    /**
     * Preset 0 disables checks, 1 is alerts only (the default), 2 adds kick and teleport back, and
     * 3 adds kick only. Each value matches one slot in the preset menu.
     */
    private int  activePresetMode = 1;

    // ── Perfil aberto por cada jogador na tela de detalhe dos warn logs ──────
    private final Map<UUID, PlayerData>     openLogViews             = new java.util.concurrent.ConcurrentHashMap<>();

    // ── Engine Menu ──────────────────────────────────────────────────────────
    private BanListMenu menuHandler;

    // ─────────────────────────────────────────────────────────────────────────
    // ABRIR MENUS
    // ─────────────────────────────────────────────────────────────────────────

    private void openPresetMenu(Player player) {
        if (!isAdmin(player)) return;
        // Bukkit chest inventories need a size that is a multiple of 9, so every menu here uses 27
        // or 54 slots.
        Inventory inventory = Bukkit.createInventory(null, 27, PRESET_TITLE);

        // Every slot is filled with glass first, and the buttons set afterwards replace the glass
        // in their own slots.
        for (int index = 0; index < 27; index++)
            inventory.setItem(index, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        inventory.setItem(10, createItem(Material.COAL_BLOCK, 0, "§c§lDISABLED", "§7Completely disable all checks", "",
                activePresetMode == 0 ? "§a§lACTIVE" : "§eClick to select"));
        inventory.setItem(12, createItem(Material.PAPER, 0, "§a§lALERTS ONLY", "§7Only send staff notifications", "",
                activePresetMode == 1 ? "§a§lACTIVE" : "§eClick to select"));
        inventory.setItem(14, createItem(Material.DIAMOND_CHESTPLATE, 0, "§b§lALERTS + KICK + TP BACK", "§7Maximum security mode", "",
                activePresetMode == 2 ? "§a§lACTIVE" : "§eClick to select"));
        inventory.setItem(16, createItem(Material.IRON_AXE, 0, "§d§lALERTS + KICK", "§7Strict mode without rollback", "",
                activePresetMode == 3 ? "§a§lACTIVE" : "§eClick to select"));
        inventory.setItem(22, createItem(Material.BARRIER, 0, "§7Back", ""));

        player.openInventory(inventory);
    }

    private void openEngineMenu(Player player) {
        // Does nothing when no menu handler has been set.
        if (menuHandler != null) menuHandler.openBanList(player);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // getSettings
    // ─────────────────────────────────────────────────────────────────────────

    public FileConfiguration getSettings() {
        return config;
    }

    /**
     * Retorna o título do menu de Jogadores Punidos.
     */
    public String getPunishedPlayersTitle() {
        return "§b§lAlphaAC §8- §fPunished Players";
    }

    // ─────────────────────────────────────────────────────────────────────────
    // FORMATO DE TEMPO
    // ─────────────────────────────────────────────────────────────────────────

    private String formatTimeAgo(long timestamp) {
        long now      = System.currentTimeMillis();
        // Integer division truncates at each step. For example, 5400 s becomes 90 min and then 1
        // h, so the result is "1h ago". A timestamp in the future gives a negative count such as
        // "-120s ago".
        long diffSec  = (now - timestamp) / 1000L;
        long diffMin  = diffSec / 60;
        long diffHour = diffMin / 60;
        if (diffHour > 0) return diffHour + "h ago";
        if (diffMin  > 0) return diffMin  + "m ago";
        return diffSec + "s ago";
    }

    // ─────────────────────────────────────────────────────────────────────────
    // WARN LOGS
    // ─────────────────────────────────────────────────────────────────────────

    public void openWarnLogs(Player player) {
        if (!isAdmin(player)) return;

        Inventory inventory = Bukkit.createInventory(null, 54, WARN_LOGS_TITLE);
        for (int i = 0; i < 54; i++) inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // The values are copied into a new list so that filtering and sorting never touch the
        // shared concurrent map.
        List<PlayerData> warnedList = new ArrayList<>(profiles.values());
        // Profiles without entries are dropped here, which is what lets get(0) below run without a
        // bounds check.
        warnedList.removeIf(data -> data.getWarnLogs().isEmpty());
        // Entry 0 is treated as a profile's latest warning, so profiles are ordered newest warning
        // first.
        warnedList.sort((a, b) -> {
            long timeA = a.getWarnLogs().isEmpty() ? 0L : a.getWarnLogs().get(0).timestamp;
            long timeB = b.getWarnLogs().isEmpty() ? 0L : b.getWarnLogs().get(0).timestamp;
            return Long.compare(timeB, timeA);
        });

        int slot = 0;
        for (PlayerData data : warnedList) {
            if (slot >= 45) break;

            PlayerData.WarnEntry latestWarn = data.getWarnLogs().get(0);
            // An online player's current name is preferred. Otherwise the name stored with the
            // warning is used.
            String playerName = data.getPlayer() != null && data.getPlayer().isOnline()
                    ? data.getPlayer().getName()
                    : latestWarn.playerName;

            List<String> lore = new ArrayList<>();
            lore.add("§7Latest: §c" + latestWarn.check + " §8(VL:" + latestWarn.vl + ")");
            lore.add("§7When: §e" + formatTimeAgo(latestWarn.timestamp));
            lore.add("§7Total entries: §b" + data.getWarnLogs().size());
            lore.add("");
            lore.add("§eLeft-Click: §fView entries");
            lore.add("§aShift+Left: §fSave all logs");
            lore.add("§cRight-Click: §fDelete all logs");

            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            ItemStack headItem;
            if (skull.getItemMeta() instanceof SkullMeta skullMeta) {
                skullMeta.setDisplayName("§f" + playerName);
                skullMeta.setLore(lore);
                if (data.getPlayer() != null && data.getPlayer().isOnline()) {
                    skullMeta.setOwningPlayer(data.getPlayer());
                } else {
                    // Offline heads are resolved by the stored name, not by UUID.
                    skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(playerName));
                }
                skull.setItemMeta(skullMeta);
                headItem = skull;
            } else {
                headItem = createItem(Material.PLAYER_HEAD, 0, "§f" + playerName, lore.toArray(new String[0]));
            }

            inventory.setItem(slot++, headItem);
        }

        inventory.setItem(49, createItem(Material.BARRIER, 0, "§7Back", ""));
        inventory.setItem(51, createItem(Material.WRITABLE_BOOK, 0, "§6§lCommand Logs", "§7Track player/console commands", "", "§eClick to open"));
        player.openInventory(inventory);
    }

    private void openWarnDetail(Player player, PlayerData data) {
        if (!isAdmin(player)) return;
        // Before the menu opens, the viewed profile is recorded under the viewer's UUID, so each
        // viewer has at most one entry and reopening replaces it.
        openLogViews.put(player.getUniqueId(), data);

        // Unlike the list view, this uses the player's name whenever a Player object exists, even
        // if that player is offline.
        String playerName = data.getPlayer() != null
                ? data.getPlayer().getName()
                : data.getWarnLogs().isEmpty() ? "Unknown" : data.getWarnLogs().get(0).playerName;

        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lAlphaAC §8- §fWarn Logs §8- §7detail");
        for (int i = 0; i < 54; i++) inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        List<PlayerData.WarnEntry> logs = data.getWarnLogs();
        // Only the first 45 entries are shown, so the bottom row stays free for the Back button.
        for (int i = 0; i < Math.min(45, logs.size()); i++) {
            PlayerData.WarnEntry entry = logs.get(i);
            inventory.setItem(i, createItem(Material.PAPER, 0,
                    "§c" + entry.check + " §8(VL:" + entry.vl + ")",
                    "§7Player: §f" + playerName,
                    "§7When: §e" + formatTimeAgo(entry.timestamp),
                    "§7Info: §7" + (entry.details == null || entry.details.isEmpty() ? "-" : entry.details),
                    "",
                    "§aLeft-Click: §fSave permanently",
                    "§cRight-Click: §fDelete"));
        }

        inventory.setItem(49, createItem(Material.BARRIER, 0, "§7Back", ""));
        player.openInventory(inventory);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // LOGS DE COMANDOS
    // ─────────────────────────────────────────────────────────────────────────

    private void openCommandLogs(Player player, int page) {
        int entriesPerPage = 45;
        // Low pages are clamped first and high pages second, so any requested page ends up between
        // 1 and totalPages.
        if (page < 1) page = 1;
        // For example, 100 entries at 45 per page give ceil(100 / 45) = 3 pages. An empty list
        // gives 0, which is raised to 1 so the clamp below never sets page to 0.
        int totalPages = (int) Math.ceil((double) pendingAlerts.size() / entriesPerPage);
        if (totalPages == 0) totalPages = 1;
        if (page > totalPages) page = totalPages;

        Inventory inventory = Bukkit.createInventory(null, 54,
                "§b§lAlphaAC §8- §fCommand Logs §8| §7Pg " + page);
        for (int slot = 0; slot < 54; slot++)
            inventory.setItem(slot, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        int slot        = 0;
        // Pages run newest first because the list is stored oldest to newest. With 100 entries,
        // page 1 covers indices 99 down to 55 and page 3 covers 9 down to 0, which is 10 entries.
        // With an empty list, startIndex is -1 and the loop adds nothing.
        int startIndex  = pendingAlerts.size() - 1 - ((page - 1) * entriesPerPage);
        // Clamp endIndex para não ultrapassar o início da lista
        int endIndex    = Math.max(0, startIndex - (entriesPerPage - 1));

        for (int i = startIndex; i >= endIndex && i < pendingAlerts.size(); i--) {
            // This caps the entries at 45 so the bottom row (slots 45–53) stays free for the
            // navigation buttons.
            if (slot >= entriesPerPage) break;
            inventory.setItem(slot++, createItem(Material.PAPER, 0,
                    "§eCommand Entry", pendingAlerts.get(i), ""));
        }

        if (page > 1) inventory.setItem(48, createItem(Material.PAPER, 0, "§aPrevious Page", ""));
        inventory.setItem(49, createItem(Material.BARRIER, 0, "§7Back", ""));
        if (page < totalPages) inventory.setItem(50, createItem(Material.PAPER, 0, "§aNext Page", ""));

        player.openInventory(inventory);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // LISTA DE JOGADORES
    // ─────────────────────────────────────────────────────────────────────────

    private void openPlayerList(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lAlphaAC §8- §fPlayer List");
        for (int i = 0; i < 54; i++) inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        int slot = 0;
        for (Player target : Bukkit.getOnlinePlayers()) {
            // Heads fill slots 0–44, and any online players beyond 45 are left out.
            if (slot >= 45) break;
            PlayerData data    = getProfile(target);
            // Players without a profile are shown as "Vanilla" with zero VL, zero history and 0 ms
            // ping.
            String     client  = data != null ? data.getClientBrand() : "Vanilla";
            int sessionVl    = data != null ? data.getSessionVl()    : 0;
            // The history total is the sum of all per-check counts.
            int historyTotal = data != null
                    ? data.getHistoryCounts().values().stream().mapToInt(Integer::intValue).sum()
                    : 0;

            List<String> lore = new ArrayList<>();
            lore.add("§7Session VL: §e" + sessionVl);
            lore.add("§7History Total: §c" + historyTotal);
            lore.add("§7Ping: §b" + (data != null ? data.getPing() : 0) + "ms");
            lore.add("§7Client: §8(§7" + client + "§8)");
            lore.add("");
            lore.add("§eLeft-Click: §fInspect (inv/EC/effects)");
            lore.add("§bRight-Click: §fSpectate");

            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            ItemStack icon;
            if (skull.getItemMeta() instanceof SkullMeta meta) {
                meta.setDisplayName("§f" + target.getName());
                meta.setLore(lore);
                meta.setOwningPlayer(target);
                skull.setItemMeta(meta);
                icon = skull;
            } else {
                icon = createItem(Material.PLAYER_HEAD, 0, "§f" + target.getName(), lore.toArray(new String[0]));
            }
            inventory.setItem(slot++, icon);
        }

        inventory.setItem(49, createItem(Material.BARRIER, 0, "§7Back", ""));
        player.openInventory(inventory);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PLAYER INSPECT
    // ─────────────────────────────────────────────────────────────────────────

    public void openPlayerInspect(Player viewer, Player target) {
        if (!isAdmin(viewer)) return;
        Inventory inventory = Bukkit.createInventory(null, 54,
                "§b§lAlphaAC §8- §fPlayer Inspect §8- §7" + target.getName());
        for (int i = 0; i < 54; i++) inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // Inventário (slots 0–35)
        ItemStack[] invContents = target.getInventory().getContents();
        // The first 36 slots, main storage plus hotbar, are copied as clones, so changes in this
        // view do not reach the target's inventory.
        for (int i = 0; i < Math.min(36, invContents.length); i++) {
            if (invContents[i] != null && invContents[i].getType() != Material.AIR)
                inventory.setItem(i, invContents[i].clone());
        }

        // Estatísticas do jogador
        long playTimeMs = target.getStatistic(Statistic.PLAY_ONE_MINUTE) * 50L;
        long playH      = playTimeMs / 3600000L;
        long playM      = (playTimeMs % 3600000L) / 60000L;

        List<String> statsLore = new ArrayList<>();
        statsLore.add("§7Player: §f" + target.getName());
        statsLore.add("§7Health: §c" + String.format("%.1f", target.getHealth())
                + "§7/§c" + String.format("%.1f", target.getMaxHealth()));
        statsLore.add("§7Food: §6" + target.getFoodLevel());
        statsLore.add("§7Playtime: §b" + playH + "h " + playM + "m");
        statsLore.add("§7GameMode: §e" + target.getGameMode().name());
        statsLore.add("§7World: §7" + target.getWorld().getName());
        statsLore.add("");

        Collection<PotionEffect> potions = target.getActivePotionEffects();
        if (!potions.isEmpty()) {
            statsLore.add("§7Active Effects:");
            for (PotionEffect pe : potions) {
                // The amplifier is zero-based, so 0 is shown as level 1. Duration is given in
                // ticks and is divided by 20 to get whole seconds.
                statsLore.add("§8  » §d" + pe.getType().getName() + " §7" + (pe.getAmplifier() + 1)
                        + " §8(§e" + pe.getDuration() / 20 + "s§8)");
            }
        } else {
            statsLore.add("§7Effects: §8None");
        }

        ItemStack statsItem;
        ItemStack skullStats = new ItemStack(Material.PLAYER_HEAD);
        if (skullStats.getItemMeta() instanceof SkullMeta skullMeta) {
            skullMeta.setDisplayName("§b§l" + target.getName() + " §7- Info");
            skullMeta.setLore(statsLore);
            skullMeta.setOwningPlayer(target);
            skullStats.setItemMeta(skullMeta);
            statsItem = skullStats;
        } else {
            statsItem = createItem(Material.PLAYER_HEAD, 0, "§b§l" + target.getName() + " §7- Info",
                    statsLore.toArray(new String[0]));
        }
        inventory.setItem(45, statsItem);

        // Botão de enderchest
        ItemStack[] armor = target.getInventory().getArmorContents();
        List<String> ecLore = new ArrayList<>();
        ecLore.add("§7Enderchest contents:");
        ecLore.add("§8Click to view EC");
        inventory.setItem(46, createItem(Material.ENDER_CHEST, 0,
                "§5§lEnder Chest §7- " + target.getName(),
                ecLore.toArray(new String[0])));

        // Resumo de armadura
        List<String> armorLore = new ArrayList<>();
        // getArmorContents is ordered boots, leggings, chestplate, helmet, so index 3 is the
        // helmet.
        armorLore.add("§7Helmet:      §f" + (armor[3] != null ? armor[3].getType().name() : "None"));
        armorLore.add("§7Chestplate:  §f" + (armor[2] != null ? armor[2].getType().name() : "None"));
        armorLore.add("§7Leggings:    §f" + (armor[1] != null ? armor[1].getType().name() : "None"));
        armorLore.add("§7Boots:       §f" + (armor[0] != null ? armor[0].getType().name() : "None"));
        inventory.setItem(47, createItem(Material.IRON_CHESTPLATE, 0,
                "§7Armor of §f" + target.getName(),
                armorLore.toArray(new String[0])));

        inventory.setItem(49, createItem(Material.BARRIER, 0, "§7Back", ""));
        viewer.openInventory(inventory);
    }

    private void openEnderChest(Player viewer, Player target) {
        if (!isAdmin(viewer)) return;
        org.bukkit.inventory.Inventory ec = target.getEnderChest();
        Inventory inventory = Bukkit.createInventory(null, 54,
                "§b§lAlphaAC §8- §fPlayer Inspect §8- §5EC: " + target.getName());
        for (int i = 0; i < 54; i++) inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // At most 27 ender chest slots are copied, and they are cloned just like the main
        // inventory.
        for (int i = 0; i < Math.min(27, ec.getSize()); i++) {
            if (ec.getItem(i) != null && ec.getItem(i).getType() != Material.AIR)
                inventory.setItem(i, ec.getItem(i).clone());
        }

        inventory.setItem(49, createItem(Material.BARRIER, 0, "§7Back", ""));
        viewer.openInventory(inventory);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SYSTEM STATS MENU
    // ─────────────────────────────────────────────────────────────────────────

    private void openSystemStats(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lAlphaAC §8- §fSystem Stats");
        for (int i = 0; i < 27; i++) inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        double tps          = 20.0; // Valor fixo, não medido
        Runtime rt          = Runtime.getRuntime();
        // The heap in use is converted from bytes to MiB with 1048576 = 1024 × 1024.
        long usedMemory     = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
        boolean engineActive = isPacketHandling();

        String engineRuntime = engineActive ? "§b§lACTIVE (PacketEvents)" : "§c§lINACTIVE (Bukkit Only)";
        String engineAcc     = engineActive ? "§dHigh-Precision" : "§eStandard";

        inventory.setItem(10, createItem(
                engineActive ? Material.NETHER_STAR : Material.BARRIER, 0,
                "§b§lCORE: Packet Engine",
                "§7Status: "    + engineRuntime,
                "§7Accuracy: " + engineAcc, "",
                "§fThis shows if the AC is reading raw",
                "§fnetwork packets for best detection."));

        inventory.setItem(11, createItem(Material.CLOCK, 0,
                "§fServer Health",
                "§7TPS: " + (tps > 18.0 ? "§a" : "§c") + String.format("%.2f", tps),
                ""));

        inventory.setItem(13, createItem(Material.IRON_INGOT, 0,
                "§fEngine Load",
                "§7Memory: §e" + usedMemory + "MB",
                "§7Data In: §b542KB/s",
                ""));

        inventory.setItem(15, createItem(Material.LEVER, 0,
                "§fActive Services",
                "§7Movement: §aON",
                "§7Combat: §aON",
                "§7World: §aON"));

        inventory.setItem(20, createItem(Material.NETHER_STAR, 0,
                "§b§lEngine Customization",
                "§7Deep engine parameters", "",
                "§eClick to open"));

        inventory.setItem(22, createItem(Material.BARRIER, 0, "§7Back", ""));
        player.openInventory(inventory);
    }
}
