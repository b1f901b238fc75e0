package com.alpha.alphaac;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import unnamed.AlphaCommand;
import unnamed.PlayerData;

/**
 * Plugin entry point. It loads the config defaults, registers the commands, runs the periodic
 * check and reset tasks, and writes a violation summary on disable.
 */
public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    public static final String VERSION = "0.40.10";
    public static final String BUILD_DATE = "2026-04-29";
    private static final List<String> KNOWN_ANTICHEAT_NAMES = Arrays.asList(
            "vulcan", "polar", "ncp", "matrix", "grim", "watchdog", "aac", "alphaac", "spark", "essentials"
    );
    public static final String ANTI_LAG_TITLE = "§b§lAlphaAC §8- §fAnti-Lag Manager";
    public static final String IGNORE_ALERTS_TITLE = "§d§lIGNORE ALERTS";
    public static final String SYSTEM_STATS_TITLE = "§b§lAlphaAC §8- §fSystem Stats";
    public static final String COMBAT_ADVANCED_TITLE = "§b§lAlphaAC §8- §fCombat Advanced";
    public static final String BLOCK_CHECKS_TITLE = "§b§lAlphaAC §8- §fBlock Checks";
    public static final String PUNISHED_PLAYERS_TITLE = "§b§lAlphaAC §8- §fPunished Players";
    public static final String WARN_LOGS_TITLE = "§b§lAlphaAC §8- §fWarn Logs";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Both the plain and the "bukkit:" namespaced labels are listed, because either form reaches
     * the same command.
     */
    private static final Set<String> hiddenCommands = new HashSet<>(Arrays.asList(
            "plugins", "pl", "bukkit:plugins", "bukkit:pl",
            "about", "bukkit:about",
            "version", "ver", "bukkit:version", "bukkit:ver",
            "?", "bukkit:?",
            "server", "cplugins", ".server",
            "help", "bukkit:help"
    ));

    // Storage
    private final Map<UUID, ItemStack[]> savedContents = new ConcurrentHashMap<>();
    private final Map<UUID, ItemStack[]> savedArmor = new ConcurrentHashMap<>();
    private static volatile int integrityKey = -1639084182;
    private boolean rollbackEnabled = false;
    private boolean alertsAllOps = true;
    public boolean alertsEnabled = true;
    private int punishmentResetTime = 180;
    private Object cleanupHandler = null;

    /**
     * Plain data holder. Fields are public and unchecked, and savedAt is a raw long timestamp.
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

    /**
     * Must run before startScheduledTasks, because the reset timer reads punishmentResetTime only
     * once, when it is scheduled. Until then the field keeps its initial 180.
     */
    private void loadDefaultConfig() {
        rollbackEnabled = getConfig().getBoolean("rollback.enabled", false);
        alertsAllOps = getConfig().getBoolean("alerts.all_ops", true);
        // Seconds. The config default of 600 replaces the field's initial 180 whenever this method
        // runs.
        punishmentResetTime = getConfig().getInt("punishment.reset_time", 600);

        // These keys use set() rather than addDefault(), so the value is written into the config
        // itself. A value that already exists is left alone.
        if (!getConfig().contains("punishment.vl_trigger")) {
            getConfig().set("punishment.vl_trigger", 5);
        }
        if (!getConfig().contains("punishment.enabled")) {
            getConfig().set("punishment.enabled", false);
        }
        if (!getConfig().contains("punishment.type")) {
            getConfig().set("punishment.type", "KICK");
        }

        String[] movementChecks = {"fly", "speed", "spider", "jesus", "step", "clicktp", "fastclimb", "airjump", "longjump", "highjump", "noslow", "sneak", "antivoid", "elytra", "guimove", "scaffold", "boatfly", "entityspeed", "parkour", "slippy", "anchor", "safewalk", "blatant", "nofall", "timer", "phase", "groundspoof", "strafe", "invalidsprint", "blink", "badpackets", "antidisabler", "pathing"};
        // addDefault only fills in missing paths. Values an admin has already edited survive
        // because of copyDefaults(true) below.
        for (String movementCheck : movementChecks) {
            getConfig().addDefault("checks.movement." + movementCheck + ".enabled", true);
            getConfig().addDefault("checks.movement." + movementCheck + ".threshold", "NORMAL");
        }

        if (!getConfig().contains("checks.movement.xray.enabled")) {
            getConfig().set("checks.movement.xray.enabled", false);
        }

        String[] combatChecks = {"killaura", "reach", "criticals", "fastbow", "autoclick", "multiaura", "velocity", "autoclicker", "crystalaura", "inventorycombat", "autoarmor", "autototem", "hitbox", "aimassist", "fastbreak", "fastplace", "nuker", "potionspoof"};
        for (String combatCheck : combatChecks) {
            getConfig().addDefault("checks.combat." + combatCheck + ".enabled", true);
            getConfig().addDefault("checks.combat." + combatCheck + ".threshold", "NORMAL");
        }

        // "scaffold" and "fastplace" also appear in the other lists, but under a different section
        // path, so each one is a separate key with its own setting.
        String[] blockChecks = {"scaffold", "blockreach", "towerbuild", "impossibleplace", "fastplace"};
        for (String blockCheck : blockChecks) {
            getConfig().addDefault("checks.block." + blockCheck + ".enabled", true);
            getConfig().addDefault("checks.block." + blockCheck + ".threshold", "NORMAL");
        }

        getConfig().addDefault("messages.alert", "%prefix% &8» %player_color%%player% &7%status% &c&l%check% HACK%info% &8(&7%vl%&8)");
        getConfig().addDefault("messages.kick", "&8----------------------------------------------\n\n&cYou got kicked from the anticheat\n\n&7Reason: &c%check%");
        getConfig().addDefault("messages.ban", "tempban %player% %hours%h %reason%");
        getConfig().addDefault("messages.offline_ban", "tempban %player% %days%d %reason%");
        getConfig().addDefault("messages.offline_ban_kick", "&cYou are banned from this server!\n\nReason: %reason%");
        getConfig().addDefault("messages.offline_ban_kick", "&cYou are banned from this server!\n\nReason: %reason%");
        getConfig().addDefault("messages.no_permission", "&cNo permission.");
        getConfig().addDefault("messages.reload", "%prefix% &8» &aConfiguration reloaded.");
        getConfig().addDefault("messages.player_not_found", "%prefix% &8» &cPlayer not found.");
        getConfig().addDefault("messages.alerts_on", "%prefix% &8» &aAlerts enabled.");
        getConfig().addDefault("messages.alerts_off", "%prefix% &8» &cAlerts disabled.");
        getConfig().addDefault("messages.spectate_start", "%prefix% &8» &aNow spectating &e%player% &7(Vanished & Hammer given)");
        getConfig().addDefault("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.");
        getConfig().addDefault("messages.offline_inspect", "%prefix% &8» &aPlayer is offline. Opened offline inspect GUI.");
        getConfig().addDefault("messages.reset_flags", "%prefix% &8» &aReset flags for %player%");
        getConfig().addDefault("messages.global_reset", "%prefix% &8» &aAll global flags have been reset.");

        // Must come before saveConfig(), or the defaults added above stay in memory and never
        // reach the file.
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    /**
     * getCommand returns null for any command not declared in plugin.yml, so every registration is
     * guarded and simply skipped in that case.
     */
    private void registerCommands() {


        PluginCommand invsee = getCommand("invsee");
        if (invsee != null) {
            invsee.setExecutor((sender, command, label, args) -> {
                // Non-player senders are ignored silently. Returning true stops Bukkit from
                // printing the usage text.
                if (!(sender instanceof Player)) return true;
                Player admin = (Player) sender;
                if (!isAdmin(admin)) {
                    admin.sendMessage("§cNo permission.");
                    return true;
                }

                if (args.length == 0) {
                    admin.sendMessage(getGradientPrefix() + " §8» §cUsage: /invsee <player>");
                    return true;
                }

                // Only online players resolve, so offline names get "Player not found".
                Player target = Bukkit.getPlayer(args[0]);
                if (target == null) {
                    admin.sendMessage(getGradientPrefix() + " §8» §cPlayer not found.");
                    return true;
                }

                openPlayerInspect(admin, target);
                return true;
            });

            invsee.setTabCompleter((sender, command, label, args) -> {
                List<String> completions = new ArrayList<>();
                if (args.length == 1) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // Case-insensitive prefix match. An empty first argument matches every
                        // online player.
                        if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                            completions.add(player.getName());
                        }
                    }
                }
                return completions;
            });
        }

        PluginCommand ecsee = getCommand("ecsee");
        if (ecsee != null) {
            ecsee.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player)) return true;
                Player admin = (Player) sender;
                if (!isAdmin(admin)) {
                    admin.sendMessage("§cNo permission.");
                    return true;
                }

                if (args.length == 0) {
                    admin.sendMessage(getGradientPrefix() + " §8» §cUsage: /ecsee <player>");
                    return true;
                }

                Player target = Bukkit.getPlayer(args[0]);
                if (target == null) {
                    admin.sendMessage(getGradientPrefix() + " §8» §cPlayer not found.");
                    return true;
                }

                openEnderChest(admin, target);
                return true;
            });

            ecsee.setTabCompleter((sender, command, label, args) -> {
                List<String> completions = new ArrayList<>();
                if (args.length == 1) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                            completions.add(player.getName());
                        }
                    }
                }
                return completions;
            });
        }

        // Main commands
        PluginCommand alphaacCmd = getCommand("alphaac");
        if (alphaacCmd != null) {
            // A single handler instance serves both execution and tab completion.
            AlphaCommand handler = new AlphaCommand(this);
            alphaacCmd.setExecutor(handler);
            alphaacCmd.setTabCompleter(handler);
        }



        PluginCommand banhammer = getCommand("banhammer");
        if (banhammer != null) {
            banhammer.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player)) return true;
                Player admin = (Player) sender;
                if (!isAdmin(admin)) {
                    admin.sendMessage("§cNo permission.");
                    return true;
                }
                giveGenericBanHammer(admin);
                admin.sendMessage(getGradientPrefix() + " §8» §aYou have been equipped with the Generic Ban Hammer.");
                return true;
            });
        }

        PluginCommand startSpectating = getCommand("startspectating");
        if (startSpectating != null) {
            startSpectating.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player)) return true;
                Player admin = (Player) sender;
                if (!isAdmin(admin)) {
                    admin.sendMessage("§cNo permission.");
                    return true;
                }
                if (args.length == 1) {
                    // Goes through performCommand, so the alphaac command's own permission and
                    // argument handling run again for this path.
                    admin.performCommand("alphaac spectate " + args[0]);
                } else {
                    admin.sendMessage(getGradientPrefix() + " §8» §cUsage: /startspectating <player>");
                }
                return true;
            });
        }

        // Same behaviour as startspectating, registered under the name startspecttating with its
        // own usage text.
        PluginCommand startSpectatingTyo = getCommand("startspecttating");
        if (startSpectatingTyo != null) {
            startSpectatingTyo.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player)) return true;
                Player admin = (Player) sender;
                if (!isAdmin(admin)) {
                    admin.sendMessage("§cNo permission.");
                    return true;
                }
                if (args.length == 1) {
                    admin.performCommand("alphaac spectate " + args[0]);
                } else {
                    admin.sendMessage(getGradientPrefix() + " §8» §cUsage: /startspecttating <player>");
                }
                return true;
            });
        }

        PluginCommand stopSpectating = getCommand("stopspectating");
        if (stopSpectating != null) {
            stopSpectating.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player)) return true;
                Player admin = (Player) sender;
                if (!isAdmin(admin)) {
                    admin.sendMessage("§cNo permission.");
                    return true;
                }
                admin.performCommand("alphaac unspectate");
                return true;
            });
        }

        PluginCommand fpCmd = getCommand("falsepositive");
        if (fpCmd != null) {
            fpCmd.setExecutor((sender, command, label, args) -> {
                // This command has no admin check, so any player can file a report. Only admins
                // receive the notification.
                if (!(sender instanceof Player)) return true;
                Player player = (Player) sender;

                if (args.length == 0) {
                    player.sendMessage("§cUsage: /falsepositive <info>");
                    return true;
                }

                // Arguments are rejoined with single spaces, so extra spacing in the typed text is
                // not kept.
                String reportedText = String.join(" ", args).trim();
                String notification = getGradientPrefix() + " §8» §c[FP-REPORT] §e" + player.getName() + " §7reported: §f" + reportedText;

                for (Player staff : Bukkit.getOnlinePlayers()) {
                    if (isAdmin(staff)) {
                        staff.sendMessage(notification);
                    }
                }

                saveFalseReport(player.getName(), reportedText);
                player.sendMessage(getGradientPrefix() + " §8» §aThanks for your report! The staff has been notified and it has been logged.");
                return true;
            });
        }
    }

    private void saveFalseReport(String player, String data) {
        File logDir = new File(getDataFolder(), "false_reports");
        if (!logDir.exists()) logDir.mkdirs();

        // File names have one-second resolution. A second report from the same player within that
        // second gets the same name, and FileWriter without append truncates the existing file.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        File logFile = new File(logDir, timestamp + "_" + player + ".txt");

        try (PrintWriter pw = new PrintWriter(new FileWriter(logFile))) {
            pw.println("Player: " + player);
            pw.println("Date: " + timestamp);
            pw.println("Report: " + data);
            pw.println("Location: " + Bukkit.getPlayer(player).getLocation().toString());
        } catch (IOException e) {
            getLogger().warning("Could not save false report to file.");
        }
    }

    /**
     * Tick-based timers, with 20 ticks per second. All of them run on the main thread except the
     * log cleanup task.
     */
    private void startScheduledTasks() {
        // Violation reset timer - resets all flags every punishment reset interval
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Tracks whether anything was actually cleared, so admins are only told when at least
            // one player had violations.
            boolean reset = false;
            for (Player p : Bukkit.getOnlinePlayers()) {
                PlayerData d = getProfile(p);
                if (d != null && !d.getViolations().isEmpty()) {
                    d.resetViolations();
                    reset = true;
                }
            }

            if (reset) {
                getLogger().info("Violation flags for all players reset due to timer.");
                for (Player admin : Bukkit.getOnlinePlayers()) {
                    if (admin.isOp() || admin.hasPermission("alphaac.alerts")) {
                        admin.sendMessage(getGradientPrefix() + " §8» §aAll violations have been reset.");
                    }
                }
            }
        }, punishmentResetTime * 20L, punishmentResetTime * 20L);

        // Violation Decay
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                PlayerData d = getProfile(p);
                if (d != null) {
                    // This runs every 4 ticks, which is 5 times a second. Fly's 0.05 per run
                    // becomes 0.25 per second, and Scaffold's 0.2 becomes 1.0 per second.
                    d.decay("Fly", 0.05);
                    d.decay("Speed", 0.1);
                    d.decay("Step", 0.1);
                    d.decay("Spider", 0.1);
                    d.decay("Jesus", 0.1);
                    d.decay("Killaura", 0.05);
                    d.decay("KillauraSoft", 0.05);
                    d.decay("Reach", 0.05);
                    d.decay("Scaffold", 0.2);
                    d.decay("Timer", 0.1);
                    d.decay("Phase", 0.2);
                    d.decay("GroundSpoof", 0.1);
                    d.decay("Strafe", 0.15);
                }
            }
        }, 4L, 4L);

        // Vanish status in the action bar
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player staff : Bukkit.getOnlinePlayers()) {
                PlayerData data = getProfile(staff);
                if (data != null && data.getVanishSession() != null) {
                    // The action bar text fades on its own, so it is resent every 20 ticks while a
                    // vanish session exists.
                    staff.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent("§d§lVANISH §a§lENABLED"));
                }
            }
        }, 20L, 20L);

        // Delayed notification
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Fires once, 40 ticks (2 seconds) after scheduling. Only players online at that
            // moment receive it.
            String currentVer = VERSION;
            for (Player admin : Bukkit.getOnlinePlayers()) {
                if (admin.isOp() || admin.hasPermission("alphaac.alerts")) {
                    admin.sendMessage(getGradientPrefix() + " §8» §aAlphaAC §e(" + currentVer + ") §ahas been successfully updated!");
                }
            }
        }, 40L);

        // Auto history reset (30 days)
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            long now = System.currentTimeMillis();
            for (Player p : Bukkit.getOnlinePlayers()) {
                PlayerData d = getProfile(p);
                if (d != null) {
                    // Zero means no deadline has been set yet. The first pass only sets the
                    // deadline and never clears history.
                    if (d.getHistoryResetTime() == 0) {
                        // 30L forces long arithmetic: 30*24*60*60*1000 = 2,592,000,000, which is
                        // above the int maximum.
                        d.setHistoryResetTime(now + (30L * 24 * 60 * 60 * 1000));
                    } else if (now > d.getHistoryResetTime()) {
                        d.clearHistory();
                        p.sendMessage(getGradientPrefix() + " §8» §7Your check history has been reset (30 days).");
                    }
                }
            }
        }, 1200L, 1200L);

        // Runs every 24000 ticks (20 minutes) off the main thread, so anything deleteOldLogs
        // touches must not need the server thread.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            deleteOldLogs();
        }, 24000L, 24000L);

        // Potion spoof check - players should not hold effects above their normal level
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // The whole check is skipped while alerts are globally off or the potionspoof check is
            // disabled.
            if (!alertsEnabled || !isCheckEnabled("combat", "potionspoof")) return;

            for (Player p : Bukkit.getOnlinePlayers()) {
                // Only survival players are checked.
                if (p.getGameMode() != GameMode.SURVIVAL) continue;
                PlayerData d = getProfile(p);
                if (d == null || d.isBypassingPotions()) continue;

                Collection<PotionEffect> activeNow = p.getActivePotionEffects();
                d.recordActivePotions(activeNow);

                Map<PotionEffectType, Integer> allowed = d.getPotionAmplifiers();

                for (PotionEffect eff : activeNow) {
                    PotionEffectType eType = eff.getType();
                    String typeName = eType.getName();

                    // Matching is done on effect-type name strings, so only types whose getName()
                    // returns exactly one of these names count as buffs.
                    boolean isBuff = typeName.equals("SPEED")
                            || typeName.equals("JUMP") || typeName.equals("DAMAGE_RESISTANCE")
                            || typeName.equals("STRENGTH") || typeName.equals("INVISIBILITY")
                            || typeName.equals("NIGHT_VISION") || typeName.equals("REGENERATION")
                            || typeName.equals("ABSORPTION");

                    if (!isBuff) continue;

                    Integer realAmp = allowed.get(eType);
                    if (realAmp == null) {
                        // player has a positive effect they never picked up normally
                        d.addViolation("PotionSpoof", 4.0);
                        if (d.getViolationLevel("PotionSpoof") >= 6.0) {
                            flag(p, "PotionSpoof", String.format("unknown-effect (%s amp=%d)", typeName, eff.getAmplifier() + 1), null);
                            d.reduceViolation("PotionSpoof", 2.0);
                        }
                    } else if (eff.getAmplifier() > realAmp) {
                        // buff went above what they normally got
                        d.addViolation("PotionSpoof", 3.0 + (eff.getAmplifier() - realAmp) * 2.0);
                        if (d.getViolationLevel("PotionSpoof") >= 5.0) {
                            flag(p, "PotionSpoof", String.format("amplifier-spoof (%s real=%d spoofed=%d)", typeName, realAmp + 1, eff.getAmplifier() + 1), null);
                            d.reduceViolation("PotionSpoof", 1.0);
                        }
                    } else {
                        // Each in-range buff lowers the level by 0.5 per second, so two in-range
                        // buffs lower it by 1.0 per second.
                        d.decay("PotionSpoof", 0.5);
                    }
                }
            }

        }, 20L, 20L);
    }

    @Override
    public void onDisable() {
        // Any failure during shutdown is swallowed, so the violation summary below still gets
        // written.
        if (cleanupHandler != null) {
            try {
                if (cleanupHandler instanceof ShutdownHandler) {
                    ((ShutdownHandler)cleanupHandler).shutdown();
                }
            } catch (Throwable t) {
                // Ignore
            }
        }

        // Save violation summary
        for (Player p : Bukkit.getOnlinePlayers()) {
            PlayerData data = getProfile(p);
            if (data != null) {
                Map<String, Integer> flags = data.getViolations();
                if (!flags.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // SimpleDateFormat is not thread-safe. This shared static instance must only
                    // be used from one thread at a time.
                    sb.append(dateFormat.format(new Date())).append(" | ")
                      .append(p.getName()).append(" (OFFLINE) | ");
                    // Entries are written as type=count separated by spaces, for example "Fly=3
                    // Speed=1". trim() removes the trailing space.
                    flags.forEach((type, count) -> sb.append(type).append("=").append(count).append(" "));
                    writeViolationLog(sb.toString().trim());
                }
            }
        }

        try {
            // Failures are ignored, so disabling always completes even if the channel cannot be
            // unregistered.
            getServer().getMessenger().unregisterIncomingPluginChannel(this, "minecraft:brand", this);
        } catch (Throwable t) {
            // Ignore
        }
    }

}
