package com.alpha.alphaac;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import unnamed.MovementListener;
import unnamed.PlayerData;

/**
 * Listener and plugin-message receiver as well as the plugin itself; player profiles are keyed by
 * UUID.
 */
public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    private final Map<UUID, PlayerData> profiles = new ConcurrentHashMap<>();
    private int activePresetMode = 1;

    public static final String VERSION = "0.40.10";
    public static final String BUILD_DATE = "2026-04-29";

    // GUI Titles
    public static final String ANTI_LAG_TITLE      = "§b§lAlphaAC §8- §fAnti-Lag Manager";
    public static final String BAN_HAMMER_TITLE     = "§c§lAlphaAC §8- §fBan Hammer Settings";
    public static final String COMBAT_CHECKS_TITLE  = "§b§lAlphaAC §8- §fCombat Checks";
    public static final String COMBAT_ADVANCED_TITLE= "§b§lAlphaAC §8- §fCombat Advanced";
    public static final String MOVEMENT_CHECKS_TITLE= "§b§lAlphaAC §8- §fMovement Checks";
    public static final String BLOCK_CHECKS_TITLE   = "§b§lAlphaAC §8- §fBlock Checks";

    private File configFile;
    private FileConfiguration config;
    private MovementListener combatProcessor;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * In seconds; the server menu shows it with an "s" suffix and offers 30-second steps.
     */
    private int punishmentResetTime = 180;

    // ── Data classes ──────────────────────────────────────────────────────
    public static class PlayerSnapshot {
        public double health; public int foodLevel; public ItemStack[] contents; public ItemStack[] armor;
        public ItemStack[] extraContents; public Collection<PotionEffect> potionEffects; public long savedAt;
        public GameMode gameMode; public World world;
    }

    /**
     * Sends a clickable alert framed by two divider lines, and plays a sound when the staff
     * member's settings allow it.
     */
    private void sendSpectateMessage(Player staff, String messageTemplate, PlayerData targetData, boolean canPlaySound) {
        Player targetPlayer = targetData.cr();
        // No message at all if the target player cannot be resolved.
        if (targetPlayer == null) return;
        TextComponent component = new TextComponent("");
        for (BaseComponent part : TextComponent.fromLegacyText(messageTemplate))
            component.addExtra(part);
        component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/alphaac spectate " + targetPlayer.getName()));
        String hoverInfo = "§eClick to spectate §f" + targetPlayer.getName() + " §8(§b" + targetData.eM() + "§8)";
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(hoverInfo)}));
        String divider = "§8§m------------------------------------------------";
        staff.sendMessage(divider);
        staff.spigot().sendMessage(component);
        staff.sendMessage(divider);
        PlayerData staffData = getProfile(staff);
        if (staffData != null && staffData.eB() && canPlaySound) {
            try {
                String soundKey = staffData.eC();
                Sound rawSound = null;
                // Enum constant names are upper case, so the stored key is upper-cased first. An
                // unknown name falls back to the experience orb sound.
                try { rawSound = Sound.valueOf(soundKey.toUpperCase()); }
                catch (Exception e) {
                    for (String fb : new String[]{"ENTITY_EXPERIENCE_ORB_PICKUP"})
                        try { rawSound = Sound.valueOf(fb); break; } catch (Exception ignored) {}
                }
                if (rawSound != null) staff.playSound(staff.getLocation(), rawSound, 1f, 1f);
            } catch (Exception ignored) {}
        }
    }

    private void punish(Player p, String checkName, String category, String type, PlayerData buffer) {
        // Bypass holders leave before anything is recorded, logged or scheduled.
        if (p.hasPermission("alphaac.bypass")) return;
        String mainType = getConfig().getString("punishment.type", "KICK");
        // A per-check punishment type overrides the global one, which defaults to KICK.
        String overrideType = getConfig().getString("checks." + category + "." + type + ".punishment_type", mainType);
        final String finalType = overrideType.toUpperCase();
        buffer.ec(); int tries = buffer.eb();
        String banReason = getGradientPrefix() + " §8» §fSuspicious activity: §c" + checkName;
        String kickMsg = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.kick", "&8----------------------------------------------\n\n&cYou got kicked from the anticheat\n\n&7Reason: &c%check%").replace("%check%", checkName));
        String uid = p.getUniqueId().toString(); long now = System.currentTimeMillis();
        StringBuilder topViolations = new StringBuilder();
        // Keeps the three highest violation counts, largest first, as "Name(count) " pairs.
        buffer.co().entrySet().stream().sorted((e1, e2) -> e2.getValue().intValue() - e1.getValue().intValue()).limit(3).forEach(e -> topViolations.append(e.getKey()).append("(").append(e.getValue()).append(") "));
        // The record is keyed by UUID, so a later punishment of the same player overwrites these
        // fields.
        config.set("bans." + uid + ".name", p.getName());
        config.set("bans." + uid + ".time", now);
        config.set("bans." + uid + ".date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(now)));
        config.set("bans." + uid + ".hour_minute", new SimpleDateFormat("HH:mm").format(new Date(now)));
        config.set("bans." + uid + ".banned_by", "ALPHAAC (Auto)");
        // A ban lasts two hours per attempt, e.g. attempt 3 is stored as "6h".
        config.set("bans." + uid + ".duration", finalType.equals("BAN") ? (tries * 2) + "h" : (finalType.equals("KICK") ? "KICK" : "CMD"));
        config.set("bans." + uid + ".checks", topViolations.toString().trim());
        config.set("bans." + uid + ".punishments", tries);
        config.set("bans." + uid + ".type", finalType);
        // The record is saved and logged before the scheduled kick or ban runs.
        saveBanFile();
        writeBanLog(dateFormat.format(new Date()) + " | PUNISHED | " + p.getName() + " | Reason=" + checkName + " | Attempt=" + tries + " | TopChecks=" + topViolations.toString().trim());
        // Effects, the kick, the ban and the console command run through the scheduler on the main
        // server thread.
        Bukkit.getScheduler().runTask(this, () -> {
            Location loc = p.getLocation();
            for (int i = 0; i < 3; i++) loc.getWorld().strikeLightningEffect(loc);
            try { loc.getWorld().playSound(loc, Sound.valueOf("UI_TOAST_CHALLENGE_COMPLETE"), 1.5f, 0.8f); loc.getWorld().playSound(loc, Sound.valueOf("ENTITY_LIGHTNING_BOLT_THUNDER"), 1.2f, 0.6f); } catch (Exception ignored) {}
            // Runs every 5 ticks starting at once: five particle bursts at ticks 0 to 20, then it
            // cancels itself on the sixth run.
            new BukkitRunnable() { int ticks = 0; @Override public void run() { if (ticks >= 5) { cancel(); return; } loc.getWorld().spawnParticle(org.bukkit.Particle.EXPLOSION_EMITTER, loc, 1); ticks++; } }.runTaskTimer(this, 0, 5);
            if (finalType.equals("KICK")) p.kickPlayer(kickMsg);
            else if (finalType.equals("BAN")) issueBan(p.getName(), tries * 2, banReason, false);
            else if (finalType.equals("COMMAND")) {
                String rawCmd = getConfig().getString("punishment.command", "kick %player%").replace("%player%", p.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), rawCmd);
            }
            buffer.cI(); getLogger().info("Punished " + p.getName() + " for " + checkName + " (Attempt #" + tries + ")");
        });
    }

    /**
     * The amount is in days; it is passed on as hours, e.g. 3 days gives 72.
     */
    private void banOffline(String targetName, String checkType, int amount) {
        Bukkit.getScheduler().runTask(this, () -> {
            String banReason = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.ban_reason", "&1&lA&9&ll&b&lp&3&lh&b&la&9&lA&1&lC &8» Suspicious activity: %check%").replace("%check%", checkType));
            Player target = Bukkit.getPlayer(targetName);
            // An online target is kicked first, with the ban reason inside the kick message.
            if (target != null && target.isOnline()) target.kickPlayer(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.offline_ban_kick", "&cYou are banned from this server!\n\nReason: %reason%").replace("%reason%", banReason).replace("%check%", checkType)));
            issueBan(targetName, 24 * amount, banReason, true); getLogger().info("Offline-Banned " + targetName + " for " + amount + " days.");
        });
    }

    private void startFollowTask(Player player, PlayerData targetBuffer) {
        // The holder lets the repeating lambda cancel its own task. Bukkit runs even a zero-delay
        // timer on a later tick, so the slot is filled before the first run.
        BukkitTask[] followTaskHolder = new BukkitTask[1];
        // Single-element array so the lambda can update the time.
        long[] lastRotationTime = new long[]{System.currentTimeMillis()};
        // Repeats every 2 ticks until the player leaves or the value drops below 3.
        followTaskHolder[0] = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!player.isOnline() || targetBuffer.eI() < 3) { targetBuffer.q(false); followTaskHolder[0].cancel(); return; }
            if (targetBuffer.eI() >= 3) lastRotationTime[0] = System.currentTimeMillis();
            if (System.currentTimeMillis() - lastRotationTime[0] > 2000) { targetBuffer.h((Location) null); targetBuffer.eu(); return; }
            Location pLoc = player.getLocation(); Location target = findSafeLocation(player, targetBuffer, pLoc);
            Location ground = combatProcessor.h(target); if (ground != null) target = ground;
            // Moves under half a block are skipped to avoid constant tiny teleports.
            if (pLoc.distance(target) < 0.5) return;
            // Keeps the player's own view direction through the teleport.
            target.setYaw(pLoc.getYaw()); target.setPitch(pLoc.getPitch());
            targetBuffer.cs(); 
            player.teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
            targetBuffer.eK();
        }, 0L, 2L);
    }

    /**
     * The target is adjusted through findSafeLocation. If that lands inside a solid block, the
     * ground location found for the original target is used instead.
     */
    public void teleportSafely(Player p, PlayerData e, Location target) {
        Location safeLoc = findSafeLocation(p, e, target);
        safeLoc.setYaw(p.getLocation().getYaw());
        safeLoc.setPitch(p.getLocation().getPitch());
        BoundingBox.of(safeLoc.toVector(), 0.3, 0.9, 0.3);
        if (safeLoc.getBlock().getType().isSolid()) {
            Location ground = combatProcessor.h(target);
            if (ground != null) {
                safeLoc = ground;
                safeLoc.setYaw(p.getLocation().getYaw());
                safeLoc.setPitch(p.getLocation().getPitch());
            }
        }
        final Location finalTarget = safeLoc;
        e.cs();
        // Teleport happens on the next tick and is skipped if the player has left by then.
        Bukkit.getScheduler().runTask(this, () -> {
            if (p.isOnline()) {
                p.teleport(finalTarget, PlayerTeleportEvent.TeleportCause.PLUGIN);
                // 0.08 is one tick of vanilla gravity, so the player leaves the teleport already
                // moving down.
                p.setVelocity(new Vector(0, -0.08, 0));
            }
        });
    }

    /**
     * Tries stored entries 2 and 3 that pass the check, then the setback, then the ground below
     * pLoc, then pLoc itself. Never returns null.
     */
    public Location findSafeLocation(Player p, PlayerData e, Location pLoc) {
        for(int i = 2; i <= 3; i++) {
            Location loc = e.B(i);
            if (loc != null && combatProcessor.i(loc)) return loc;
        }
        Location setback = e.es();
        // Cloned so callers that set yaw and pitch do not alter the stored setback.
        if (setback != null) return setback.clone();
        Location ground = combatProcessor.h(pLoc); if (ground != null) return ground;
        // Cloned so callers that set yaw and pitch do not alter the caller's location.
        return pLoc.clone();
    }

    /**
     * A check with no entry counts as enabled.
     */
    public boolean isCheckEnabled(String category, String check) { return getConfig().getBoolean("checks." + category + "." + check + ".enabled", true); }
    /**
     * Every setter here writes the config file straight away.
     */
    public void setCheckEnabled(String category, String check, boolean enabled) { getConfig().set("checks." + category + "." + check + ".enabled", enabled); saveConfig(); }
    public String getCheckThreshold(String category, String check) { return getConfig().getString("checks." + category + "." + check + ".threshold", "NORMAL").toUpperCase(); }
    public void setCheckThreshold(String category, String check, String val) { getConfig().set("checks." + category + "." + check + ".threshold", val.toUpperCase()); saveConfig(); }
    /**
     * AGGRESSIVE gives 0.6 and RELIABLE gives 1.6. NORMAL, and any other stored text, gives 1.0.
     */
    public double getThresholdMultiplier(String category, String check) { String t = getCheckThreshold(category, check); switch(t) { case "AGGRESSIVE": return 0.6; case "RELIABLE": return 1.6; default: return 1.0; } }

    public void openMainMenu(Player p) {
        // Non-admins get no menu and no message.
        if (!isAdmin(p)) return;
        Inventory inv = Bukkit.createInventory(null, 45, "§b§lAlphaAC §8- §fMain Panel");
        for(int i=0; i<45; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        // Cyan border over the grey fill; slots 4 and 40 are left out because they hold the title
        // and status items.
        int[] cyanIndices = {0,1,2,3, 5,6,7,8, 9,17, 18,26, 27,35, 36,37,38,39, 41,42,43,44};
        for(int idx : cyanIndices) inv.setItem(idx, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, " ", ""));
        // Center item
        inv.setItem(4, createItem(Material.NETHER_STAR, 0, "§f§lAlphaAC v" + VERSION));
        // ── 3 main branches ───────────────────────────────────────────────
        inv.setItem(20, createItem(Material.NETHERITE_SWORD, 0, "§b§lAntiCheat Manager",
            "§7Configure combat, movement", "§7and architectural checks.", "", "§eClick to manage"));
        inv.setItem(22, createItem(Material.SHIELD, 0, "§a§lStaff Manager",
            "§7Monitor players, alerts,", "§7audit logs and punishments.", "", "§eClick to manage"));
        inv.setItem(24, createItem(Material.BEACON, 0, "§e§lServer Manager",
            "§7Performance, Anti-Lag,", "§7presets and global config.", "", "§eClick to manage"));
        // Quick status
        boolean hasSuspicious = false;
        // One profile above 15 on either value is enough; the loop stops at the first match.
        for(PlayerData d : profiles.values()) if(d.cZ() > 15 || d.cN() > 15.0) { hasSuspicious = true; break; }
        String statusLine = hasSuspicious ? "§c§lSuspicious player detected!" : "§a§lAll clear since last reset";
        inv.setItem(40, createItem(Material.NAME_TAG, 0, "§f§lSystem Info", "§7" + statusLine, "§7Mode: §b" + getModeLabel(activePresetMode)));
        p.openInventory(inv);
    }

    private void openSettingsMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lAlphaAC §8- §fAntiCheat Settings");
        for (int i=0; i<27; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(11, createItem(Material.DIAMOND_SWORD, 0, "§c§lCombat Checks", "§7Killaura, AntiClicker, Reach...", "", "§eClick to open"));
        inv.setItem(13, createItem(Material.DIAMOND_BOOTS, 0, "§b§lMovement Checks", "§7Fly, Speed, Teleport...", "", "§eClick to open"));
        inv.setItem(15, createItem(Material.BRICKS, 0, "§e§lBlock Checks", "§7FastBreak, Scaffold, Nuker...", "", "§eClick to open"));
        inv.setItem(22, createItem(Material.BARRIER, 0, "§7Back", ""));
        p.openInventory(inv);
    }

    private void openStaffMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 45, "§a§lAlphaAC §8- §fStaff & Moderation");
        for (int i=0; i<45; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(11, createItem(Material.PLAYER_HEAD, 0, "§fOnline Players", "§7Monitor active players", "", "§eClick to view"));
        inv.setItem(13, createItem(Material.BOOK, 0, "§b§lWarn Logs", "§7Violation history", "", "§eClick to view"));
        inv.setItem(15, createItem(Material.REDSTONE_BLOCK, 0, "§c§lPunished Players", "§7Banned/Kicked history", "", "§eClick to view"));
        inv.setItem(21, createItem(Material.NOTE_BLOCK, 0, "§6§lAlert Preferences", "§7Configure notifications", "", "§eClick to open"));
        inv.setItem(23, createItem(Material.WRITABLE_BOOK, 0, "§6§lCommand Logs", "§7Track player/console commands", "", "§eClick to view"));
        inv.setItem(40, createItem(Material.ARROW, 0, "§7Back", ""));
        p.openInventory(inv);
    }

    private void openServerMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 45, "§e§lAlphaAC §8- §fServer & Optimization");
        for (int i=0; i<45; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(11, createItem(Material.REPEATER, 0, "§b§lAnti-Lag Manager", "§7Optimization & lag reduction", "", "§eClick to manage"));
        inv.setItem(13, createItem(Material.COMPARATOR, 0, "§f§lSystem Stats", "§7Engine performance & health", "", "§eClick to view"));
        inv.setItem(15, createItem(Material.NETHER_STAR, 0, "§d§lPreset Selection", "§7Global alert/kick modes", "", "§eClick to change"));
        inv.setItem(20, createItem(Material.FEATHER, 0, "§fRollback System", isCancelViolations() ? "§7Status: §aACTIVE" : "§7Status: §cDISABLED", "", "§eClick to toggle"));
        // Defaults to 1 when unset, meaning an alert on every violation.
        int freq = getConfig().getInt("alerts_frequency", 1);
        inv.setItem(22, createItem(Material.PAPER, 0, "§f§lAlert Frequency", "§7Current: §e§l" + freq, "§7Alert every N violations", "§bLeft-Click: §a+1", "§bRight-Click: §c-1"));
        inv.setItem(24, createItem(Material.CLOCK, 0, "§fViolation Reset", "§7Current: §e" + punishmentResetTime + "s", "", "§bL: +30s §8| §bR: -30s"));
        inv.setItem(40, createItem(Material.BARRIER, 0, "§c§lReset Global Data", "§7Reset all violation buffers", "", "§cHold Shift + Click to reset"));
        inv.setItem(36, createItem(Material.BARRIER, 0, "§7Back", ""));
        p.openInventory(inv);
    }


}
