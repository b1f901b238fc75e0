package com.alpha.alphaac;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    public static final String VERSION     = "0.40.10";
    public static final String BUILD_DATE  = "2026-04-29";

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance should only be used from one
     * thread at a time.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");


    // ── Inventory / GUI titles ───────────────────────────────────────────────────
    public static final String ANTI_LAG_TITLE     = "§b§lAlphaAC §8- §fAnti-Lag Manager";
    public static final String BAN_HAMMER_TITLE   = "§c§lAlphaAC §8- §fBan Hammer Settings";
    public static final String PRESET_TITLE       = "§b§lAlphaAC §8- §fPreset Selection";
    public static final String PLAYER_LIST_TITLE   = "§b§lAlphaAC §8- §fPlayer List";
    public static final String PLAYER_INSPECT_TITLE  = "§b§lAlphaAC §8- §fPlayer Inspect";
    public static final String SYSTEM_STATS_TITLE    = "§b§lAlphaAC §8- §fSystem Stats";
    public static final String ENGINE_ADVANCED_TITLE = "§b§lAlphaAC §8- §fEngine Advanced";
    public static final String PUNISHMENT_TITLE      = "§b§lAlphaAC §8- §fPunishment";
    public static final String ALERT_SOUND_TITLE     = "§b§lAlphaAC §8- §fAlert Sound";

    // ── Saved inventories ────────────────────────────────────────────────────────
    private final Map<UUID, ItemStack[]> savedContents  = new ConcurrentHashMap<>();
    private final Map<UUID, ItemStack[]> savedArmor     = new ConcurrentHashMap<>();
    /**
     * Despite the field name, this map stores the off-hand item.
     */
    private final Map<UUID, ItemStack>   savedHeldItems = new ConcurrentHashMap<>();


    /**
     * Keyed by the staff member's UUID, not the target's, so each staff member keeps one reason
     * and duration across all targets.
     */
    private final Map<UUID, String>   banReasons   = new ConcurrentHashMap<>();
    private final Map<UUID, Integer>  banDurations = new ConcurrentHashMap<>();

    // ── Mutable state ────────────────────────────────────────────────────────────
    private boolean rollbackEnabled = false;
    public  boolean alertsEnabled   = true;
    /**
     * This set view is backed by a ConcurrentHashMap, so it rejects null elements and can be read
     * and written from any thread.
     */
    private final Set<UUID>    frozenPlayers    = Collections.newSetFromMap(new ConcurrentHashMap<>());



    /**
     * Player snapshot: inventory slots, armor, extra contents, active potion
     * effects, time of saving, health, food level, gamemode and world.
     */
    public static class PlayerSnapshot {
        public ItemStack[] contents;
        public ItemStack[] armor;
        public ItemStack[] extraContents;
        public Collection<PotionEffect> potionEffects;
        public long savedAt;
        public double health;
        public int foodLevel;
        public GameMode gameMode;
        public World world;
    }

    // ════════════════════════════════════════════════════════════════════════════
    //  HELPERS
    // ════════════════════════════════════════════════════════════════════════════

    private void applyPunishmentMode(int mode) {
        switch (mode) {
            case 0: // DISABLED
                alertsEnabled  = false;
                rollbackEnabled = false;
                getConfig().set("punishment.enabled", false);
                break;
            case 1: // ALERTS ONLY
                alertsEnabled  = true;
                rollbackEnabled = false;
                getConfig().set("punishment.enabled", false);
                break;
            // Differs from mode 3 only in turning rollbackEnabled on.
            case 2: // ALERTS + KICK + TP BACK
                alertsEnabled  = true;
                rollbackEnabled = true;
                getConfig().set("punishment.enabled", true);
                getConfig().set("punishment.type", "KICK");
                break;
            case 3: // ALERTS + KICK
                alertsEnabled  = true;
                rollbackEnabled = false;
                getConfig().set("punishment.enabled", true);
                getConfig().set("punishment.type", "KICK");
                break;
            default:
                break;
        }
        // Runs for every mode, including the default branch.
        saveConfig();
    }

    /**
     * Keep these cases in step with applyPunishmentMode.
     */
    private String getModeLabel(int mode) {
        switch (mode) {
            case 0: return "§c§lDISABLED";
            case 1: return "§a§lALERTS ONLY";
            case 2: return "§b§lALERTS + KICK + TP BACK";
            case 3: return "§d§lALERTS + KICK";
            default: return "§7Unknown";
        }
    }

    /** Returns a material icon representing each punishment mode. */
    private Material getModeMaterial(int mode) {
        switch (mode) {
            case 0: return Material.COAL_BLOCK;
            case 1: return Material.PAPER;
            case 2: return Material.DIAMOND_CHESTPLATE;
            case 3: return Material.IRON_AXE;
            default: return Material.BEACON;
        }
    }

    /**
     * data is narrowed to short, so values outside -32768 to 32767 wrap. Each lore argument
     * becomes one line, so passing "" gives one blank lore line.
     */
    public ItemStack createItem(Material mat, int data, String name, String... lore) {
        ItemStack item = new ItemStack(mat, 1, (short) data);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        List<String> loreList = new ArrayList<>();
        for (String line : lore) loreList.add(line);
        meta.setLore(loreList);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Ops keep seeing the frozen player. Only players online at the moment of the call are
     * affected.
     */
    public void hideFromNonOps(Player frozen) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.isOp())
                online.hidePlayer(this, frozen);
        }
    }

    /**
     * Shows the player to everyone, including ops who never had them hidden.
     */
    public void showToAll(Player frozen) {
        for (Player online : Bukkit.getOnlinePlayers())
            online.showPlayer(this, frozen);
    }

    private void giveBanHammer(Player staff, Player target) {
        // MACE is looked up by name so this still runs on server versions without that material.
        // valueOf throws IllegalArgumentException there, and an iron axe is used instead.
        Material maceMat;
        try { maceMat = Material.valueOf("MACE"); }
        catch (Exception e) { maceMat = Material.IRON_AXE; }

        ItemStack hammer = new ItemStack(maceMat);
        ItemMeta meta = hammer.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§c§lBAN HAMMER §7(Target: " + target.getName() + ")");
            List<String> lore = new ArrayList<>();
            lore.add("§7Hit the player to ban them for 7 days.");
            lore.add("§8Target UUID: " + target.getUniqueId());
            meta.setLore(lore);
            // The value is the target's UUID string. The generic hammer stores "generic_hammer"
            // under the same key instead.
            meta.getPersistentDataContainer().set(new NamespacedKey(this, "ban_hammer"),
                    PersistentDataType.STRING, target.getUniqueId().toString());
            hammer.setItemMeta(meta);
        }
        ItemStack currentSlot0 = staff.getInventory().getItem(0);
        if (currentSlot0 != null && currentSlot0.getType() != Material.AIR) {
            staff.getInventory().setItem(0, null);
            staff.getInventory().addItem(currentSlot0);
        }
        // Selecting slot 0 puts the hammer straight into the staff member's hand.
        staff.getInventory().setItem(0, hammer);
        staff.getInventory().setHeldItemSlot(0);
    }

    /**
     * Gives the staff member a generic BAN HAMMER that is not bound to a target.
     * Any item already in slot 0 is moved elsewhere in the inventory.
     */
    public void giveGenericBanHammer(Player staff) {
        Material maceMat;
        try { maceMat = Material.valueOf("MACE"); }
        catch (Exception e) { maceMat = Material.IRON_AXE; }

        ItemStack hammer = new ItemStack(maceMat);
        ItemMeta meta = hammer.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§c§lBAN HAMMER §7(Generic)");
            List<String> lore = new ArrayList<>();
            lore.add("§7Hit a player to ban them for 7 days.");
            lore.add("§8Cooldown: 1 minute per ban.");
            meta.setLore(lore);
            // Mark as generic instead of storing a target UUID
            meta.getPersistentDataContainer().set(new NamespacedKey(this, "ban_hammer"),
                    PersistentDataType.STRING, "generic_hammer");
            hammer.setItemMeta(meta);
        }
        ItemStack held0 = staff.getInventory().getItem(0);
        if (held0 != null && held0.getType() != Material.AIR) {
            staff.getInventory().setItem(0, null);
            staff.getInventory().addItem(held0);
        }
        staff.getInventory().setItem(0, hammer);
        staff.getInventory().setHeldItemSlot(0);
    }

    /**
     * Matches any item with the key, target-bound or generic. Inventory.remove removes every stack
     * equal to the matched item.
     */
    private void removeBanHammers(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer()
                    .has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING)) {
                player.getInventory().remove(item);
            }
        }
    }

    public void saveInventory(Player p) {
        // Array clone is shallow: the arrays are new, but the ItemStack elements inside them are
        // the same objects.
        savedContents.put(p.getUniqueId(), p.getInventory().getContents().clone());
        savedArmor.put(p.getUniqueId(), p.getInventory().getArmorContents().clone());
        savedHeldItems.put(p.getUniqueId(), p.getInventory().getItemInOffHand().clone());
    }

    public void restoreInventory(Player p) {
        // All three entries are removed before the null check, so a player with no saved contents
        // still has stale armor and off-hand entries dropped.
        ItemStack[] contents = savedContents.remove(p.getUniqueId());
        ItemStack[] armor    = savedArmor.remove(p.getUniqueId());
        ItemStack offhand    = savedHeldItems.remove(p.getUniqueId());
        // With no saved contents, the current inventory is left untouched.
        if (contents == null) return;
        // Clearing first resets armor and off-hand when no saved value exists for them.
        p.getInventory().clear();
        p.getInventory().setContents(contents);
        if (armor != null) p.getInventory().setArmorContents(armor);
        if (offhand != null) p.getInventory().setItemInOffHand(offhand);
        else p.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
    }

    /**
     * Overwrites hotbar slots 0 to 8 directly, without moving what was there. Every target-bound
     * item stores the target's UUID under its own key. The settings, gamemode and exit items store
     * "true" as a plain marker.
     */
    public void giveSpectateItems(Player staff, Player target) {
        // Slot 0: Ban Hammer
        Material maceMat;
        try { maceMat = Material.valueOf("MACE"); }
        catch (Exception e) { maceMat = Material.IRON_AXE; }
        ItemStack hammer = new ItemStack(maceMat);
        ItemMeta hammerMeta = hammer.getItemMeta();
        if (hammerMeta != null) {
            String reason    = banReasons.getOrDefault(staff.getUniqueId(), "Cheats");
            int    duration  = banDurations.getOrDefault(staff.getUniqueId(), 7);
            hammerMeta.setDisplayName("§c§lBAN HAMMER §7(Target: " + target.getName() + ")");
            List<String> hammerLore = new ArrayList<>();
            hammerLore.add("§7Hit the player to ban them.");
            hammerLore.add("§7Reason: §e" + reason);
            hammerLore.add("§7Duration: §e" + duration + " days");
            hammerLore.add("§8Target UUID: " + target.getUniqueId());
            hammerMeta.setLore(hammerLore);
            hammerMeta.getPersistentDataContainer().set(new NamespacedKey(this, "ban_hammer"),
                    PersistentDataType.STRING, target.getUniqueId().toString());
            hammer.setItemMeta(hammerMeta);
        }
        staff.getInventory().setItem(0, hammer);

        // Slot 1: ENDER PEARL — TP to Target
        ItemStack tpItem = new ItemStack(Material.ENDER_PEARL);
        ItemMeta tpMeta = tpItem.getItemMeta();
        if (tpMeta != null) {
            tpMeta.setDisplayName("§b§lTP §7to §e" + target.getName());
            List<String> tpLore = new ArrayList<>();
            tpLore.add("§7Right-click to teleport to the target.");
            tpMeta.setLore(tpLore);
            tpMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_tp"),
                    PersistentDataType.STRING, target.getUniqueId().toString());
            tpItem.setItemMeta(tpMeta);
        }
        staff.getInventory().setItem(1, tpItem);

        // Slot 2: PAPER — Ban Hammer Settings (reason + duration)
        ItemStack infoItem = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = infoItem.getItemMeta();
        if (infoMeta != null) {
            String reason       = banReasons.getOrDefault(staff.getUniqueId(), "Cheats");
            // Durations here are read as hours: the default 168 becomes 7 days, 0 hours, and 170
            // becomes 7 days, 2 hours.
            int totalHours      = banDurations.getOrDefault(staff.getUniqueId(), 7 * 24);
            int days            = totalHours / 24;
            int hours           = totalHours % 24;
            infoMeta.setDisplayName("§6§lBan Hammer Settings");
            List<String> infoLore = new ArrayList<>();
            infoLore.add("§7Reason: §e" + reason);
            infoLore.add("§7Duration: §e" + days + " days, " + hours + " hours");
            infoLore.add("");
            infoLore.add("§eRight-click to open settings GUI");
            infoMeta.setLore(infoLore);
            infoMeta.getPersistentDataContainer().set(new NamespacedKey(this, "ban_settings"),
                    PersistentDataType.STRING, "true");
            infoItem.setItemMeta(infoMeta);
        }
        staff.getInventory().setItem(2, infoItem);

        // Slot 3: ICE — Freeze / Unfreeze
        boolean isFrozen   = frozenPlayers.contains(target.getUniqueId());
        ItemStack freezeItem = new ItemStack(Material.ICE);
        ItemMeta freezeMeta  = freezeItem.getItemMeta();
        if (freezeMeta != null) {
            freezeMeta.setDisplayName(isFrozen ? "§b§lUNFREEZE §7" + target.getName()
                    : "§3§lFREEZE §7" + target.getName());
            List<String> freezeLore = new ArrayList<>();
            freezeLore.add(isFrozen ? "§7Right-click to unfreeze the player." : "§7Right-click to freeze the player.");
            freezeLore.add(isFrozen ? "§aCurrently: §bFROZEN" : "§aCurrently: §fFREE");
            freezeMeta.setLore(freezeLore);
            freezeMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_freeze"),
                    PersistentDataType.STRING, target.getUniqueId().toString());
            freezeItem.setItemMeta(freezeMeta);
        }
        staff.getInventory().setItem(3, freezeItem);

        // Slot 4: CHEST — View Inventory
        ItemStack chestItem = new ItemStack(Material.CHEST);
        ItemMeta chestMeta  = chestItem.getItemMeta();
        if (chestMeta != null) {
            chestMeta.setDisplayName("§e§lView Inventory §7" + target.getName());
            List<String> chestLore = new ArrayList<>();
            chestLore.add("§7Right-click to quickly view");
            chestLore.add("§7the inventory of §e" + target.getName());
            chestMeta.setLore(chestLore);
            chestMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_inv"),
                    PersistentDataType.STRING, target.getUniqueId().toString());
            chestItem.setItemMeta(chestMeta);
        }
        staff.getInventory().setItem(4, chestItem);

        // Slot 5: BOOK — Ignore Alerts
        ItemStack ignoreItem = new ItemStack(Material.BOOK);
        ItemMeta ignoreMeta  = ignoreItem.getItemMeta();
        if (ignoreMeta != null) {
            ignoreMeta.setDisplayName("§d§lIgnore Alerts §7" + target.getName());
            List<String> ignoreLore = new ArrayList<>();
            ignoreLore.add("§7Right-click to select which checks");
            ignoreLore.add("§7should be ignored for §e" + target.getName());
            ignoreMeta.setLore(ignoreLore);
            ignoreMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_ignore"),
                    PersistentDataType.STRING, target.getUniqueId().toString());
            ignoreItem.setItemMeta(ignoreMeta);
        }
        staff.getInventory().setItem(5, ignoreItem);

        // Slot 6: MILK_BUCKET — Clear Inventory
        ItemStack clearInvItem2 = new ItemStack(Material.MILK_BUCKET);
        ItemMeta clearInvMeta2 = clearInvItem2.getItemMeta();
        if (clearInvMeta2 != null) {
            clearInvMeta2.setDisplayName("§c§lClear Inventory §7" + target.getName());
            List<String> ciLore2 = new ArrayList<>();
            ciLore2.add("§7Right-click to clear everyone's");
            ciLore2.add("§7inventory for §e" + target.getName());
            clearInvMeta2.setLore(ciLore2);
            clearInvMeta2.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_clear"),
                    PersistentDataType.STRING, target.getUniqueId().toString());
            clearInvItem2.setItemMeta(clearInvMeta2);
        }
        staff.getInventory().setItem(6, clearInvItem2);

        // Slot 7: ENDER_EYE / SPECTRAL_ARROW — Toggle Spectator/Creative
        boolean isSpec = staff.getGameMode() == GameMode.SPECTATOR;
        ItemStack gmItem = new ItemStack(isSpec ? Material.ENDER_EYE : Material.SPECTRAL_ARROW);
        ItemMeta gmMeta  = gmItem.getItemMeta();
        if (gmMeta != null) {
            gmMeta.setDisplayName(isSpec ? "§b§lSWITCH TO CREATIVE MODE" : "§b§lSWITCH TO SPECTATOR MODE");
            List<String> gmLore = new ArrayList<>();
            gmLore.add(isSpec ? "§7Right-click to go back to Creative." : "§7Right-click to enter true Spectator mode.");
            gmLore.add("§7Current gamemode: §e" + staff.getGameMode().name());
            gmMeta.setLore(gmLore);
            gmMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_gm_toggle"),
                    PersistentDataType.STRING, "true");
            gmItem.setItemMeta(gmMeta);
        }
        staff.getInventory().setItem(7, gmItem);

        // Slot 8: BARRIER — Exit Spectate
        ItemStack exitItem = new ItemStack(Material.BARRIER);
        ItemMeta exitMeta  = exitItem.getItemMeta();
        if (exitMeta != null) {
            exitMeta.setDisplayName("§c§lEXIT SPECTATE");
            List<String> exitLore = new ArrayList<>();
            exitLore.add("§7Right-click to exit spectate mode.");
            exitMeta.setLore(exitLore);
            exitMeta.getPersistentDataContainer().set(new NamespacedKey(this, "exit_spectate"),
                    PersistentDataType.STRING, "true");
            exitItem.setItemMeta(exitMeta);
        }
        staff.getInventory().setItem(8, exitItem);

        // Leaves the ban hammer in hand.
        staff.getInventory().setHeldItemSlot(0);
    }

    /** Removes all spectate-mode interactive items from the player's inventory. */
    public void removeSpectateItems(Player staff) {
        // Clears by index so each matching slot is emptied once, wherever it has been moved.
        for (int i = 0; i < staff.getInventory().getSize(); i++) {
            ItemStack item = staff.getInventory().getItem(i);
            if (item == null || !item.hasItemMeta()) continue;
            PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
            if (pdc.has(new NamespacedKey(this, "ban_hammer"),          PersistentDataType.STRING)
             || pdc.has(new NamespacedKey(this, "exit_spectate"),       PersistentDataType.STRING)
             || pdc.has(new NamespacedKey(this, "spectate_tp"),         PersistentDataType.STRING)
             || pdc.has(new NamespacedKey(this, "ban_settings"),        PersistentDataType.STRING)
             || pdc.has(new NamespacedKey(this, "spectate_freeze"),     PersistentDataType.STRING)
             || pdc.has(new NamespacedKey(this, "spectate_ignore"),     PersistentDataType.STRING)
             || pdc.has(new NamespacedKey(this, "spectate_clear"),      PersistentDataType.STRING)
             || pdc.has(new NamespacedKey(this, "spectate_inv"),        PersistentDataType.STRING)
             || pdc.has(new NamespacedKey(this, "spectate_gm_toggle"),  PersistentDataType.STRING)) {
                staff.getInventory().setItem(i, null);
            }
        }
    }

    private void openBanSettings(Player staff, Player target) {
        // 27 slots make three rows of nine. The items sit at 10, 12, 14 and 16 on the middle row,
        // and Close at 22 is the bottom row's centre.
        Inventory inv = Bukkit.createInventory(null, 27, "§c§lBAN HAMMER SETTINGS");
        for (int i = 0; i < 27; i++) {
            // Filler panes are named " " so they show no visible name.
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        String reason = banReasons.getOrDefault(staff.getUniqueId(), "Cheats");
        // Stored in hours: 31 hours shows as "1d 7h".
        int totalHours = banDurations.getOrDefault(staff.getUniqueId(), 7 * 24);
        int days  = totalHours / 24;
        int hours = totalHours % 24;

        inv.setItem(10, createItem(Material.WRITABLE_BOOK, 0, "§fReason: §e" + reason,
            "§7Click to set reason in chat"));
        inv.setItem(12, createItem(Material.CLOCK, 0, "§fDuration: §e" + days + "d " + hours + "h",
            "§7Left-Click: §a+1 day", "§7Right-Click: §c-1 day",
            "§bShift-Left: §a+1 hour", "§bShift-Right: §c-1 hour"));

        // target may be null, and the menu then shows "N/A".
        String targetName = target != null ? target.getName() : "N/A";
        inv.setItem(14, createItem(Material.PLAYER_HEAD, 0, "§fTarget: §e" + targetName,
            "§7The player that will be banned", "§7when you hit them with the hammer."));

        inv.setItem(16, createItem(Material.DIAMOND_ORE, 0, "§b§lX-RAY HACK REASON",
            "§7Click to automatically set the", "§7ban reason to §eX-ray hack"));

        inv.setItem(22, createItem(Material.ARROW, 0, "§7Close", "§7Close this menu"));

        staff.openInventory(inv);
    }

}
