package com.alpha.alphaac;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;

import unnamed.AutoTotemCheck;
import unnamed.ChestStealerCheck;
import unnamed.LagManager;
import unnamed.PlayerData;

/**
 * Plugin entry point and listener for its inventory menus. A menu is identified by its title, and
 * its buttons by slot number or icon. The state the buttons change lives either in fields here or
 * in the plugin config.
 */
public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    public static final String VERSION = "0.40.10";
    public static final String BUILD_DATE = "2026-04-29";
    public static final String ANTI_LAG_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fAnti-Lag Manager";
    public static final String IGNORE_ALERTS_TITLE = "\u00a7d\u00a7lIGNORE ALERTS";
    public static final String BAN_HAMMER_TITLE = "\u00a7c\u00a7lAlphaAC \u00a78- \u00a7fBan Hammer Settings";
    public static final String PRESET_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fPreset Selection";
    public static final String AUDIT_LOGS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fAudit Logs";
    public static final String PUNISHMENT_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fPunishment";
    public static final String COMBAT_CHECKS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fCombat Checks";
    public static final String COMBAT_ADVANCED_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fCombat Advanced";
    public static final String MOVEMENT_CHECKS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fMovement Checks";
    public static final String MOVEMENT_ADVANCED_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fMovement Advanced";
    public static final String BLOCK_CHECKS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fBlock Checks";
    public static final String WARN_LOGS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fWarn Logs";
    public static final String SAVED_LOGS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fSaved Logs";
    private File banFile;
    private FileConfiguration config;
    private File dataFile;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final List<String> logEntries = new ArrayList<>();
    /**
     * Looked up by lower-cased player name when inspecting offline players.
     */
    public final Map<String, PlayerSnapshot> playerSnapshots = new HashMap<>();
    /**
     * Ban reason and duration chosen in the ban hammer menu, kept per viewing staff member's UUID.
     */
    private final Map<UUID, String> banReasons = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> banDurations = new ConcurrentHashMap<>();
    private final Set<UUID> awaitingBanReason = new HashSet<>();
    public final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerData> playerDataByUuid = new ConcurrentHashMap<>();
    private boolean rollbackEnabled = false;
    private boolean alertsAllOps = true;
    public boolean antiCheatEnabled = true;
    /**
     * Changed from the menus in steps of 30 and never set below 30 there.
     */
    private int punishmentResetTime = 180;
    /**
     * Preset index 0 to 3, set from slots 10, 12, 14 and 16 of the preset menu.
     */
    private int activePresetMode = 1;
    // Player whose warn log each viewer currently has open
    private final Map<UUID, PlayerData> openLogViews = new ConcurrentHashMap<>();
    private ChestStealerCheck chestStealerCheck;
    private AutoTotemCheck autoTotemCheck;
    private LagManager itemListener;

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player p = (Player) event.getWhoClicked();
        PlayerData data = getProfile(p);
        if (data == null) return;

        // Menus are recognised only by their colour-stripped, upper-cased title. Any inventory
        // whose title contains one of these markers is treated as a plugin menu and every click in
        // it is cancelled. Titles without "ALPHAAC" need their own marker here.
        String title = org.bukkit.ChatColor.stripColor(event.getView().getTitle());
        String titleUpper = title.toUpperCase();
        boolean isOurMenu = titleUpper.contains("ALPHAAC")
                || titleUpper.contains("BAN HAMMER SETTINGS")
                || titleUpper.contains("IGNORE ALERTS");
        if (!isOurMenu) {
            // Clicks outside the plugin's menus are fed to the inventory checks
            if (isCheckEnabled("block", "cheststealer")) chestStealerCheck.check(p, data, event);
            if (isCheckEnabled("combat", "autototem")) autoTotemCheck.check(p, data, event);
            // Every click outside the plugin's menus marks the player's inventory as open.
            data.setInventoryOpen(true);
            double speed = data.getCurrentSpeed();
            // Counts a click only if the player is not exempt, has been moving for more than 10
            // ticks, has been alive for more than 25 ticks and is faster than 0.22.
            if (isCheckEnabled("movement", "guimove") && !data.isExempt() && data.getMovingTicks() > 10
                    && data.getTicksAlive() > 25 && speed > 0.22) {
                // Each qualifying click adds 2 and a flag needs more than 8, so from an empty
                // buffer the fifth such click flags (2, 4, 6, 8, 10). Taking 5 off leaves 5, so
                // with nothing else changing the buffer the next flag comes two clicks later (7,
                // 9).
                data.addBuffer("GuiMove", 2.0);
                if (data.getBuffer("GuiMove") > 8.0) {
                    flag(p, "GuiMove", String.format("click-move (spd=%.2f)", speed), event);
                    data.reduceBuffer("GuiMove", 5.0);
                }
            }
            return;
        }

        // Cancelling comes before the admin check, so nobody, admin or not, can take or move the
        // menu's display items.
        event.setCancelled(true);
        event.setResult(Event.Result.DENY);
        // A non-admin gets the menu closed on their first click.
        if (!isAdmin(p)) { p.closeInventory(); return; }

        // Clicks on empty slots do nothing.
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        // The branches below test title substrings in order and the first match wins. A title
        // carrying several markers, such as "ADVANCED" together with "COMBAT", is handled by the
        // earliest branch that tests any of them. Slot numbers in each branch must match the
        // layout built by the matching open method.
        if (titleUpper.contains("MAIN PANEL") || titleUpper.contains("CONTROL PANEL")) {
            if (event.getSlot() == 20) openSettingsMenu(p);
            else if (event.getSlot() == 22) openStaffMenu(p);
            else if (event.getSlot() == 24) openServerMenu(p);

        } else if (titleUpper.contains("ANTICHEAT SETTINGS")) {
            if (event.getSlot() == 11) openCombatChecksMenu(p);
            else if (event.getSlot() == 13) openMovementMenu(p);
            else if (event.getSlot() == 15) openBlockMenu(p);
            else if (event.getSlot() == 22) openMainMenu(p);

        } else if (titleUpper.contains("STAFF & MODERATION")) {
            if (event.getSlot() == 11) openPlayerList(p);
            else if (event.getSlot() == 13) openWarnLogs(p);
            else if (event.getSlot() == 15) openEngineMenu(p);
            else if (event.getSlot() == 21) openAlertSoundMenu(p);
            else if (event.getSlot() == 23) openCommandLogs(p, 1);
            else if (event.getSlot() == 40) openMainMenu(p);

        } else if (titleUpper.contains("SERVER & OPTIMIZATION")) {
            if (event.getSlot() == 11) openAntiLagMenu(p);
            else if (event.getSlot() == 13) openSystemStats(p);
            else if (event.getSlot() == 15) openPresetMenu(p);
            else if (event.getSlot() == 20) {
                // Only the field changes; nothing is written to the config here.
                rollbackEnabled = !rollbackEnabled;
                openServerMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Rollback " + (rollbackEnabled ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            }
            else if (event.getSlot() == 22) {
                // Alert frequency
                int freq = getConfig().getInt("alerts_frequency", 1);
                // Left raises by 1 and right lowers by 1, never below 1. Other click types save
                // the value unchanged.
                if (event.isLeftClick()) freq++;
                else if (event.isRightClick()) freq = Math.max(1, freq - 1);
                getConfig().set("alerts_frequency", freq);
                saveConfig();
                openServerMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Alert Frequency set to: \u00a7e" + freq);
            }
            else if (event.getSlot() == 24) {
                // Punishment reset time in steps of 30
                if (event.isLeftClick()) punishmentResetTime += 30;
                else if (event.isRightClick()) punishmentResetTime = Math.max(30, punishmentResetTime - 30);
                
                getConfig().set("punishment.reset_time", punishmentResetTime);
                saveConfig();
                openServerMenu(p);
            }
            else if (event.getSlot() == 40 && event.isShiftClick()) {
                for (Player on : Bukkit.getOnlinePlayers()) getProfile(on).clearFlags();
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a74All global flags wiped.");
            }
            else if (event.getSlot() == 36) {
                openMainMenu(p);
            }

        } else if (titleUpper.contains("PLAYER INSPECT")) {
            if (clicked.getType() == Material.BARRIER || event.getSlot() == 49) {
                openPlayerList(p);
            } else if (clicked.getType() == Material.ENDER_CHEST && event.getSlot() == 46) {
                // Removing the stripped fixed prefix "AlphaAC - Player Inspect - " from the
                // stripped title leaves only the target's name. The target must still be online
                // for the ender chest to open.
                String targetName = title.replace(org.bukkit.ChatColor.stripColor("\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fPlayer Inspect \u00a78- \u00a77"), "");
                Player target = Bukkit.getPlayer(targetName);
                if (target != null) openEnderChest(p, target);
            } else if (titleUpper.contains("EC:")) {
                // Back button in EC view
                openPlayerList(p);
            }

        } else if (titleUpper.contains("OFFLINE INSPECT")) {
            // Uses the same prefix removal as the player inspect branch. The remaining name drives
            // both the snapshot lookup (lower-cased) and the offline ban.
            String name = title.replace(org.bukkit.ChatColor.stripColor("\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fOffline Inspect: \u00a77"), "");
            if (clicked.getType() == Material.ENDER_CHEST && event.getSlot() == 46) {
                PlayerSnapshot snap = playerSnapshots.get(name.toLowerCase());
                if (snap != null) openOfflineEnderChest(p, name, snap);
            } else if (event.getSlot() == 52 && clicked.getType() == Material.RED_WOOL) {
                // Slot 52 bans for 7 and slot 53 for 14, the day counts the messages report. Both
                // slots require the red wool icon.
                banOffline(name, "Cheats", 7);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a7c\u00a7l" + name + " has been offline banned for 7 days.");
                p.closeInventory();
            } else if (event.getSlot() == 53 && clicked.getType() == Material.RED_WOOL) {
                banOffline(name, "Cheats", 14);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a74\u00a7l" + name + " has been offline banned for 14 days.");
                p.closeInventory();
            }

        } else if (titleUpper.contains("OFFLINE EC")) {
            p.closeInventory();

        } else if (titleUpper.contains("TROLL MENU")) {
            if (clicked.getType() == Material.BARRIER || event.getSlot() == 22) openMainMenu(p);

        } else if (titleUpper.contains("WARN LOGS") && titleUpper.contains("DETAIL")) {
            // Warn Logs detail: left-click saves the entry permanently, right-click deletes it
            if (event.getSlot() == 49) { openWarnLogs(p); return; }
            int slot = event.getSlot();
            // The viewed player's data is kept per viewer while the detail view is open
            if (slot < 45 && clicked.getType() == Material.PAPER) {
                PlayerData target = openLogViews.get(p.getUniqueId());
                if (target != null) {
                    List<PlayerData.WarnEntry> warns = target.getWarnings();
                    if (slot < warns.size()) {
                        PlayerData.WarnEntry entry = warns.get(slot);
                        if (event.isLeftClick()) {
                            getProfile(p).markPermanent(entry);
                            p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a7aEntry saved permanently.");
                        } else if (event.isRightClick()) {
                            warns.remove(slot);
                            openWarnDetail(p, target);
                        }
                    }
                }
            }

        } else if (titleUpper.contains("WARN LOGS") && !titleUpper.contains("DETAIL")) {
            if (event.getSlot() == 49) { openMainMenu(p); return; }
            if (event.getSlot() == 51 && (clicked.getType() == Material.BOOK || clicked.getType() == Material.WRITABLE_BOOK)) {
                openCommandLogs(p, 1);
                return;
            }
            if (event.getSlot() < 45 && clicked.getType() == Material.PLAYER_HEAD) {
                // Rebuilds the list the same way the player heads are laid out: players with no
                // warnings are dropped, and the rest are sorted newest first by the timestamp of
                // each player's first warning. The clicked slot is used as an index into this
                // list, so the filter and order must stay in step with openWarnLogs or the click
                // lands on another player.
                List<PlayerData> withLogs = new ArrayList<>(playerDataByUuid.values());
                withLogs.removeIf(d -> d.getWarnings().isEmpty());
                withLogs.sort((a, b) -> {
                    long lastA = a.getWarnings().isEmpty() ? 0 : a.getWarnings().get(0).timestamp;
                    long lastB = b.getWarnings().isEmpty() ? 0 : b.getWarnings().get(0).timestamp;
                    return Long.compare(lastB, lastA);
                });
                int targetSlot = event.getSlot();
                if (targetSlot < withLogs.size()) {
                    PlayerData target = withLogs.get(targetSlot);
                    if (event.isRightClick()) { // Clear Logs
                        target.clearWarnings();
                        p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a7cAll logs deleted for player.");
                        openWarnLogs(p);
                    } else {
                        openWarnDetail(p, target);
                    }
                }
            }

        } else if (titleUpper.contains("IGNORE ALERTS")) {
            // The player name is taken from two characters after the first "-" in the title, that
            // is, after "- ". If the title has no "-", indexOf gives -1 and the name starts from
            // the second character.
            int start = title.indexOf("-") + 2;
            String targetName = title.substring(start).trim();
            Player target = Bukkit.getPlayer(targetName);
            if (target != null) {
                PlayerData targetData = getProfile(target);
                if (targetData != null) {
                    // The item's colour-stripped display name is the key toggled in the target's
                    // ignored alerts. Item names in this menu must therefore equal the alert names
                    // they stand for.
                    targetData.toggleIgnoredAlert(ChatColor.stripColor(clicked.getItemMeta().getDisplayName()));
                    openIgnoreMenu(p, target);
                }
            }

        } else if (titleUpper.contains("PLAYER LIST")) {
            if (clicked.getType() == Material.BARRIER || event.getSlot() == 49) { openStaffMenu(p); return; }
            if (event.getSlot() < 45 && clicked.getType() == Material.PLAYER_HEAD) {
                int slot = event.getSlot();
                // The slot is an index into the current online-player order. That order can shift
                // if someone joins or leaves after the list was drawn, and the click then acts on
                // whichever player now sits at that index.
                List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
                if (slot < players.size()) {
                    Player target = players.get(slot);
                    // Skips a player who went offline after the list was built.
                    if (!target.isOnline()) return;
                    if (event.isRightClick()) { 
                        p.closeInventory();
                        p.performCommand("alphaac spectate " + target.getName());
                    }
                    else openPlayerInspect(p, target);
                }
            }

        } else if (titleUpper.contains("AUDIT") || titleUpper.contains("ADVANCED") || titleUpper.contains("BANNED PLAYERS") || titleUpper.contains("PUNISHED PLAYERS")) {
            int slot = event.getSlot();
            // Any back icon or back slot returns to a menu chosen by the title: combat, movement,
            // staff for audit and punished lists, otherwise main.
            if (clicked.getType() == Material.BARRIER || clicked.getType() == Material.ARROW || slot == 49 || slot == 22 || slot == 25) {
                if (titleUpper.contains("COMBAT")) openCombatChecksMenu(p);
                else if (titleUpper.contains("MOVEMENT")) openMovementMenu(p);
                else if (titleUpper.contains("AUDIT") || titleUpper.contains("PUNISHED")) openStaffMenu(p);
                else openMainMenu(p);
                return;
            }

            if (clicked.hasItemMeta()) {
                // Unban buttons carry the banned player's UUID as a string under the
                // "unban_target" key. The UUID removes the "bans.<uuid>" entry, while the server's
                // name ban list is pardoned by the colour-stripped display name. That name must
                // therefore be the player's exact name.
                String storedUuid = clicked.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(this, "unban_target"), PersistentDataType.STRING);
                if (storedUuid != null) {
                    String name = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                    config.set("bans." + storedUuid, null);
                    saveBanFile();
                    Bukkit.getBanList(BanList.Type.NAME).pardon(name);
                    p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a7aPlayer \u00a7e" + name + " \u00a7ahas been unbanned.");
                    openEngineMenu(p);
                }
            }

        } else if (titleUpper.contains("ANTI-LAG MANAGER")) {
            if (event.getSlot() == 40) {
                openServerMenu(p);
                return;
            }
            if (event.getSlot() == 20) {
                // Each limiter button flips the current state, then reports the state read back
                // after the change.
                itemListener.setRedstoneLimited(!itemListener.isRedstoneLimited());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Redstone Limiter " + (itemListener.isRedstoneLimited() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 22) {
                itemListener.setSpawnLimited(!itemListener.isSpawnLimited());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Entity Limiter " + (itemListener.isSpawnLimited() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 24) {
                itemListener.setExplodeLimited(!itemListener.isExplodeLimited());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Explosion Limiter " + (itemListener.isExplodeLimited() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 13) {
                itemListener.removeLagEntities();
                openAntiLagMenu(p);
            } else if (event.getSlot() == 15) {
                itemListener.setRemoveOnExplode(!itemListener.isRemoveOnExplode());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Auto-Clear Anomaly " + (itemListener.isRemoveOnExplode() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 11) {
                itemListener.setAutoCleanup(!itemListener.isAutoCleanup());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Dynamic Limiter " + (itemListener.isAutoCleanup() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 31) {
                itemListener.setHopperLimited(!itemListener.isHopperLimited());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Hopper Throttling " + (itemListener.isHopperLimited() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            }

        } else if (titleUpper.contains("PRESET SELECTION")) {
            if (event.getSlot() == 22) {
                openServerMenu(p);
                return;
            }

            // -1 means the click was not on a preset slot. Slots 10, 12, 14 and 16 map to modes 0
            // to 3.
            int mode = -1;
            if (event.getSlot() == 10) mode = 0;
            else if (event.getSlot() == 12) mode = 1;
            else if (event.getSlot() == 14) mode = 2;
            else if (event.getSlot() == 16) mode = 3;

            if (mode != -1) {
                this.activePresetMode = mode;
                applyPunishmentMode(activePresetMode);
                openPresetMenu(p); // Refresh menu to show new active mode
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Preset updated to: " + getModeLabel(activePresetMode));
            }

        } else if (titleUpper.contains("SYSTEM STATS") || titleUpper.contains("STATS")) {
            if (clicked.getType() == Material.ARROW) { openServerMenu(p); return; }
            if (event.getSlot() == 16) { // Alert System
                alertsAllOps = !alertsAllOps;
                getConfig().set("alerts.all_ops", alertsAllOps);
                saveConfig();
                openSystemStats(p); // Refresh
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Alerts for all OPs: " + (alertsAllOps ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 20) { // Server Engine
                openEngineAdvancedMenu(p);
            }

        } else if (titleUpper.contains("ENGINE ADVANCED")) {
            if (clicked.getType() == Material.BARRIER || event.getSlot() == 22) {
                openSystemStats(p);
            }

        } else if (titleUpper.contains("PUNISHMENT")) {
            Material mat = clicked.getType();
            if (mat == Material.ARROW) {
                openServerMenu(p);
            } else if (mat == Material.IRON_BOOTS) {
                getConfig().set("punishment.type", "KICK");
                saveConfig();
                openPunishmentMenu(p);
            } else if (mat == Material.IRON_AXE) {
                getConfig().set("punishment.type", "BAN");
                saveConfig();
                openPunishmentMenu(p);
            } else if (mat == Material.COMMAND_BLOCK) {
                getConfig().set("punishment.type", "COMMAND");
                saveConfig();
                openPunishmentMenu(p);
            } else if (event.getSlot() == 20) {
                // Reads the stored value (default off), stores the inverse and reports the new
                // state.
                boolean en = getConfig().getBoolean("punishment.enabled", false);
                getConfig().set("punishment.enabled", !en);
                saveConfig();
                openPunishmentMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Auto-Punishment " + (!en ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (mat == Material.NAME_TAG) {
                // Left raises the global VL trigger by 1 and right lowers it, never below 1. The
                // default is 5.
                int vl = getConfig().getInt("punishment.vl_trigger", 5);
                if (event.isLeftClick()) vl++;
                else if (event.isRightClick()) vl = Math.max(1, vl - 1);
                getConfig().set("punishment.vl_trigger", vl);
                saveConfig();
                openPunishmentMenu(p);
            } else if (event.getSlot() == 22) {
                if (event.isLeftClick()) punishmentResetTime += 30;
                else if (event.isRightClick()) punishmentResetTime = Math.max(30, punishmentResetTime - 30);
                getConfig().set("punishment.reset_time", punishmentResetTime);
                saveConfig();
                openPunishmentMenu(p);
            }

        } else if (titleUpper.contains("ALERT SOUND")) {
            if (clicked.getType() == Material.ARROW) { openStaffMenu(p); return; }
            PlayerData d = getProfile(p);
            if (event.getSlot() == 10) { // Toggle On/Off
                d.setAlertSoundEnabled(!d.isAlertSoundEnabled());
                openAlertSoundMenu(p);
            } else if (event.getSlot() == 12) { d.setAlertSound("BLOCK_NOTE_BLOCK_PLING"); openAlertSoundMenu(p); }
            else if (event.getSlot() == 13) { d.setAlertSound("BLOCK_BELL_USE"); openAlertSoundMenu(p); }
            else if (event.getSlot() == 14) { d.setAlertSound("BLOCK_ANVIL_LAND"); openAlertSoundMenu(p); }
            else if (event.getSlot() == 15) { d.setAlertSound("ENTITY_EXPERIENCE_ORB_PICKUP"); openAlertSoundMenu(p); }
            else if (event.getSlot() == 16) { d.setAlertSound("ENTITY_WITHER_SPAWN"); openAlertSoundMenu(p); }

        } else if (titleUpper.contains("COMMAND LOGS")) {
            if (clicked.getType() == Material.BARRIER || event.getSlot() == 49) { openStaffMenu(p); return; }
            if (clicked.getType() == Material.PAPER && event.getSlot() == 48 && event.getInventory().getItem(48) != null && event.getInventory().getItem(48).getItemMeta().getDisplayName().contains("Previous")) {
                // The current page is the number after the last "Pg " in the title, since ".*" is
                // greedy. For example, "... Pg 3" gives 3, and the Previous button opens page 2.
                // Integer.parseInt throws if the title does not end with a plain number. The
                // buttons act only when their item name contains "Previous" or "Next".
                int currentPage = Integer.parseInt(title.replaceAll(".*Pg ", ""));
                openCommandLogs(p, currentPage - 1);
            } else if (clicked.getType() == Material.PAPER && event.getSlot() == 50 && event.getInventory().getItem(50) != null && event.getInventory().getItem(50).getItemMeta().getDisplayName().contains("Next")) {
                int currentPage = Integer.parseInt(title.replaceAll(".*Pg ", ""));
                openCommandLogs(p, currentPage + 1);
            }

        } else if (titleUpper.contains("CHECKS")) {
            // Navigation slots are handled before the icon mapping, so these slots never toggle a
            // check.
            if (titleUpper.contains("COMBAT") && event.getSlot() == 49 && !titleUpper.contains("ADVANCED")) { openCombatAdvancedMenu(p); return; }
            if (titleUpper.contains("COMBAT") && event.getSlot() == 48 && !titleUpper.contains("ADVANCED")) { openSettingsMenu(p); return; }
            if (titleUpper.contains("MOVEMENT") && !titleUpper.contains("ADVANCED")) {
                if (event.getSlot() == 48) { openMovementAdvancedMenu(p); return; }
                // On the second movement page slot 49 goes back to the first page; on the first
                // page it goes forward to the second.
                if (event.getSlot() == 49) { if (titleUpper.contains("2/2")) openMovementMenu(p); else openMovementChecksMenu(p); return; }
                if (event.getSlot() == 50) { openSettingsMenu(p); return; }
            }
            if (titleUpper.contains("BLOCK") && event.getSlot() == 31) { openSettingsMenu(p); return; }

            // This category only picks the clock check's name. isBlock picks the menu to reopen,
            // while the config path uses the category derived from the check name further down.
            boolean isBlock = titleUpper.contains("BLOCK");
            String categoryType = isBlock ? "block" : titleUpper.contains("COMBAT") ? "combat" : "movement";
            String checkName = "";
            Material mat = clicked.getType();
            boolean is2 = titleUpper.contains("2/2");
            int s = event.getSlot();

            // Each check button is identified by its icon (and slot where icons repeat)
            if (mat == Material.DIAMOND_SWORD) checkName = "killaura";
            else if (mat == Material.STICK) checkName = isBlock ? "blockreach" : "reach";
            else if (mat == Material.IRON_SWORD) checkName = "criticals";
            else if (mat == Material.BOW) checkName = "fastbow";
            else if (mat == Material.GOLD_NUGGET) checkName = "autoclick";
            else if (mat == Material.BLAZE_ROD) checkName = "multiaura";
            else if (mat == Material.COMPASS) {
                // Icons used more than once, such as compass, feather, slime ball and barrier, are
                // told apart by slot and page. A slot not listed leaves the name empty.
                if (is2) {
                    if (s == 15) checkName = "invalidpitch";
                    else if (s == 16) checkName = "invalidyaw";
                    else if (s == 23) checkName = "pathing";
                } else checkName = "aimassist";
            }
            else if (mat == Material.SLIME_BALL) {
                if (s == 19) checkName = "velocity"; else if (s == 22) checkName = "highjump";
            }
            else if (mat == Material.ITEM_FRAME) checkName = "hitbox";
            else if (mat == Material.IRON_CHESTPLATE) checkName = "autoarmor";
            else if (mat == Material.TOTEM_OF_UNDYING) checkName = "autototem";
            else if (mat == Material.END_CRYSTAL) checkName = "crystalaura";
            else if (mat == Material.CHEST) checkName = "inventorycombat";
            else if (mat == Material.GRASS_BLOCK) checkName = "fastplace";
            else if (mat == Material.FEATHER) {
                if (s == 10) checkName = "fly"; else if (s == 20) checkName = "airjump";
            }
            else if (mat == Material.SUGAR) checkName = "speed";
            else if (mat == Material.COBWEB) checkName = "spider";
            else if (mat == Material.WATER_BUCKET) checkName = "jesus";
            else if (mat == Material.STONE_SLAB) checkName = "step";
            else if (mat == Material.ENDER_EYE) checkName = "clicktp";
            else if (mat == Material.LADDER) checkName = "fastclimb";
            else if (mat == Material.CLOCK) checkName = categoryType.equals("combat") ? "autoclicker" : "timer";
            else if (mat == Material.RABBIT_FOOT) {
                if (is2 && s == 20) checkName = "autojump"; else checkName = "longjump";
            }
            else if (mat == Material.SOUL_SAND) checkName = "noslow";
            else if (mat == Material.LEATHER_BOOTS) checkName = (is2 && s == 11) ? "invalidsprint" : "sneak";
            else if (mat == Material.END_PORTAL_FRAME) checkName = "antivoid";
            else if (mat == Material.ELYTRA) checkName = "elytra";
            else if (mat == Material.BOOK) checkName = "guimove";
            else if (mat == Material.SCAFFOLDING) checkName = "scaffold";
            else if (mat == Material.OAK_BOAT) checkName = "boatfly";
            else if (mat == Material.SADDLE) checkName = "entityspeed";
            else if (mat == Material.IRON_BOOTS) checkName = "parkour";
            else if (mat == Material.ICE) checkName = "slippy";
            else if (mat == Material.ANVIL) checkName = "anchor";
            else if (mat == Material.GLOWSTONE_DUST) checkName = "safewalk";
            else if (mat == Material.BARRIER) {
                if (is2) {
                    if (s == 14) checkName = "antidisabler";
                    else if (s == 24) checkName = "noclip";
                } else checkName = "blatant";
            }
            else if (mat == Material.IRON_HELMET) checkName = "nofall";
            else if (mat == Material.DIAMOND_PICKAXE) checkName = "fastbreak";
            else if (mat == Material.DIAMOND_ORE) checkName = "xray";
            else if (mat == Material.OBSIDIAN) checkName = "phase";
            else if (mat == Material.LEATHER_CHESTPLATE) checkName = "strafe";
            else if (mat == Material.SANDSTONE) checkName = "towerbuild";
            else if (mat == Material.BEDROCK) checkName = "impossibleplace";
            else if (mat == Material.TNT) checkName = "nuker";
            else if (is2) {
                if (mat == Material.DIRT) checkName = "groundspoof";
                else if (mat == Material.ENDER_PEARL) checkName = "blink";
                else if (mat == Material.PAPER) checkName = "badpackets";
                else if (mat == Material.LEATHER_LEGGINGS) checkName = "autoshift";
                else if (mat == Material.RED_BED) checkName = "bedleave";
                else if (mat == Material.MAP) checkName = "baritonepattern";
            }

            // An icon with no mapping changes nothing and does not redraw the menu.
            if (!checkName.isEmpty()) {
                // The config section comes from the check name, not from the menu it was clicked
                // in. So "fastplace", "nuker" and "autototem" are stored under "combat" wherever
                // their icon sits. Only blockreach, towerbuild and impossibleplace go under
                // "block", and every other name goes under "movement".
                String cType = checkName.equals("fastbreak") || checkName.equals("fastplace") || checkName.equals("crystalaura") || checkName.equals("autoarmor") || checkName.equals("autototem") || checkName.equals("inventorycombat") || checkName.equals("nuker") ||
                               checkName.equals("killaura") || checkName.equals("reach") || checkName.equals("criticals") || checkName.equals("fastbow") || checkName.equals("autoclick") || checkName.equals("multiaura") || checkName.equals("aimassist") || checkName.equals("velocity") || checkName.equals("hitbox") || checkName.equals("autoclicker") ? "combat" :
                               checkName.equals("blockreach") || checkName.equals("towerbuild") || checkName.equals("impossibleplace") ? "block" : "movement";
                
                // Shift clicks are tested before isLeftClick and isRightClick because Bukkit also
                // reports SHIFT_LEFT and SHIFT_RIGHT as left and right clicks. Moving them lower
                // would make a shift-click toggle the check or its threshold instead.
                if (event.getClick() == ClickType.SHIFT_LEFT) {
                    boolean enabled = getConfig().getBoolean("punishment.enabled", false);
                    // Until a per-check value is written, it falls back to the global
                    // punishment.enabled. The first shift-left therefore stores the inverse of the
                    // global setting.
                    boolean currentSetting = getConfig().getBoolean("checks." + cType + "." + checkName + ".punishment_enabled", enabled);
                    getConfig().set("checks." + cType + "." + checkName + ".punishment_enabled", !currentSetting);
                    saveConfig();
                } else if (event.getClick() == ClickType.SHIFT_RIGHT) {
                    String type = getConfig().getString("checks." + cType + "." + checkName + ".punishment_type", getConfig().getString("punishment.type", "KICK"));
                    // Cycles KICK -> BAN -> COMMAND -> KICK. Any other stored value restarts at
                    // KICK.
                    String next = type.equals("KICK") ? "BAN" : type.equals("BAN") ? "COMMAND" : "KICK";
                    getConfig().set("checks." + cType + "." + checkName + ".punishment_type", next);
                    saveConfig();
                } else if (event.getClick() == ClickType.MIDDLE) {
                    // Middle click lowers the per-check VL trigger by 1, never below 1. The
                    // starting value falls back to the global punishment.vl_trigger, then to 5.
                    int vl = getConfig().getInt("checks." + cType + "." + checkName + ".punishment_vl", getConfig().getInt("punishment.vl_trigger", 5));
                    getConfig().set("checks." + cType + "." + checkName + ".punishment_vl", Math.max(1, vl - 1));
                    saveConfig();
                } else if (event.getClick() != ClickType.DROP && event.getClick() != ClickType.CONTROL_DROP) {
                    if (event.isLeftClick()) {
                        setCheckEnabled(cType, checkName, !isCheckEnabled(cType, checkName));
                    } else if (event.isRightClick()) {
                        String now = getCheckThreshold(cType, checkName);
                        // Threshold cycles NORMAL -> AGGRESSIVE -> RELIABLE -> NORMAL. Any other
                        // value restarts at NORMAL.
                        setCheckThreshold(cType, checkName, now.equals("NORMAL") ? "AGGRESSIVE" : now.equals("AGGRESSIVE") ? "RELIABLE" : "NORMAL");
                    }
                } else {
                    // DROP Key to increase VL trigger
                    int vl = getConfig().getInt("checks." + cType + "." + checkName + ".punishment_vl", getConfig().getInt("punishment.vl_trigger", 5));
                    // Drop and control-drop raise the trigger by 1 with no upper limit.
                    getConfig().set("checks." + cType + "." + checkName + ".punishment_vl", vl + 1);
                    saveConfig();
                }
                // Redraws the page the click came from so the new state shows.
                if (isBlock) openBlockMenu(p);
                else if (cType.equals("combat")) openCombatChecksMenu(p);
                else if (titleUpper.contains("2/2")) openMovementChecksMenu(p);
                else openMovementMenu(p);
            }

        } else if (titleUpper.contains("BAN HAMMER SETTINGS")) {
            event.setCancelled(true);
            PlayerData d = getProfile(p);
            // The target comes from the viewer's own profile. When there is none, no spectate
            // items are given, but the menu is still reopened with a null target.
            Player t = d != null ? d.getTarget() : null;

            if (event.getSlot() == 10) { // Custom reason chat prompt
                p.closeInventory();
                // The viewer's UUID marks them as expecting a ban reason in chat, and the menu
                // closes so they can type.
                awaitingBanReason.add(p.getUniqueId());
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a7aEnter the ban reason in chat (or type 'cancel'):");
            } else if (event.getSlot() == 16) { // X-ray Hack
                banReasons.put(p.getUniqueId(), "X-ray hack");
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a7aBan reason set to: \u00a7eX-ray hack");
                if (t != null) giveSpectateItems(p, t);
                openBanSettings(p, t);
            } else if (event.getSlot() == 12) { // Duration
                // Defaults to 7 * 24 = 168. Plain left and right clicks step by 24, shift clicks
                // by 1, and the value never drops below 1. For example, 168 right-clicked gives
                // 144, and 10 right-clicked gives 1. The value is kept per viewer, not per target.
                int current = banDurations.getOrDefault(p.getUniqueId(), 7 * 24);
                if (event.getClick() == ClickType.LEFT) current += 24;
                else if (event.getClick() == ClickType.RIGHT) current = Math.max(1, current - 24);
                else if (event.getClick() == ClickType.SHIFT_LEFT) current += 1;
                else if (event.getClick() == ClickType.SHIFT_RIGHT) current = Math.max(1, current - 1);
                banDurations.put(p.getUniqueId(), current);
                openBanSettings(p, t);
                if (t != null) giveSpectateItems(p, t);
            } else if (event.getSlot() == 22 || clicked.getType() == Material.ARROW) {
                p.closeInventory();
            }
        }
    }


    /**
     * Copy of a player's inventory and state shown in the offline inspect menus. The click handler
     * reads these from playerSnapshots by lower-cased name.
     */
    public static class PlayerSnapshot {
        public ItemStack[] contents;
        public ItemStack[] armor;
        public ItemStack[] extraContents;
        public Collection<PotionEffect> potionEffects;
        public long savedAt;

        // Live state at disconnect
        public double health;
        public int foodLevel;
        public org.bukkit.GameMode gameMode;
        public org.bukkit.World world;
    }

}
