package com.alpha.alphaac;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;

import unnamed.PlayerData;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    // ==============================================================================================
    // CORE & DATA MANAGEMENT
    // ==============================================================================================

    public static final String VERSION = "0.40.10";
    public static final String BUILD_DATE = "2026-04-29";

    public static final String ANTI_LAG_TITLE = "§b§lAlphaAC §8- §fAnti-Lag Manager";
    public static final String IGNORE_ALERTS_TITLE = "§d§lIGNORE ALERTS";
    public static final String PRESET_TITLE = "§b§lAlphaAC §8- §fPreset Selection";
    public static final String AUDIT_LOGS_TITLE = "§b§lAlphaAC §8- §fAudit Logs";
    public static final String PLAYER_INSPECT_TITLE = "§b§lAlphaAC §8- §fPlayer Inspect";
    public static final String PUNISHMENT_TITLE = "§b§lAlphaAC §8- §fPunishment";
    public static final String ALERT_SOUND_TITLE = "§b§lAlphaAC §8- §fAlert Sound";
    public static final String COMBAT_ADVANCED_TITLE = "§b§lAlphaAC §8- §fCombat Advanced";
    public static final String BLOCK_CHECKS_TITLE = "§b§lAlphaAC §8- §fBlock Checks";
    public static final String PUNISHED_PLAYERS_TITLE = "§b§lAlphaAC §8- §fPunished Players";

    private File configFile;
    private FileConfiguration config;

    private final List<String> pendingAlerts = new ArrayList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private final java.util.Map<java.util.UUID, Long> lastActionTimes = new java.util.concurrent.ConcurrentHashMap<>();
    private boolean advancedBanPresent = false;

    private static final Set<String> hiddenCommands = new HashSet<>(Arrays.asList(
            "plugins", "pl", "bukkit:plugins", "bukkit:pl",
            "about", "bukkit:about",
            "version", "ver", "bukkit:version", "bukkit:ver",
            "?", "bukkit:?",
            "server", "cplugins", ".server",
            "help", "bukkit:help"
    ));

    private final java.util.Map<UUID, ItemStack[]> savedArmor = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<UUID, ItemStack> savedHeldItems = new java.util.concurrent.ConcurrentHashMap<>();

    // ==============================================================================================
    // SUPPORT DATA CLASSES
    // ==============================================================================================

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

    // ==============================================================================================
    // BAN SYSTEM
    // ==============================================================================================

    private final java.util.Map<UUID, String> banReasons = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<UUID, Integer> banDurations = new java.util.concurrent.ConcurrentHashMap<>();
    private final Set<UUID> awaitingBanReason = new HashSet<>();
    private final Set<UUID> banFrozen = Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    public boolean alertsEnabled = true;

    private void banPlayer(Player banner, Player target) {
        String check = banner != null ? banReasons.getOrDefault(banner.getUniqueId(), "Cheats") : "Cheats";
        int duration = banner != null ? banDurations.getOrDefault(banner.getUniqueId(), 7) : 7;

        String banReason = getGradientPrefix() + " §8» §7Suspicious activity: §c" + check;
        String kickReason = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.kick", "&cYou got kicked from the anticheat\n\nReason: %check%").replace("%check%", check));
        Calendar c = Calendar.getInstance();
        int hours = banner != null ? banDurations.getOrDefault(banner.getUniqueId(), 168) : 168;
        c.add(Calendar.HOUR_OF_DAY, hours);
        Bukkit.getBanList(BanList.Type.NAME).addBan(target.getName(), "§c" + check, c.getTime(), "AlphaAC");
        Location loc = target.getLocation();
        target.kickPlayer(kickReason);
        for (Player spec : Bukkit.getOnlinePlayers()) {
            PlayerData d = getProfile(spec);
            if (d != null) {
                Player spectated = d.getSpectateTarget();
                if (spectated != null && spectated.getUniqueId().equals(target.getUniqueId())) {
                    spec.setGameMode(d.getPreviousGameMode() != null ? d.getPreviousGameMode() : GameMode.SURVIVAL);
                    Location returnLoc = d.getReturnLocation();
                    if (returnLoc != null) { spec.teleport(returnLoc); }
                    removeSpectateItems(spec); restoreInventory(spec); d.setSpectateTarget(null); d.setReturnLocation(null); showToAll(spec);
                    spec.sendMessage(getGradientPrefix() + " §8» §cTarget was banned. Exiting spectate mode.");
                }
            }
        }

        issueBan(target.getName(), hours, check, false);

        for (int i = 0; i < 3; i++) {
            loc.getWorld().strikeLightningEffect(loc);
        }
        loc.getWorld().playSound(loc, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.5f, 0.8f);
        loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.2f, 0.6f);

        new BukkitRunnable() {
            int ticks = 0;
            public void run() {
                if (ticks >= 8) { cancel(); return; }
                loc.getWorld().strikeLightningEffect(loc);
                loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 1.0f);
                ticks++;
            }
        }.runTaskTimer(this, 0L, 5L);

        // Top three flagged checks of the banned player, for the ban log
        PlayerData tDataLog = getProfile(target);
        String checkSummary = "None";
        if (tDataLog != null) {
            Map<String, Integer> counts = tDataLog.getCheckCounts();
            if (!counts.isEmpty()) {
                List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
                list.sort((a, b) -> b.getValue().compareTo(a.getValue()));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < Math.min(3, list.size()); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(list.get(i).getKey()).append(" (").append(list.get(i).getValue()).append(")");
                }
                checkSummary = sb.toString();
            }
        }
        long banTime = System.currentTimeMillis();
        config.set("bans." + target.getUniqueId().toString() + ".name", target.getName());
        config.set("bans." + target.getUniqueId().toString() + ".time", banTime);
        config.set("bans." + target.getUniqueId().toString() + ".date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(banTime)));
        config.set("bans." + target.getUniqueId().toString() + ".hour_minute", new SimpleDateFormat("HH:mm").format(new Date(banTime)));
        config.set("bans." + target.getUniqueId().toString() + ".banned_by", banner != null ? banner.getName() : "CONSOLE");
        config.set("bans." + target.getUniqueId().toString() + ".duration", hours + "h");
        config.set("bans." + target.getUniqueId().toString() + ".checks", checkSummary);
        config.set("bans." + target.getUniqueId().toString() + ".type", "BAN");
        saveBanFile();

        int days = hours / 24; int remainingHours = hours % 24;
        String durationFormatted = days + "d " + remainingHours + "h";
        String separator = "§8§m--------------------------------------------";
        String bcIP = "\n" + separator + "\n" + getGradientPrefix() + " §8» §c§l!! ANTI-CHEAT BAN !!\n" + getGradientPrefix() + " §8» §7Player: §e§l" + target.getName() + "\n" + getGradientPrefix() + " §8» §7Duration: §c§l" + durationFormatted + "\n" + getGradientPrefix() + " §8» §7Reason: §f" + check + "\n" + separator + "\n";
        for (Player sBC : Bukkit.getOnlinePlayers()) {
            sBC.sendMessage(bcIP);
            sBC.playSound(sBC.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5F, 0.8F);
        }

        // Admins still spectating the banned player are returned on the next tick
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (isAdmin(admin)) {
                PlayerData adminData = getProfile(admin);
                if (adminData != null && target.getUniqueId().equals(adminData.getSpectateTarget() != null ? adminData.getSpectateTarget().getUniqueId() : null)) {
                    Bukkit.getScheduler().runTask(this, () -> {
                        admin.setGameMode(adminData.getPreviousGameMode() != null ? adminData.getPreviousGameMode() : GameMode.SURVIVAL);
                        Location returnLoc = adminData.getReturnLocation();
                        if (returnLoc != null) { admin.teleport(returnLoc); }
                        removeSpectateItems(admin); restoreInventory(admin); adminData.setSpectateTarget(null); adminData.setReturnLocation(null); showToAll(admin);
                        admin.sendMessage(getGradientPrefix() + " §8» §aExited spectate mode: target has been banned.");
                    });
                }
            }
        }
        banFrozen.remove(target.getUniqueId());
    }

    @EventHandler public void onBanFrozenMove(PlayerMoveEvent e) {
        Player p = e.getPlayer(); UUID uuid = p.getUniqueId();
        if (banFrozen.contains(uuid) || frozenPlayers.contains(uuid)) {
            Location f = e.getFrom(); Location t = e.getTo();
            if (t != null && (f.getX() != t.getX() || f.getZ() != t.getZ() || f.getY() != t.getY())) {
                Location teleport = f.clone();
                teleport.setPitch(t.getPitch());
                teleport.setYaw(t.getYaw());
                e.setTo(teleport);
            }
        }
    }

    private final Set<UUID> frozenPlayers = Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    @EventHandler public void onStaffFrozenCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (frozenPlayers.contains(p.getUniqueId())) { e.setCancelled(true); p.sendMessage(getGradientPrefix() + " §8» §cYou are frozen by staff!"); }
    }

    @EventHandler public void onSpectateAliasCommands(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer(); String msg = e.getMessage().toLowerCase();
        if (msg.startsWith("/startspectating ") || msg.equals("/startspectating")) {
            if (!isAdmin(p)) return;
            e.setCancelled(true);
            String[] args = msg.split(" ", 2);
            if (args.length == 2) p.performCommand("alphaac spectate " + args[1]);
            else p.sendMessage(getGradientPrefix() + " §8» §cUsage: /startspectating <player>");
        } else if ((msg.equals("/stopspectate") || msg.equals("/stopspectating"))) {
            if (!isAdmin(p)) return;
            e.setCancelled(true);
            p.performCommand("alphaac unspectate");
        }
    }

    @EventHandler public void onStaffFrozenQuit(PlayerQuitEvent e) { frozenPlayers.remove(e.getPlayer().getUniqueId()); }
    @EventHandler public void onBanFrozenTeleport(PlayerTeleportEvent e) { if (banFrozen.contains(e.getPlayer().getUniqueId())) e.setCancelled(true); }
    @EventHandler public void onBanFrozenCommand(PlayerCommandPreprocessEvent e) { if (banFrozen.contains(e.getPlayer().getUniqueId())) { e.setCancelled(true); e.getPlayer().sendMessage(getGradientPrefix() + " §8» §cYou cannot run commands while frozen!"); } }
    @EventHandler public void onBanFrozenDamage(EntityDamageEvent e) { if (e.getEntity() instanceof Player && banFrozen.contains(e.getEntity().getUniqueId())) e.setCancelled(true); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerHitTracking(EntityDamageEvent e) { if (e.getEntity() instanceof Player) { PlayerData d = getProfile((Player) e.getEntity()); if (d != null) d.setLastDamageTime(System.currentTimeMillis()); } }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionEffectAdd(EntityPotionEffectEvent e) {
        if (!(e.getEntity() instanceof Player)) return; Player p = (Player) e.getEntity(); if (!alertsEnabled) return;
        EntityPotionEffectEvent.Action action = e.getAction();
        if (action == EntityPotionEffectEvent.Action.ADDED || action == EntityPotionEffectEvent.Action.CHANGED) {
            PotionEffect newEffect = e.getNewEffect(); if (newEffect == null) return;
            EntityPotionEffectEvent.Cause cause = e.getCause(); boolean natural = cause == EntityPotionEffectEvent.Cause.BEACON || cause == EntityPotionEffectEvent.Cause.COMMAND || cause == EntityPotionEffectEvent.Cause.CONDUIT || cause == EntityPotionEffectEvent.Cause.FOOD || cause == EntityPotionEffectEvent.Cause.SPIDER_SPAWN || cause == EntityPotionEffectEvent.Cause.TOTEM || cause == EntityPotionEffectEvent.Cause.WITHER_ROSE || cause == EntityPotionEffectEvent.Cause.AREA_EFFECT_CLOUD || cause == EntityPotionEffectEvent.Cause.ARROW || cause == EntityPotionEffectEvent.Cause.ATTACK || cause == EntityPotionEffectEvent.Cause.PLUGIN || cause == EntityPotionEffectEvent.Cause.UNKNOWN;
            // Causes missing from older server versions are matched by name
            if (!natural) { try { String causeName = cause.name(); if (causeName.equals("TURTLE_HELMET") || causeName.equals("PATROL_CAPTAIN") || causeName.equals("ILLUSION")) natural = true; } catch (Throwable ignored) {} }
            PlayerData pData = getProfile(p); if (pData != null && natural) pData.addTrackedEffect(newEffect.getType(), newEffect.getAmplifier());
        } else if (action == EntityPotionEffectEvent.Action.REMOVED || action == EntityPotionEffectEvent.Action.CLEARED) {
            PlayerData pData = getProfile(p); if (pData != null && e.getOldEffect() != null) pData.removeTrackedEffect(e.getOldEffect().getType());
        }
    }

    @EventHandler public void onChatReason(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        if (awaitingBanReason.contains(p.getUniqueId())) {
            e.setCancelled(true); awaitingBanReason.remove(p.getUniqueId());
            String reason = e.getMessage();
            if (reason.equalsIgnoreCase("cancel")) p.sendMessage(getGradientPrefix() + " §8» §cBan reason cancelled.");
            else { banReasons.put(p.getUniqueId(), reason); p.sendMessage(getGradientPrefix() + " §8» §aBan reason set to: §e" + reason); }
            Bukkit.getScheduler().runTask(this, () -> { PlayerData d = getProfile(p); Player spec = d != null ? d.getSpectateTarget() : null; openBanSettings(p, spec); if (d != null && d.getSpectateTarget() != null) giveSpectateItems(p, d.getSpectateTarget()); });
        }
    }

    @EventHandler public void onBanFrozenDamageByEntity(EntityDamageByEntityEvent e) { if (e.getDamager() instanceof Player && banFrozen.contains(e.getDamager().getUniqueId())) { e.setCancelled(true); } }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onCommandLogPlayer(PlayerCommandPreprocessEvent e) {
        String time = timeFormat.format(Calendar.getInstance().getTime());
        logCommand("§7[" + time + "] §f" + e.getPlayer().getName() + "§8: §e" + e.getMessage());
    }

    private void logCommand(String msg) {
        pendingAlerts.add(msg);
        if (pendingAlerts.size() > 500) pendingAlerts.remove(0);
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try { File f = new File(getDataFolder(), "commands.txt"); if (!f.exists()) f.createNewFile(); String plainText = ChatColor.stripColor(msg) + "\n"; Files.write(f.toPath(), plainText.getBytes(), StandardOpenOption.APPEND); } catch (Exception ignored) {}
        });
    }

    private void deleteOldLogs() {
        try { File folder = getDataFolder(); if (!folder.exists()) return; long sevenDaysMs = 7 * 24 * 60 * 60 * 1000L; long now = System.currentTimeMillis(); File[] files = folder.listFiles(); if (files == null) return; for (File f : files) { if (!f.isFile()) continue; String name = f.getName(); if (!name.endsWith(".txt") && !name.endsWith(".log")) continue; if (now - f.lastModified() > sevenDaysMs) f.delete(); } } catch (Exception ignored) {}
    }

    private void detectAdvancedBan() { if (Bukkit.getPluginManager().getPlugin("AdvancedBan") != null) { advancedBanPresent = true; getLogger().info("[AlphaAC] AdvancedBan detected - Using AdvancedBan commands for bans."); } }

    private void issueBan(String player, int hours, String reason, boolean matched) {
        if (advancedBanPresent) {
            String advBanTime = hours + "h";
            String cmd = "tempban " + player + " " + advBanTime + " " + reason;
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        } else {
            String cmd = matched ? getConfig().getString("messages.offline_ban", "tempban %player% %days%d %reason%").replace("%player%", player).replace("%days%", String.valueOf(hours / 24)).replace("%reason%", reason) : getConfig().getString("messages.ban", "tempban %player% %hours%h %reason%").replace("%player%", player).replace("%hours%", String.valueOf(hours)).replace("%reason%", reason);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onPluginsCommandBlock(PlayerCommandPreprocessEvent e) {
        if (!alertsEnabled) return;
        Player p = e.getPlayer(); if (isStaff(p)) return;
        String msg = e.getMessage().toLowerCase().trim();
        if (msg.startsWith(".server")) {
            e.setCancelled(true); long now = System.currentTimeMillis(); Long last = lastActionTimes.get(p.getUniqueId());
            if (last == null || (now - last) > 10000) { lastActionTimes.put(p.getUniqueId(), now); sendProbeAlert(p, e.getMessage()); }
            p.sendMessage("§cUnknown command. Type \"/help\" for help."); return;
        }
        String cmd; if (msg.startsWith("/")) { cmd = msg.substring(1).split(" ")[0]; } else { cmd = msg.split(" ")[0]; }
        if (hiddenCommands.contains(cmd)) {
            e.setCancelled(true); long now = System.currentTimeMillis(); Long last = lastActionTimes.get(p.getUniqueId());
            if (last == null || (now - last) > 10000) { lastActionTimes.put(p.getUniqueId(), now); sendProbeAlert(p, e.getMessage()); }
            p.sendMessage("§cUnknown command. Type \"/help\" for help.");
        }
    }
}
