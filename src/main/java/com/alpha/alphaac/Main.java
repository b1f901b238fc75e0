package com.alpha.alphaac;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

import unnamed.AlertManager;
import unnamed.AlphaCommand2;
import unnamed.AutoTotemCheck;
import unnamed.BanListMenu;
import unnamed.BehavioralBaseline;
import unnamed.BlockChecks;
import unnamed.ChestStealerCheck;
import unnamed.ClientDetector;
import unnamed.CombatCheck;
import unnamed.CombatCheckRunner;
import unnamed.ConsensusVoter;
import unnamed.EngineManager;
import unnamed.EntityLimiter;
import unnamed.MotionPredictor;
import unnamed.MovementListener;
import unnamed.PacketEventsListener;
import unnamed.PathingCheck;
import unnamed.PingTracker;
import unnamed.PlayerData;
import unnamed.PlayerDataCleaner;
import unnamed.PlayerStateStore;
import unnamed.PunishmentManager;
import unnamed.RateLimitCheck;
import unnamed.ShutdownHandler;
import unnamed.StatisticalAnalyzer;
import unnamed.StatsTracker;
import unnamed.TimedLocation;
import unnamed.TpsMonitor;
import unnamed.XrayCheck;

/**
 * Plugin entry point. It loads the config defaults, registers the commands, runs the periodic
 * check and reset tasks, and writes a violation summary on disable. It is a listener and
 * plugin-message receiver as well as the plugin itself, and holds the menu title and version
 * constants, cached offline player snapshots, and the alphaac command handler with its
 * subcommands and tab completion. Player profiles are keyed by UUID.
 *
 * It builds the staff GUI menus from player profiles, the command log and live player state, and
 * listens for clicks in them. Every menu follows one pattern: fill the inventory with gray panes,
 * place buttons by slot number, then open it. Every slot number must stay below that inventory's
 * size. A menu is identified by its title, and its buttons by slot number or icon. The state the
 * buttons change lives either in fields here or in the plugin config.
 */
public class Main extends JavaPlugin implements Listener, PluginMessageListener {
    public static final String VERSION = "0.40.10";
    public static final String BUILD_DATE = "2026-04-29";

    /**
     * State captured at logout.
     */
    public static class PlayerSnapshot {
        public org.bukkit.inventory.ItemStack[] contents;
        public org.bukkit.inventory.ItemStack[] armor;
        public org.bukkit.inventory.ItemStack[] enderChest;
        public java.util.Collection<org.bukkit.potion.PotionEffect> potionEffects;
        public double health;
        public int foodLevel;
        public org.bukkit.GameMode gameMode;
        public org.bukkit.World world;
        public long playTimeTicks;
    }

    // GUI Titles
    /**
     * These inventories are created with a null holder, so the title, colour codes included, is
     * the only thing set on them that tells one menu from another. Renaming a title changes what
     * any comparison against it has to match.
     */
    public static final String ANTI_LAG_TITLE = "§b§lAlphaAC §8- §fAnti-Lag Manager";
    public static final String IGNORE_ALERTS_TITLE = "§d§lIGNORE ALERTS";
    public static final String BAN_HAMMER_TITLE = "§c§lAlphaAC §8- §fBan Hammer Settings";
    public static final String PRESET_TITLE = "§b§lAlphaAC §8- §fPreset Selection";
    public static final String AUDIT_LOGS_TITLE = "§b§lAlphaAC §8- §fAudit Logs";
    public static final String PLAYER_LIST_TITLE = "§b§lAlphaAC §8- §fPlayer List";
    public static final String PLAYER_INSPECT_TITLE = "§b§lAlphaAC §8- §fPlayer Inspect";
    public static final String SYSTEM_STATS_TITLE = "§b§lAlphaAC §8- §fSystem Stats";
    public static final String ENGINE_ADVANCED_TITLE = "§b§lAlphaAC §8- §fEngine Advanced";
    public static final String PUNISHMENT_TITLE = "§b§lAlphaAC §8- §fPunishment";
    public static final String ALERT_SOUND_TITLE = "§b§lAlphaAC §8- §fAlert Sound";
    public static final String COMBAT_CHECKS_TITLE = "§b§lAlphaAC §8- §fCombat Checks";
    public static final String COMBAT_ADVANCED_TITLE = "§b§lAlphaAC §8- §fCombat Advanced";
    public static final String MOVEMENT_CHECKS_TITLE = "§b§lAlphaAC §8- §fMovement Checks";
    public static final String MOVEMENT_ADVANCED_TITLE = "§b§lAlphaAC §8- §fMovement Advanced";
    public static final String BLOCK_CHECKS_TITLE = "§b§lAlphaAC §8- §fBlock Checks";
    public static final String PUNISHED_PLAYERS_TITLE = "§b§lAlphaAC §8- §fPunished Players";
    public static final String WARN_LOGS_TITLE = "§b§lAlphaAC §8- §fWarn Logs";
    public static final String SAVED_LOGS_TITLE = "§b§lAlphaAC §8- §fSaved Logs";

    private File bansFile;
    /**
     * Holds the contents of bans.yml, not the plugin's config.yml that getConfig() returns after
     * reloadConfig().
     */
    private FileConfiguration bansConfig;
    private File violationLogFile;
    
    /**
     * Shared formatter; SimpleDateFormat keeps mutable state, so calls on this instance should
     * stay on one thread.
     */
    private static final java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private final List<String> commandLog = new java.util.ArrayList<>();
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance should only be used from one
     * thread at a time.
     */
    private final java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("HH:mm:ss");

    private static final String COMMAND_LOGS_TITLE = "§b§lAlphaAC §8- §fCommand Logs";

    private final java.util.Map<java.util.UUID, Long> probeAlertTimes = new java.util.concurrent.ConcurrentHashMap<>();
    private boolean advancedBanPresent = false;

    /**
     * Both plain and "bukkit:" forms are listed because each spelling is a separate entry. All
     * entries are lowercase.
     */
    private static final java.util.Set<String> hiddenCommands = new java.util.HashSet<>(
        java.util.Arrays.asList(
            "plugins", "pl", "bukkit:plugins", "bukkit:pl",
            "about", "bukkit:about",
            "version", "ver", "bukkit:version", "bukkit:ver",
            "?", "bukkit:?",
            "server", "cplugins", ".server",
            "help", "bukkit:help"
        )
    );

    private static final java.util.List<String> KNOWN_ANTICHEAT_NAMES = java.util.Arrays.asList(
        "vulcan", "polar", "ncp", "matrix", "grim", 
        "watchdog", "aac", "alphaac", "spark", "essentials"
    );

    /**
     * Looked up by lower-cased player name when inspecting offline players.
     */
    public final java.util.Map<String, PlayerSnapshot> playerSnapshots = new java.util.HashMap<>();

    private final java.util.Map<java.util.UUID, org.bukkit.inventory.ItemStack[]> savedContents = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<java.util.UUID, org.bukkit.inventory.ItemStack[]> savedArmor = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<java.util.UUID, org.bukkit.inventory.ItemStack> savedOffHandItems = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Keyed by the staff member's UUID, not the target's, so each staff member keeps one reason
     * and duration across all targets.
     */
    private final java.util.Map<java.util.UUID, String> banReasons = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<java.util.UUID, Integer> banDurations = new java.util.concurrent.ConcurrentHashMap<>();
    
    private final java.util.Set<java.util.UUID> awaitingBanReason = new java.util.HashSet<>();
    public final java.util.Map<java.util.UUID, Long> spectateAlertSoundTimes = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<java.util.UUID> markedPlayers = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    
    /**
     * Values in hammerCooldowns are expiry times in epoch milliseconds, not times of last use.
     * Concurrent sets and maps let these be read from any thread.
     */
    private final java.util.Map<java.util.UUID, Long> hammerCooldowns = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.Map<java.util.UUID, PlayerData> playerDataCache = new java.util.concurrent.ConcurrentHashMap<>();

    private static volatile int keyA = 1064967211;
    private static volatile int integrityKey = -1639084182;
    private static volatile int keyC = -1295670061;
    private static volatile int keyD = 1896806432;
    private static volatile int keyE = 1251795825;
    private static volatile int keyF = 760975108;
    private static volatile int keyG = -773655644;
    private static volatile int keyH = -1245284208;
    private static volatile int stateA = 0;
    private static volatile int counter = 0;
    private static volatile int stateC = 0;
    private static volatile boolean sealInitialized = false;
    private static volatile long sealChecksum = 0L;
    private static volatile boolean sealIntact = true;

    /**
     * Runs only once per class load, because sealInitialized guards it. sealChecksum is derived
     * from stateA, so changing stateA without recomputing the checksum makes verifyTamperState
     * fail.
     */
    private static void initTamperState() {
        if (sealInitialized) return;
        sealInitialized = true;
        long entropy = System.nanoTime();
        stateA = (int)(entropy & 0xFFFFFFFFL);
        counter = ~stateA;
        stateC = (int)((entropy >>> 20) ^ 0xDEADBEEFL);
        sealChecksum = (0x5A4F2C1BL ^ stateA) * 0x9E3779B97F4A7C15L;
    }

    /**
     * The result latches. After one mismatch sets sealIntact to false, every later call returns
     * false even if the fields match again.
     */
    private static boolean verifyTamperState() {
        if (!sealIntact) return false;
        if (sealChecksum != ((0x5A4F2C1BL ^ stateA) * 0x9E3779B97F4A7C15L)) {
            sealIntact = false;
            return false;
        }
        return true;
    }

    // Mixes the tamper state; the outcome does not affect the returned value
    private static boolean verifySeal(boolean verify) {
        // The isConsistent result is never read, so only the returned argument matters.
        long x = (stateA ^ ~counter) * 0x9E3779B9L;
        int mix = (int)((x >>> 32) ^ (x & 0xFFFFFFFFL)) ^ stateC;
        boolean isConsistent = ((mix & 1) == 0) && ((stateA & counter) | (~(stateA | counter))) == 0xFFFFFFFF;
        return verify;
    }

    private MovementListener movementListener;
    private AlertManager alertManager;
    private PunishmentManager punishmentManager;
    private PlayerStateStore playerStateStore;
    private boolean rollbackEnabled = false;
    private boolean alertsAllOps = true;
    public boolean alertsEnabled = true;
    /**
     * In seconds; the server menu shows it with an "s" suffix and offers 30-second steps.
     */
    private int punishmentResetTime = 180;
    private int resetElapsed = 0;
    /**
     * Preset 0 disables checks, 1 is alerts only (the default), 2 adds kick and teleport back, and
     * 3 adds kick only. Each value matches one slot in the preset menu.
     */
    private int activePresetMode = 1;

    private boolean packetHandling = false;
    private Object cleanupHandler = null;
    private int criticalErrorCount = 0;
    
    // Player whose warn log each viewer currently has open
    private final java.util.Map<java.util.UUID, PlayerData> openLogViews = new java.util.concurrent.ConcurrentHashMap<>();

    private CombatCheck combatCheck;
    private CombatCheckRunner combatCheckRunner;
    private MotionPredictor motionPredictor;
    private StatsTracker statsTracker;
    private TpsMonitor tpsMonitor;
    private EngineManager engineManager;
    private ConsensusVoter consensusVoter;
    private ClientDetector clientDetector;
    private PathingCheck pathingCheck;
    private RateLimitCheck rateLimitCheck;
    private XrayCheck xrayCheck;
    private ChestStealerCheck chestStealerCheck;
    private AutoTotemCheck autoTotemCheck;
    // Checks run by runCheck from the handler of the event each one takes.
    private final unnamed.AutoArmorCheck autoArmorCheck = new unnamed.AutoArmorCheck();
    private final unnamed.AutoEatCheck autoEatCheck = new unnamed.AutoEatCheck();
    private final unnamed.AutoSoupCheck autoSoupCheck = new unnamed.AutoSoupCheck();
    private final unnamed.AutoToolCheck autoToolCheck = new unnamed.AutoToolCheck();
    private final unnamed.AutoJumpCheck autoJumpCheck = new unnamed.AutoJumpCheck();
    private final unnamed.AutoShiftCheck autoShiftCheck = new unnamed.AutoShiftCheck();
    private final unnamed.BedLeaveCheck bedLeaveCheck = new unnamed.BedLeaveCheck();
    private final unnamed.InvalidPitchCheck invalidPitchCheck = new unnamed.InvalidPitchCheck();
    private final unnamed.InvalidYawCheck invalidYawCheck = new unnamed.InvalidYawCheck();
    private final unnamed.GhostHandCheck ghostHandCheck = new unnamed.GhostHandCheck();
    private final unnamed.AimAssistCheck aimAssistCheck = new unnamed.AimAssistCheck();
    private final unnamed.FastBowCheck fastBowCheck = new unnamed.FastBowCheck();
    private final unnamed.MaceDamageCheck maceDamageCheck = new unnamed.MaceDamageCheck();
    private final unnamed.BaritonePatternCheck baritonePatternCheck = new unnamed.BaritonePatternCheck();
    private final unnamed.BedrockCheck bedrockCheck = new unnamed.BedrockCheck();
    private EntityLimiter entityLimiter;
    private PingTracker pingTracker;

    private unnamed.BlockChecks blockChecks;
    private BehavioralBaseline behavioralBaseline;
    private PlayerDataCleaner playerDataCleaner;
    private BanListMenu banListMenu;
    private StatisticalAnalyzer statisticalAnalyzer;
    private unnamed.TrustManager trustManager;
    private unnamed.ExecutorPool executorPool;
    private unnamed.ReplayRecorder replayRecorder;
    private unnamed.ClickAimTracker clickAimTracker;

    /**
     * This set view is backed by a ConcurrentHashMap, so it rejects null elements and can be read
     * and written from any thread.
     */
    private final java.util.Set<java.util.UUID> frozenPlayers = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());


    // Players already hit by a Ban Hammer and awaiting their ban
    private final Set<UUID> banFrozen = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private File banFile;

    private final List<String> logEntries = new ArrayList<>();
    public final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    public boolean antiCheatEnabled = true;
	private boolean initialized = false;

    /**
     * Per staff member, the time in milliseconds when the spectate notification sound last played.
     */
    public final Map<UUID, Long> spectateSoundTimes = new ConcurrentHashMap<>();

    private void loadBanFile() {
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        bansFile = new File(getDataFolder(), "bans.yml");
        if (!bansFile.exists()) {
            try {
                if (bansFile.createNewFile()) {
                    getLogger().info("Created bans.yml file.");
                }
            } catch (Exception e) {
                getLogger().severe("Could not create bans.yml: " + e.getMessage());
            }
        }
        bansConfig = YamlConfiguration.loadConfiguration(bansFile);
        
        // Clean up expired ban entries and staff bans, restore missing ones
        boolean changed = false;
        long now = System.currentTimeMillis();
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The L suffix makes the product long
        // arithmetic.
        long sevenDays = 7 * 24 * 60 * 60 * 1000L;
        
        org.bukkit.configuration.ConfigurationSection bansSection = bansConfig.getConfigurationSection("bans");
        if (bansSection != null) {
            for (String key : bansSection.getKeys(false)) {
                String path = "bans." + key;
                // An entry without a time defaults to 0. The next check skips it, so it is never
                // expired, unbanned or restored.
                long time = bansConfig.getLong(path + ".time", 0);
                
                // If no time recorded, skip (leave for now)
                if (time == 0) continue;
                
                // Drop entries older than seven days
                if (now - time > sevenDays) {
                    bansConfig.set(path, null);
                    changed = true;
                    getLogger().info("Cleaned up expired ban for UUID: " + key);
                    continue;
                }

                // Unban staff members
                try {
                    // A key that is not a UUID throws here. The catch swallows it and the entry
                    // falls through to the restore step.
                    java.util.UUID uuid = java.util.UUID.fromString(key);
                    org.bukkit.OfflinePlayer p = org.bukkit.Bukkit.getOfflinePlayer(uuid);
                    if (p.isOp()) {
                        String name = bansConfig.getString(path + ".name");
                        bansConfig.set(path, null);
                        changed = true;
                        if (name != null) {
                            org.bukkit.Bukkit.getBanList(org.bukkit.BanList.Type.NAME).pardon(name);
                            getLogger().info("Automatically unbanned staff member: " + name);
                        }
                        continue;
                    }
                } catch (Exception ignored) {}
                
                // Restore ban if it exists in bans.yml but not in the server ban list
                String name = bansConfig.getString(path + ".name");
                if (name != null && bansConfig.getString(path + ".type", "BAN").equals("BAN") && !org.bukkit.Bukkit.getBanList(org.bukkit.BanList.Type.NAME).isBanned(name)) {
                    // Remaining time keeps the original seven-day window, so the expiry equals
                    // time + sevenDays. For example, a ban recorded 2 days ago is restored with
                    // about 5 days left.
                    long remaining = sevenDays - (now - time);
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(now + remaining);
                    try {
                        org.bukkit.Bukkit.getBanList(org.bukkit.BanList.Type.NAME).addBan(name, "§cCheats (Restored)", cal.getTime(), "AlphaAC");
                    } catch (Exception ignored) {}
                    getLogger().info("Restored missing ban for: " + name);
                }
            }
        }
        // Only removals mark the file changed. Restoring a ban touches the server ban list, not
        // bans.yml.
        if (changed) saveBanFile();
    }

    private void saveBanFile() {
        try {
            bansConfig.save(bansFile);
        } catch (Exception e) {
            getLogger().severe("Could not save bans.yml: " + e.getMessage());
        }
    }

    private void writeViolationLog(String text) {
        // A disabled plugin cannot schedule tasks, so during shutdown the line is written
        // synchronously on the calling thread instead.
        if (!isEnabled()) {
            // FileWriter in append mode creates the file if it is absent. Each call adds exactly
            // one line.
            try (java.io.BufferedWriter writer = new java.io.BufferedWriter(new java.io.FileWriter(violationLogFile, true))) {
                writer.write(text);
                writer.newLine();
            } catch (IOException e) {
                // Silently fail during shutdown to avoid spam
            }
            return;
        }
        
        // Asynchronous write
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try (java.io.BufferedWriter writer = new java.io.BufferedWriter(new java.io.FileWriter(violationLogFile, true))) {
                writer.write(text);
                writer.newLine();
            } catch (IOException e) {
            }
        });
    }

    private void writeBanLog(String text) {
        // Writes synchronously on the caller's thread and appends one line per call. I/O errors
        // are dropped.
        File banLog = new File(getDataFolder(), "bans_log.txt");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(banLog, true))) {
            writer.write(text);
            writer.newLine();
        } catch (IOException e) {}
    }

    /**
     * Each p packs two ints into one long. The low half is masked with 0xFFFFFFFFL so its sign
     * extension cannot overwrite the high half.
     */
    private static long[] deriveKeyWords() {
        long p1 = ((long)(keyA ^ 0x1A2B3C4D) << 32) | ((long)(integrityKey ^ 0x5E6F7A8B) & 0xFFFFFFFFL);
        long p2 = ((long)(keyC ^ 0xC0D1E2F3) << 32) | ((long)(keyD ^ 0x04152637) & 0xFFFFFFFFL);
        long p3 = ((long)(keyE ^ 0x48596A7B) << 32) | ((long)(keyF ^ 0x8C9DAEBF) & 0xFFFFFFFFL);
        long p4 = ((long)(keyG ^ 0xD0E1F203) << 32) | ((long)(keyH ^ 0x14253647) & 0xFFFFFFFFL);
        
        long w0 = (Long.rotateLeft(p1, 13)) ^ p3;
        long w1 = (Long.rotateLeft(p2, 7)) ^ p4;
        // w2 and w3 fold in w0 and w1, so these four lines must stay in this order.
        long w2 = (Long.rotateRight(p3, 5)) ^ w0;
        long w3 = (Long.rotateRight(p4, 11)) ^ w1;
        return new long[]{w0, w1, w2, w3};
    }

    /**
     * Produces 32 bytes: 4 words × 8 bytes, each word big-endian. For example, a word
     * 0x0102030405060708 fills its 8 slots with 01, 02, … 08.
     */
    private static byte[] deriveKeyBytes() {
        long[] w = deriveKeyWords();
        byte[] k = new byte[32];
        for (int i = 0; i < 4; i++) {
            long word = w[i];
            for (int j = 0; j < 8; j++) {
                k[i * 8 + j] = (byte)((word >> (56 - j * 8)) & 0xFF);
            }
        }
        return k;
    }

    /**
     * A null player yields null. computeIfAbsent on the concurrent map creates at most one
     * PlayerData per UUID, even when called from several threads.
     */
    public PlayerData getProfile(org.bukkit.entity.Player player) {
        if (player == null) return null;
        return playerDataCache.computeIfAbsent(player.getUniqueId(), unused -> new PlayerData(player));
    }

    public String getBanHammerKey() {
        // Returns a new String on every call, so compare the result with equals, not ==.
        return new String(new char[]{'b', 'a', 'n', '_', 'h', 'a', 'm', 'm', 'e', 'r'});
    }

    // --- ANTI-TAMPERING & SELF CHECK ---

    public void reportCriticalError(Throwable t, String context) {
        // The counter is a plain int and is only incremented here.
        criticalErrorCount++;
        getLogger().severe("[AlphaAC] CRITICAL ERROR in " + context + ": " + t.getClass().getSimpleName() + " - " + t.getMessage());
        
        // The alertsEnabled check makes the shutdown block run once. Later errors still increment
        // the count and log, but do not notify again.
        if (criticalErrorCount >= 5 && alertsEnabled) {
            alertsEnabled = false;
            getLogger().severe("===============================================");
            getLogger().severe("[AlphaAC] TOO MANY CRITICAL ERRORS DETECTED!");
            getLogger().severe("[AlphaAC] DISABLING ANTICHEAT TO PREVENT CRASHES.");
            getLogger().severe("===============================================");
            
            for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (p.isOp() || p.hasPermission("alphaac.admin")) {
                    p.sendMessage(getGradientPrefix() + " §8» §c§lCRITICAL ERROR DETECTED! Anticheat disabled for safety.");
                }
            }
        }
    }

    private void scheduleSelfCheck() {
        // 1200 ticks is 60 seconds at 20 TPS, both as the first delay and as the period.
        org.bukkit.Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Once alerts are disabled, by errors or by tamper failure, every later run returns
            // here and the self check stops doing anything.
            if (!alertsEnabled) return;
            
            try {
                // Check if core components are null
                if (movementListener == null || combatCheck == null) {
                    reportCriticalError(new NullPointerException("Processors are null"), "SelfCheck");
                }

                // packetHandling becomes true before the handler exists. The first run comes after
                // 1200 ticks, well after the 20-tick hookup, so the normal gap is not reported.
                if (cleanupHandler == null && packetHandling) {
                    reportCriticalError(new IllegalStateException("Packet handler missing"), "SelfCheck");
                }
                
                // Anti-Tamper: Verify the state machine hasn't been patched
                if (!verifyTamperState()) {
                    // Tamper failure disables alerts directly rather than through
                    // reportCriticalError, so it is not counted as an error.
                    alertsEnabled = false;
                    for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                        if (p.isOp()) p.sendMessage("§c[AlphaAC] Anti-Tamper: integrity check failed. Plugin disabled.");
                    }
                    return;
                }
            } catch (Throwable t) {
                reportCriticalError(t, "SelfCheckTask");
            }
        }, 1200L, 1200L);
    }

    private void enablePacketHandling() {
        // Set before the handler is created, so isPacketHandling() already returns true during the
        // delay.
        packetHandling = true;
        initPacketEvents();
        getLogger().info("[AlphaAC] Using PacketEvents for packet handling.");
    }

    private void initPacketEvents() {
        try {
            // Hook up the packet handler one second after enable
            org.bukkit.Bukkit.getScheduler().runTaskLater(this, () -> {
                try {
                    cleanupHandler = new PacketEventsListener();
                    ((PacketEventsListener) cleanupHandler).setPlugin(this);
                    ((Runnable) cleanupHandler).run();
                } catch (Throwable t) {
                    getLogger().severe("[AlphaAC] Failed to initialize PacketEvents hooks: " + t.getMessage());
                    // Clearing the flag on failure keeps the self check from reporting a missing
                    // handler on every run.
                    packetHandling = false;
                }
            }, 20L);
        } catch (Throwable t) {
            getLogger().severe("[AlphaAC] Failed to schedule PacketEvents initialization: " + t.getMessage());
            packetHandling = false;
        }
    }

    public boolean isPacketHandling() {
        return packetHandling;
    }

    public PingTracker getPingTracker() {
        return pingTracker;
    }

    public TpsMonitor getTpsMonitor() {
        return tpsMonitor;
    }

    public BlockChecks getBlockChecks() {
        return blockChecks;
    }

    public BehavioralBaseline getBehavioralBaseline() {
        return behavioralBaseline;
    }

    public StatisticalAnalyzer getStatisticalAnalyzer() { return statisticalAnalyzer; }

    public unnamed.ClickAimTracker getClickAimTracker() { return clickAimTracker; }

    public PathingCheck getPathingCheck() { return pathingCheck; }

    public RateLimitCheck getRateLimitCheck() { return rateLimitCheck; }

    public XrayCheck getXrayCheck() { return xrayCheck; }

    @Override
    public void onLoad() {
        unnamed.PacketEventsLoader.earlyLoad(this);
    }

    public PlayerDataCleaner getPlayerDataCleaner() {
        return playerDataCleaner;
    }

    @Override
    public void onEnable() {
        // Initialize Anti-Tamper State Machine
        initTamperState();

        // SET TIMEZONE TO EUROPE/ROME
        java.util.TimeZone tz = java.util.TimeZone.getTimeZone("Europe/Rome");
        // The dateFormat field is static, so this time zone also applies to every other user of
        // that formatter.
        timeFormat.setTimeZone(tz);
        dateFormat.setTimeZone(tz);

        // Initialize Modules FIRST
        pingTracker = new PingTracker(this);
        entityLimiter = new EntityLimiter(this);
        banListMenu = new BanListMenu(this);
        combatCheckRunner = new CombatCheckRunner(this);
        motionPredictor = new MotionPredictor(this);
        clientDetector = new ClientDetector(this);
        // MovementListener is built before CombatCheck, because CombatCheck receives it in its
        // constructor.
        movementListener = new MovementListener(this);
        combatCheck = new CombatCheck(this, movementListener);
        alertManager = new AlertManager(this);
        punishmentManager = new unnamed.PunishmentManager(this);
        playerStateStore = new PlayerStateStore(this);
        statsTracker = new StatsTracker(this);
        blockChecks = new unnamed.BlockChecks(this);
        behavioralBaseline = new unnamed.BehavioralBaseline(this);
        playerDataCleaner = new unnamed.PlayerDataCleaner(this);
        engineManager = new EngineManager(this);
        consensusVoter = new unnamed.ConsensusVoter();
        pathingCheck = new PathingCheck(this);
        rateLimitCheck = new RateLimitCheck(this);
        xrayCheck = new XrayCheck(this);
        tpsMonitor = new TpsMonitor(this);
        chestStealerCheck = new ChestStealerCheck(this);
        autoTotemCheck = new AutoTotemCheck(this);
        statisticalAnalyzer = new StatisticalAnalyzer(this);
        trustManager = new unnamed.TrustManager(this);
        executorPool = new unnamed.ExecutorPool(Runtime.getRuntime().availableProcessors());
        replayRecorder = new unnamed.ReplayRecorder(this);
        clickAimTracker = new unnamed.ClickAimTracker(this);

        // Start the TPS monitor
        tpsMonitor.start();
        // Register native listeners for lifecycle events
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(entityLimiter, this);
        getServer().getPluginManager().registerEvents(movementListener, this);
        getServer().getPluginManager().registerEvents(combatCheck, this);
        getServer().getPluginManager().registerEvents(pathingCheck, this);
        getServer().getPluginManager().registerEvents(rateLimitCheck, this); // Register Rate Limit
        getServer().getPluginManager().registerEvents(xrayCheck, this); // Register Xray
        getServer().getPluginManager().registerEvents(new unnamed.FastEatListener(this), this);
        getServer().getPluginManager().registerEvents(new unnamed.ReducedDebugListener(this), this);
        getServer().getPluginManager().registerEvents(new unnamed.NoClipCheck(this), this);
        getServer().getPluginManager().registerEvents(new unnamed.ScaffoldCheck(this), this);
        getServer().getMessenger().registerIncomingPluginChannel(this, "minecraft:brand", this);
        
        getLogger().info("AlphaAC v" + VERSION + " is starting...");
        saveDefaultConfig();
        // saveDefaultConfig runs first, so reloadConfig reads a config.yml that exists on disk.
        reloadConfig();
        loadBanFile();
        
        // Always use PacketEvents for packet handling
        unnamed.PacketEventsLoader.initialize();
        enablePacketHandling();
        
        detectAdvancedBan();
        
        // violationLogFile is assigned only here. writeViolationLog relies on it being set before any
        // violation is logged.
        loadViolationsLog();
        loadDefaultConfig();
        startScheduledTasks();
        registerCommands();
        // Scheduled last, after all components exist, so the null checks in the self check reflect
        // a failed setup rather than an incomplete one.
        scheduleSelfCheck();
        getLogger().info("AlphaAC v" + VERSION + " (Build: " + BUILD_DATE + ") Enabled - Prediction Engine Active");
        
        // Notify console and online staff
        org.bukkit.Bukkit.getConsoleSender().sendMessage(getGradientPrefix() + " §8» §aAlphaAC v" + VERSION + " (Build: " + BUILD_DATE + ") has been activated correctly");
        String startupMsg = getGradientPrefix() + " §8» §aAlphaAC v" + VERSION + " (Build: " + BUILD_DATE + ") has been activated correctly";
        for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (p.isOp() || p.hasPermission("alphaac.alerts")) {
                p.sendMessage(startupMsg);
            }
        }
    }
    
    private void loadViolationsLog() {
        violationLogFile = new File(getDataFolder(), "violations_log.txt");
        if (!violationLogFile.exists()) {
            try {
                // createNewFile returns false when the file already exists. A creation failure is
                // ignored because later appends create the file anyway.
                if (violationLogFile.createNewFile()) {
                    getLogger().info("Created violations_log.txt file.");
                }
            } catch (IOException e) {}
        }
    }

    /**
     * Until this runs, punishmentResetTime keeps its initial 180.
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
        for (String check : movementChecks) {
            getConfig().addDefault("checks.movement." + check + ".enabled", true);
            getConfig().addDefault("checks.movement." + check + ".threshold", "NORMAL");
        }

        if (!getConfig().contains("checks.movement.xray.enabled")) {
            getConfig().set("checks.movement.xray.enabled", false);
        }

        String[] combatChecks = {"killaura", "reach", "criticals", "fastbow", "autoclick", "multiaura", "velocity", "autoclicker", "crystalaura", "inventorycombat", "autoarmor", "autototem", "hitbox", "aimassist", "fastbreak", "fastplace", "nuker", "potionspoof"};
        for (String check : combatChecks) {
            getConfig().addDefault("checks.combat." + check + ".enabled", true);
            getConfig().addDefault("checks.combat." + check + ".threshold", "NORMAL");
        }

        String[] blockChecks = {"blockreach", "towerbuild", "impossibleplace"};
        for (String check : blockChecks) {
            getConfig().addDefault("checks.block." + check + ".enabled", true);
            getConfig().addDefault("checks.block." + check + ".threshold", "NORMAL");
        }

        getConfig().addDefault("messages.alert", "%prefix% &8» %player_color%%player% &7%status% &c&l%check% HACK%info% &8(&7%vl%&8)");
        getConfig().addDefault("messages.kick", "&8----------------------------------------------\n\n&cYou got kicked from the anticheat\n\n&7Reason: &c%check%");
        getConfig().addDefault("messages.ban", "tempban %player% %hours%h %reason%");
        getConfig().addDefault("messages.offline_ban", "tempban %player% %days%d %reason%");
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
            AlphaCommand2 handler = new AlphaCommand2(this);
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
        PluginCommand startSpecttating = getCommand("startspecttating");
        if (startSpecttating != null) {
            startSpecttating.setExecutor((sender, command, label, args) -> {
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
            // Counts seconds, so a reset time changed in the menus applies to the running timer.
            if (++resetElapsed < punishmentResetTime) return;
            resetElapsed = 0;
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
        }, 20L, 20L);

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
            for (Player admin : Bukkit.getOnlinePlayers()) {
                if (admin.isOp() || admin.hasPermission("alphaac.alerts")) {
                    admin.sendMessage(getGradientPrefix() + " §8» §aAlphaAC §e(" + VERSION + ") §ahas been successfully updated!");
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
                            || typeName.equals("INCREASE_DAMAGE") || typeName.equals("INVISIBILITY")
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

        trustManager.save();
        executorPool.shutdownAll();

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

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        PlayerData pd = getProfile(p);
        if (pd == null) return;

        // Logged as "time | name (LOGOUT) | check=vl check=vl"; nothing is written when the player
        // has no violations.
        Map<String, Integer> vls = pd.getViolations();
        if (!vls.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(dateFormat.format(new Date()))
              .append(" | ").append(p.getName()).append(" (LOGOUT) | ");
            vls.forEach((check, vl) -> sb.append(check).append("=").append(vl).append(" "));
            writeViolationLog(sb.toString().trim());
        }

        PlayerSnapshot snap = new PlayerSnapshot();
        snap.contents        = p.getInventory().getContents();
        snap.armor           = p.getInventory().getArmorContents();
        snap.enderChest   = p.getEnderChest().getContents();
        snap.potionEffects   = new ArrayList<>(p.getActivePotionEffects());
        // Holds the play-time statistic, not a clock time.
        snap.playTimeTicks         = p.getStatistic(Statistic.PLAY_ONE_MINUTE);
        snap.health          = p.getHealth();
        snap.foodLevel       = p.getFoodLevel();
        snap.gameMode        = p.getGameMode();
        snap.world           = p.getWorld();
        // Keyed by lower-cased name, so lookups ignore case and a later logout replaces the
        // earlier snapshot.
        playerSnapshots.put(p.getName().toLowerCase(), snap);

        // Runs last so the profile is read above before it is dropped.
        if (playerDataCleaner != null) playerDataCleaner.removePlayer(p.getUniqueId());
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equalsIgnoreCase("minecraft:brand")) return;
        // Any failure decoding or recording a brand is swallowed so it cannot affect the player's
        // connection.
        try {
            String raw = new String(message, java.nio.charset.StandardCharsets.UTF_8);
            if (raw.isEmpty()) return;
            StringBuilder sb = new StringBuilder();
            boolean started = false;
            // Keep the first run of printable ASCII characters as the brand
            for (char c : raw.toCharArray()) {
                // Leading non-printable bytes are skipped. The run ends at the first non-printable
                // byte after text starts, and an all-control payload yields an empty brand.
                if (c >= 0x20 && c <= 0x7E) { sb.append(c); started = true; }
                else if (started) break;
            }
            String brand = sb.toString().trim();
            // An empty brand is reported as Vanilla.
            if (brand.isEmpty()) brand = "Vanilla";
            PlayerData pd = getProfile(player);
            if (pd != null) pd.setClientBrand(brand);
            if (clientDetector != null) clientDetector.recordBrand(player, brand);
        } catch (Exception ignored) {}
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        if (player.isOp() || player.hasPermission("alphaac.alerts"))
            player.sendMessage("§b[AlphaAC] §fAlphaAC has been loaded successfully - Version " + VERSION);
        PlayerData pd = getProfile(player);
        if (!isAdmin(player)) removeBanHammers(player);
        behavioralBaseline.onPlayerJoin(player);
        trustManager.initTrust(player);

        // Delayed one tick so effects and attack cooldown applied during join are visible.
        if (pd != null) Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline()) return;
            for (PotionEffect pe : player.getActivePotionEffects()) pd.trackPotionEffect(pe.getType(), pe.getAmplifier());
            pd.setAttackCharged(player.getAttackCooldown() >= 0.95);
        }, 1L);

        if (pd != null) {
            // A name starting with "." also counts as Bedrock, even without Floodgate.
            boolean namePrefix = player.getName().startsWith(".");
            boolean isBedrockViaFloodgate = false;
            // Floodgate is reached by reflection so it stays optional. Throwable is caught so
            // missing classes cannot abort the join.
            try {
                Plugin fg = Bukkit.getPluginManager().getPlugin("floodgate");
                if (fg == null) fg = Bukkit.getPluginManager().getPlugin("Floodgate");
                if (fg != null && fg.isEnabled()) {
                    Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                    Object api = apiClass.getMethod("getInstance").invoke(null);
                    Method isPlayer = apiClass.getMethod("isFloodgatePlayer", UUID.class);
                    isBedrockViaFloodgate = (boolean) isPlayer.invoke(api, player.getUniqueId());
                }
            } catch (Throwable ignored) {}
            boolean isBedrock = isBedrockViaFloodgate || namePrefix;
            if (isBedrock) pd.setClientBrand("Bedrock");
            pd.setBedrock(isBedrock);
        }

        // The 40-tick delay (about two seconds at 20 TPS) gives the brand message time to arrive
        // before the notice is sent.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline()) return;
            String brand       = (pd != null) ? pd.getClientBrand() : "Vanilla";
            boolean isBedrock  = (pd != null) && pd.isBedrock();
            boolean isReturning = player.hasPlayedBefore();
            String brandLower  = brand.toLowerCase();
            String brandColor  = "§b";
            // Vanilla is tested first, so a brand naming both vanilla and a loader shows green.
            if (brandLower.contains("vanilla")) brandColor = "§a";
            else if (brandLower.contains("fabric") || brandLower.contains("forge")
                  || brandLower.contains("quilt")  || brandLower.contains("liteloader")) brandColor = "§c";
            else if (brandLower.contains("lunar"))  brandColor = "§6";

            String actionWord  = isReturning ? "§freturned" : "§fjoined";
            String bedrockBadge = isBedrock ? "§8[§aBedrock§8] " : "";
            String msg = getGradientPrefix() + " §8» " + bedrockBadge
                       + "§e" + player.getName() + " " + actionWord
                       + " §7using " + brandColor + brand;

            for (Player admin : Bukkit.getOnlinePlayers())
                if (admin.isOp() || admin.hasPermission("alphaac.alerts")) admin.sendMessage(msg);
        }, 40L);
    }

    public CombatCheck getCombatCheck() { return combatCheck; }
    public MovementListener getMovementListener() { return movementListener; }
    public AlertManager getAlertManager() { return alertManager; }
    public PunishmentManager getPunishmentManager() { return punishmentManager; }
    public PlayerStateStore getPlayerStateStore() { return playerStateStore; }
    public StatsTracker getStatsTracker() { return statsTracker; }
    public EngineManager getEngineManager() { return engineManager; }

    public boolean isRollbackEnabled() { return rollbackEnabled; }
    public void setRollbackEnabled(boolean b) { rollbackEnabled = b; }
    public boolean isAlertsEnabled()     { return alertsEnabled; }
    /**
     * Same value as isAlertsEnabled.
     */
    public boolean isAlertsActive()      { return alertsEnabled; }

    /**
     * isStaff grants exactly the same access as isAdmin.
     */
    public boolean isAdmin(Player p)    { return verifySeal(p.isOp() || p.hasPermission("alphaac.admin")); }
    public boolean isBypassing(Player p){ return verifySeal(p.hasPermission("alphaac.bypass")); }
    public boolean isStaff(Player p)    { return verifySeal(p.isOp() || p.hasPermission("alphaac.admin")); }

    /**
     * Each letter gets its own hex colour. Bold is repeated after every colour code because a
     * colour code resets formatting.
     */
    public String getGradientPrefix() {
        return net.md_5.bungee.api.ChatColor.of("#1464FB").toString() + "§lA"
            + net.md_5.bungee.api.ChatColor.of("#1E75FB").toString()  + "§ll"
            + net.md_5.bungee.api.ChatColor.of("#2886FB").toString()  + "§lp"
            + net.md_5.bungee.api.ChatColor.of("#3297FC").toString()  + "§lh"
            + net.md_5.bungee.api.ChatColor.of("#3CA8FC").toString()  + "§la"
            + net.md_5.bungee.api.ChatColor.of("#46B9FC").toString()  + "§lA"
            + net.md_5.bungee.api.ChatColor.of("#50DCFC").toString()  + "§lC";
    }

    private double computeSuspicion(PlayerData pd,
                                    String checkKey, String name,
                                    String category, String details) {
        // Starts at 1.0 and adds weighted factors. For example, name suspicion 2, key suspicion 2,
        // risk 0, 3 recent flags, correlation 0, in combat: 1 + 0.4 + 0.36 + 0.21 + 0.35 = 2.32.
        double score = 1.0;
        score += Math.max(0.0, pd.getCheckSuspicion(name)) * 0.20;
        score += Math.max(0.0, pd.getCheckSuspicion(checkKey)) * 0.18;
        score += pd.getRiskScore() * 0.12;
        score += pd.getRecentFlagCount() * 0.07;
        score += pd.getCorrelationScore() * 0.30;
        if ("combat".equals(category)) score += 0.35;
        if (details != null) {
            String dt = details.toLowerCase(java.util.Locale.ROOT);
            if (dt.contains("strict") || dt.contains("blatant") || dt.contains("spoof")
                    || dt.contains("correlated") || dt.contains("rapid-switch")) score += 0.55;
        }
        if (tpsMonitor != null
                && tpsMonitor.isLagging()
                && "movement".equals(category)) {
            // Lag softens movement scores but never takes them below 1.0.
            score = Math.max(1.0, score - 0.5);
        }
        // Capped at 5.0. There is no lower clamp outside the lag branch.
        return Math.min(5.0, score);
    }

    // =========================================================================
    //  FLAG — processes a violation on the main thread
    // =========================================================================
    public void flag(Player player, String checkName, String details, Cancellable event) {
        if (!verifySeal(isAlertsEnabled())) return;
        if (!verifySeal(isBypassing(player))) {
            // Off the main thread the check runs on a later main-thread tick, so the player may have
            // logged out in between. On it, it runs at once, while the event can still be changed.
            Runnable process = () -> {
                if (!player.isOnline()) return;
                GameMode gm = player.getGameMode();
                // Creative and spectator players never accumulate violations.
                if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return;

                // Reduces the name to a config key. "Speed (Ground)" becomes "speed" and "Fly-B"
                // becomes "fly". A " (" suffix is checked first, so a name with both is cut at the
                // parenthesis.
                String checkKey = checkName.toLowerCase();
                if (checkKey.contains(" (")) {
                    String[] parts = checkKey.split(" \\(");
                    checkKey = parts[0].toLowerCase();
                } else if (checkKey.contains("-")) {
                    checkKey = checkKey.split("-")[0].toLowerCase();
                }
                
                String category = checkCategory(checkKey);

                if (!isCheckEnabled(category, checkKey)) return;

                boolean globalPunish = getConfig().getBoolean("punishment.enabled", false);
                // Falls back to the global switch when the check has no entry of its own.
                boolean punishCheck  = getConfig().getBoolean("checks." + category + "." + checkKey + ".punishment_enabled", globalPunish);

                // True only when the check's own key exists and is true; a global default never
                // sets it.
                boolean isSet = getConfig().contains("checks." + category + "." + checkKey + ".punishment_enabled")
                                && getConfig().getBoolean("checks." + category + "." + checkKey + ".punishment_enabled");

                int globalVl  = getConfig().getInt("punishment.vl_trigger", 5);
                int baseVl = getConfig().getInt("checks." + category + "." + checkKey + ".punishment_vl", globalVl);
                // Lag compensation (Movement Advanced) can be switched off.
                double tpsMulMove = (tpsMonitor != null && "movement".equals(category) && !"Disabled".equals(getConfig().getString("advanced.lag_compensation")))
                    ? tpsMonitor.getLagMultiplier() : 1.0;
                // Truncates toward zero after scaling. For example, base 5 with a threshold
                // multiplier of 1.0 and a lag multiplier of 1.3 gives 6.5, so the trigger is 6.
                int triggerVl = (int)(baseVl * getThresholdMultiplier(category, checkKey) * tpsMulMove);

                // A check explicitly switched on punishes in every preset. Otherwise the global or
                // per-check switch applies only when the preset mode is above 1.
                boolean shouldPunish = (punishCheck && activePresetMode > 1) || isSet;
                // Adventure mode passes the gamemode filter above but is excluded here for
                // fastbreak.
                if (checkKey.contains("fastbreak") && player.getGameMode() != GameMode.SURVIVAL) return;

                PlayerData pd = getProfile(player);
                // Exemption is looked up by the full check name, not the reduced key.
                if (pd == null || pd.isCheckExempt(checkName)) return;

                long now = System.currentTimeMillis();
                pd.recordFlagAttempt();

                double rawScore = computeSuspicion(pd, checkKey, checkName, category, details);
                // Evidence is added before the gate, so rejected attempts still accumulate. Weight
                // is 0.45 of the score, capped at 2.2 (reached from a score of about 4.9).
                pd.addEvidence("alert-candidate-" + checkKey, Math.min(2.2, rawScore * 0.45), now);
                // A rejected attempt lowers suspicion slightly and is not counted as a violation.
                if (!pd.passesFlagGate(checkKey, now, rawScore, category)) {
                    pd.reduceSuspicion(checkName, 0.1);
                    return;
                }
                pd.recordConfirmedFlag();
                pd.markFlagged();

                pd.incrementViolation(checkName);
                int vl = pd.getViolations().getOrDefault(checkName, 0);

                ConsensusVoter.Verdict verdict =
                    consensusVoter.evaluate(player, checkKey, rawScore, details);
                // Only this exact rejection reason stops the flag. Any other rejection carries on
                // to alerting. The violation was already counted above, so the VL rises even when
                // consensus is not reached.
                if (!verdict.isApproved() && verdict.getReason().equals("consensus not reached")) return;
                String checkNameLower = checkName.toLowerCase();
                // Every 20th VL triggers a milestone, except for these checks.
                if (!checkNameLower.contains("timer")
                    && !checkNameLower.contains("noslow")
                    && !checkNameLower.contains("scaffold")
                    && !checkNameLower.contains("autoclick")
                    && vl > 0 && vl % 20 == 0) {
                    pd.handleViolationMilestone(checkName);
                }

                if (category.equals("movement")) {
                    pd.recordMovementFlag();

                    // A move event is redirected to the last safe location, or cancelled if none
                    // exists. With no event, the player is teleported instead.
                    if (rollbackEnabled && vl >= 1) {
                        if (event instanceof PlayerMoveEvent) {
                            Location safe = pd.getLastSafeLocation();
                            if (safe != null) {
                                ((PlayerMoveEvent) event).setTo(safe);
                            } else {
                                event.setCancelled(true);
                            }
                        } else if (event == null) {
                            Location safe = pd.getLastSafeLocation();
                            if (safe != null) player.teleport(safe, PlayerTeleportEvent.TeleportCause.PLUGIN);
                        }
                    }
                }

                boolean alert = false;
                // A strong first hit alerts one VL earlier. spider always alerts from VL 2
                // regardless of score.
                int firstAlert = (rawScore >= 2.9) ? 2 : 3;
                if (checkKey.equals("spider")) firstAlert = 2;

                // Clamped to at least 1 so the modulo below never divides by zero.
                int alertFreq = getConfig().getInt("alerts_frequency", 1);
                if (alertFreq < 1) alertFreq = 1;

                if (category.equals("combat")) {
                    // Below VL 20, combat alerts on every flag once a streak of 2 builds or the
                    // score reaches 3.0. Only the cooldown below limits them.
                    if (vl < 20 && (pd.getFlagStreak() >= 2 || rawScore >= 3.0)) {
                        alert = true;
                    } else {
                        // With firstAlert 3 and a frequency of 2, alerts fire at VL 3, 5, 7 and so
                        // on.
                        alert = (vl == firstAlert) || (vl > firstAlert && (vl - firstAlert) % alertFreq == 0);
                    }
                } else {
                    alert = (vl == firstAlert) || (vl > firstAlert && (vl - firstAlert) % alertFreq == 0);
                }

                // isBeingFollowed guards the task so only one follow task starts per player.
                if (rollbackEnabled && pd.getFlagStreak() >= 3 && !pd.isBeingFollowed()) {
                    pd.setBeingFollowed(true);
                    startFollowTask(player, pd);
                }

                writeViolationLog(dateFormat.format(new Date()) + " | [Warn] | " + player.getName() + " | " + checkName + " | VL=" + vl + " | " + details);
                String consoleBorder = "------------------------------";
                System.out.println(consoleBorder);
                System.out.println("[Warn] " + player.getName() + " | " + checkName + " | VL=" + vl);
                System.out.println(consoleBorder);
                // A record is kept only once the total across all checks reaches 10.
                if (pd.getViolations().values().stream().mapToInt(Integer::intValue).sum() >= 10) {
                    pd.addViolationRecord(new PlayerData.ViolationRecord(now, checkName, vl,
                        details != null ? details : "", player.getName()));
                }

                // Warn level becomes 1 at VL 5, 2 at VL 15 and 3 at VL 25, and stops rising at 3.
                int warnMilestone = pd.getWarnLevel(checkName);
                if (vl == 5) {
                    pd.setWarnLevel(checkName, 1);
                } else if (vl > 5 && (vl - 5) % 10 == 0 && warnMilestone < 3) {
                    pd.setWarnLevel(checkName, warnMilestone + 1);
                }

                long COOLDOWN        = 500L;
                long COOLDOWN_BIG_VL = 5000L;
                long effectiveCooldown = (vl > 40) ? COOLDOWN_BIG_VL : COOLDOWN;

                // Applied after every alert decision, so the cooldown overrides all of them. It is
                // 0.5 s normally and 5 s once VL passes 40.
                // Checks ignored for this player in the Ignore Alerts menu send none either.
                if (now - pd.getLastAlertTime(checkName) < effectiveCooldown || pd.isAlertIgnored(checkName)) alert = false;

                if (alert) {
                    replayRecorder.startRecording(player, checkName);
                    pd.setLastAlertTime(checkName, now);
                    pd.setLastGlobalAlertTime(now);
                    // True only on the first alert at VL 10 or more. After that the player is
                    // already marked suspect.
                    boolean newSuspect = !pd.isSuspect() && (vl >= 10);
                    if (newSuspect) pd.setSuspect(true);

                    String verb = (vl >= 10) ? "is probably using" : "suspected of using";
                    String checkColor = (vl >= 10) ? "&e&l" : "&f";

                    // ── Reach: append details suffix ─────────────────────────
                    String detailsSuffix = "";
                    if (checkName.toLowerCase().contains("reach") && details != null && !details.isEmpty()) {
                        detailsSuffix = " &8[&f" + details + "&8]";
                    }

                    String vlCount = shouldPunish ? ("x" + vl + "/" + triggerVl) : ("x" + vl);
                    String alertTemplate = "%prefix% &8» &e%player% &7" + verb + " " + checkColor + "%check% &7HACK &8[&f" + vlCount + "&8]" + detailsSuffix;
                    String alertMsg = alertTemplate
                            .replace("%prefix%", getGradientPrefix())
                            .replace("%player%", player.getName())
                            .replace("%check%", checkName.toUpperCase())
                            .replace("%vl%", String.valueOf(vl));
                    alertMsg = ChatColor.translateAlternateColorCodes('&', alertMsg);

                    String finalAlertMsg = alertMsg;
                    // The permission scan runs off the main thread. Each message is handed back to
                    // the main thread to be sent.
                    Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            if ((alertsAllOps && online.isOp()) || online.hasPermission("alphaac.verbose")
                                    || online.hasPermission("alphaac.alerts")) {
                                Bukkit.getScheduler().runTask(this, () ->
                                    sendSpectateMessage(online, finalAlertMsg, pd, newSuspect));
                            }
                        }
                    });
                }

                if (rollbackEnabled && event != null) {
                    event.setCancelled(true);
                    if (checkName.equalsIgnoreCase("Scaffold")) {
                        Location lastPlace = pd.getLastPlacedBlock();
                        if (lastPlace != null) {
                            Bukkit.getScheduler().runTask(this, () -> {
                                Block b = lastPlace.getBlock();
                                if (b.getType().isSolid()) b.setType(Material.AIR);
                            });
                        }
                    }
                    // This runs after the movement rollback above, so for move events this
                    // destination replaces the last-safe-location one.
                    if (event instanceof PlayerMoveEvent) {
                        PlayerMoveEvent moveEvent = (PlayerMoveEvent) event;
                        moveEvent.setTo(findSafeLocation(player, pd, moveEvent.getFrom()));
                    }
                }

                // Runs on every flag at or above the trigger, not only the first one.
                if (shouldPunish && vl >= triggerVl) {
                    punish(player, checkName, category, checkKey, pd);
                }
            };
            if (Bukkit.isPrimaryThread()) process.run(); else getServer().getScheduler().runTask(this, process);
        }
    }

    /**
     * Sends a clickable alert framed by two divider lines, and plays a sound when the staff
     * member's settings allow it.
     */
    private void sendSpectateMessage(Player staff, String messageTemplate, PlayerData targetData, boolean canPlaySound) {
        Player targetPlayer = targetData.getPlayer();
        // No message at all if the target player cannot be resolved.
        if (targetPlayer == null) return;
        TextComponent component = new TextComponent("");
        for (BaseComponent part : TextComponent.fromLegacyText(messageTemplate))
            component.addExtra(part);
        component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/alphaac spectate " + targetPlayer.getName()));
        String hoverInfo = "§eClick to spectate §f" + targetPlayer.getName() + " §8(§b" + targetData.getClientBrand() + "§8)";
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(hoverInfo)}));
        String divider = "§8§m------------------------------------------------";
        staff.sendMessage(divider);
        staff.spigot().sendMessage(component);
        staff.sendMessage(divider);
        PlayerData staffData = getProfile(staff);
        if (staffData != null && staffData.isAlertSoundEnabled() && canPlaySound) {
            try {
                String soundKey = staffData.getAlertSound();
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

    private void punish(Player p, String checkName, String category, String checkKey, PlayerData pd) {
        // Bypass holders leave before anything is recorded, logged or scheduled.
        if (p.hasPermission("alphaac.bypass")) return;
        String mainType = getConfig().getString("punishment.type", "KICK");
        // A per-check punishment type overrides the global one, which defaults to KICK.
        String overrideType = getConfig().getString("checks." + category + "." + checkKey + ".punishment_type", mainType);
        final String finalType = overrideType.toUpperCase();
        pd.incrementPunishments(); int tries = pd.getPunishments();
        String banReason = getGradientPrefix() + " §8» §fSuspicious activity: §c" + checkName;
        String kickMsg = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.kick", "&8----------------------------------------------\n\n&cYou got kicked from the anticheat\n\n&7Reason: &c%check%").replace("%check%", checkName));
        String uid = p.getUniqueId().toString(); long now = System.currentTimeMillis();
        StringBuilder topViolations = new StringBuilder();
        // Keeps the three highest violation counts, largest first, as "Name(count) " pairs.
        pd.getViolations().entrySet().stream().sorted((e1, e2) -> e2.getValue().intValue() - e1.getValue().intValue()).limit(3).forEach(e -> topViolations.append(e.getKey()).append("(").append(e.getValue()).append(") "));
        // The record is keyed by UUID, so a later punishment of the same player overwrites these
        // fields.
        bansConfig.set("bans." + uid + ".name", p.getName());
        bansConfig.set("bans." + uid + ".time", now);
        bansConfig.set("bans." + uid + ".date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(now)));
        bansConfig.set("bans." + uid + ".hour_minute", new SimpleDateFormat("HH:mm").format(new Date(now)));
        bansConfig.set("bans." + uid + ".banned_by", "ALPHAAC (Auto)");
        // A ban lasts two hours per attempt, e.g. attempt 3 is stored as "6h".
        bansConfig.set("bans." + uid + ".duration", finalType.equals("BAN") ? (tries * 2) + "h" : (finalType.equals("KICK") ? "KICK" : "CMD"));
        bansConfig.set("bans." + uid + ".checks", topViolations.toString().trim());
        bansConfig.set("bans." + uid + ".punishments", tries);
        bansConfig.set("bans." + uid + ".type", finalType);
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
            pd.resetViolations(); getLogger().info("Punished " + p.getName() + " for " + checkName + " (Attempt #" + tries + ")");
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

    private void startFollowTask(Player player, PlayerData pd) {
        // The holder lets the repeating lambda cancel its own task. Bukkit runs even a zero-delay
        // timer on a later tick, so the slot is filled before the first run.
        BukkitTask[] followTaskHolder = new BukkitTask[1];
        // Single-element array so the lambda can update the time.
        long[] lastStreakTime = new long[]{System.currentTimeMillis()};
        // Repeats every 2 ticks until the player leaves or the value drops below 3.
        followTaskHolder[0] = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!player.isOnline() || pd.getFlagStreak() < 3) { pd.setBeingFollowed(false); followTaskHolder[0].cancel(); return; }
            if (pd.getFlagStreak() >= 3) lastStreakTime[0] = System.currentTimeMillis();
            if (System.currentTimeMillis() - lastStreakTime[0] > 2000) { pd.setSafeLocation(null); pd.resetFlagStreak(); return; }
            Location pLoc = player.getLocation(); Location target = findSafeLocation(player, pd, pLoc);
            Location ground = movementListener.findGroundBelow(target); if (ground != null) target = ground;
            // Moves under half a block are skipped to avoid constant tiny teleports.
            if (pLoc.distance(target) < 0.5) return;
            // Keeps the player's own view direction through the teleport.
            target.setYaw(pLoc.getYaw()); target.setPitch(pLoc.getPitch());
            pd.markTeleported(); 
            player.teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
            pd.markTeleported();
        }, 0L, 2L);
    }

    /**
     * The target is adjusted through findSafeLocation. If that lands inside a solid block, the
     * ground location found for the original target is used instead.
     */
    public void teleportSafely(Player p, PlayerData pd, Location target) {
        Location safeLoc = findSafeLocation(p, pd, target);
        safeLoc.setYaw(p.getLocation().getYaw());
        safeLoc.setPitch(p.getLocation().getPitch());
        BoundingBox.of(safeLoc.toVector(), 0.3, 0.9, 0.3);
        if (safeLoc.getBlock().getType().isSolid()) {
            Location ground = movementListener.findGroundBelow(target);
            if (ground != null) {
                safeLoc = ground;
                safeLoc.setYaw(p.getLocation().getYaw());
                safeLoc.setPitch(p.getLocation().getPitch());
            }
        }
        final Location finalTarget = safeLoc;
        pd.markTeleported();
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
    public Location findSafeLocation(Player p, PlayerData pd, Location pLoc) {
        for(int i = 2; i <= 3; i++) {
            Location loc = pd.getHistoryLocation(i);
            if (loc != null && movementListener.isNearSolidGround(loc)) return loc;
        }
        Location setback = pd.getLastSafeLocation();
        // Cloned so callers that set yaw and pitch do not alter the stored setback.
        if (setback != null) return setback.clone();
        Location ground = movementListener.findGroundBelow(pLoc); if (ground != null) return ground;
        // Cloned so callers that set yaw and pitch do not alter the caller's location.
        return pLoc.clone();
    }

    /**
     * The config section of a check: the one its menu button shows, or for a check on no menu the
     * one the check itself reads. flag() and the check menus both file a check under it. Anything
     * not matched here counts as movement.
     */
    private String checkCategory(String checkKey) {
        if (checkKey.contains("blockreach") || checkKey.contains("towerbuild") || checkKey.contains("impossibleplace") ||
            checkKey.contains("liquidairplace") || checkKey.contains("breakdelay") || checkKey.contains("cheststealer") || checkKey.contains("ghosthand")) return "block";
        if (checkKey.contains("ratelimit")) return "misc";
        return (checkKey.contains("killaura") || checkKey.contains("reach") ||
                                   checkKey.contains("criticals") || checkKey.contains("fastbow") ||
                                   checkKey.contains("autoclick") || checkKey.contains("multiaura") ||
                                   checkKey.contains("velocity")  || checkKey.contains("aimassist") ||
                                   checkKey.contains("fastbreak") || checkKey.contains("fastplace") ||
                                   checkKey.contains("autoarmor") || checkKey.contains("autototem") ||
                                   checkKey.contains("crystalaura") || checkKey.contains("inventorycombat") ||
                                   checkKey.contains("hitbox") || checkKey.contains("nuker") || checkKey.contains("potionspoof") ||
                                   checkKey.contains("kolmogorovsmirnov") || checkKey.contains("autoblock") || checkKey.contains("fasteat") ||
                                   checkKey.contains("autotool") || checkKey.contains("autoeat") || checkKey.contains("macedmg") || checkKey.contains("autosoup")) ? "combat" : "movement";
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
        for(PlayerData d : playerDataCache.values()) if(d.getSessionVl() > 15 || d.getRiskScore() > 15.0) { hasSuspicious = true; break; }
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
        inv.setItem(20, createItem(Material.FEATHER, 0, "§fRollback System", isRollbackEnabled() ? "§7Status: §aACTIVE" : "§7Status: §cDISABLED", "", "§eClick to toggle"));
        // Defaults to 1 when unset, meaning an alert on every violation.
        int freq = getConfig().getInt("alerts_frequency", 1);
        inv.setItem(22, createItem(Material.PAPER, 0, "§f§lAlert Frequency", "§7Current: §e§l" + freq, "§7Alert every N violations", "§bLeft-Click: §a+1", "§bRight-Click: §c-1"));
        inv.setItem(24, createItem(Material.CLOCK, 0, "§fViolation Reset", "§7Current: §e" + punishmentResetTime + "s", "", "§bL: +30s §8| §bR: -30s"));
        inv.setItem(40, createItem(Material.BARRIER, 0, "§c§lReset Global Data", "§7Reset all violation buffers", "", "§cHold Shift + Click to reset"));
        inv.setItem(31, createItem(Material.IRON_AXE, 0, "§c§lPunishment", "§7Auto-punish mode and trigger VL", "", "§eClick to manage"));
        inv.setItem(36, createItem(Material.BARRIER, 0, "§7Back", ""));
        p.openInventory(inv);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // OPEN MENUS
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

    private void openPunishedPlayers(Player player) {
        // Does nothing when no ban list menu has been set.
        if (banListMenu != null) banListMenu.openBanList(player);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // getBansConfig
    // ─────────────────────────────────────────────────────────────────────────

    public FileConfiguration getBansConfig() {
        return bansConfig;
    }

    /**
     * Returns the title of the Punished Players menu.
     */
    public String getPunishedPlayersTitle() {
        return PUNISHED_PLAYERS_TITLE;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // TIME FORMAT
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
        List<PlayerData> warnedList = new ArrayList<>(playerDataCache.values());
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
    // COMMAND LOGS
    // ─────────────────────────────────────────────────────────────────────────

    private void openCommandLogs(Player player, int page) {
        int entriesPerPage = 45;
        // Low pages are clamped first and high pages second, so any requested page ends up between
        // 1 and totalPages.
        if (page < 1) page = 1;
        // For example, 100 entries at 45 per page give ceil(100 / 45) = 3 pages. An empty list
        // gives 0, which is raised to 1 so the clamp below never sets page to 0.
        int totalPages = (int) Math.ceil((double) commandLog.size() / entriesPerPage);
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
        int startIndex  = commandLog.size() - 1 - ((page - 1) * entriesPerPage);
        // Clamp endIndex so it does not go past the start of the list
        int endIndex    = Math.max(0, startIndex - (entriesPerPage - 1));

        for (int i = startIndex; i >= endIndex && i < commandLog.size(); i--) {
            // This caps the entries at 45 so the bottom row (slots 45–53) stays free for the
            // navigation buttons.
            if (slot >= entriesPerPage) break;
            inventory.setItem(slot++, createItem(Material.PAPER, 0,
                    "§eCommand Entry", commandLog.get(i), ""));
        }

        if (page > 1) inventory.setItem(48, createItem(Material.PAPER, 0, "§aPrevious Page", ""));
        inventory.setItem(49, createItem(Material.BARRIER, 0, "§7Back", ""));
        if (page < totalPages) inventory.setItem(50, createItem(Material.PAPER, 0, "§aNext Page", ""));

        player.openInventory(inventory);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PLAYER LIST
    // ─────────────────────────────────────────────────────────────────────────

    private void openPlayerList(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, PLAYER_LIST_TITLE);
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

        // Inventory (slots 0–35)
        ItemStack[] invContents = target.getInventory().getContents();
        // The first 36 slots, main storage plus hotbar, are copied as clones, so changes in this
        // view do not reach the target's inventory.
        for (int i = 0; i < Math.min(36, invContents.length); i++) {
            if (invContents[i] != null && invContents[i].getType() != Material.AIR)
                inventory.setItem(i, invContents[i].clone());
        }

        // Player stats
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

        // Ender chest button
        ItemStack[] armor = target.getInventory().getArmorContents();
        List<String> ecLore = new ArrayList<>();
        ecLore.add("§7Enderchest contents:");
        ecLore.add("§8Click to view EC");
        inventory.setItem(46, createItem(Material.ENDER_CHEST, 0,
                "§5§lEnder Chest §7- " + target.getName(),
                ecLore.toArray(new String[0])));

        // Armor summary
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
        Inventory inventory = Bukkit.createInventory(null, 27, SYSTEM_STATS_TITLE);
        for (int i = 0; i < 27; i++) inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        double tps          = tpsMonitor.getTps();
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

        inventory.setItem(16, createItem(alertsAllOps ? Material.EMERALD : Material.REDSTONE, 0,
                "§fAlerts for all OPs: " + (alertsAllOps ? "§a§lENABLED" : "§c§lDISABLED"),
                "§7Operators get alerts without", "§7the alerts permission", "", "§eClick to toggle"));

        inventory.setItem(20, createItem(Material.NETHER_STAR, 0,
                "§b§lEngine Customization",
                "§7Deep engine parameters", "",
                "§eClick to open"));

        inventory.setItem(22, createItem(Material.BARRIER, 0, "§7Back", ""));
        player.openInventory(inventory);
    }

    private void openEngineAdvanced(Player p) {
        // Non-admins get no menu and no message.
        if (!isAdmin(p)) return;
        Inventory inv = Bukkit.createInventory(null, 27, ENGINE_ADVANCED_TITLE);
        // Every slot gets a blank filler pane first, and the buttons set afterwards overwrite it.
        // This loop must stay ahead of them, and its bound must equal the size passed to
        // createInventory, which has to be a multiple of 9.
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        boolean packetHandling = isPacketHandling();
        inv.setItem(11, createItem(Material.BLAZE_POWDER, 0, "§fAsync Engine", "§7Status: §a§lENABLED", "§7Processing: §bMulti-Threaded", "", "§eClick to refresh"));
        inv.setItem(13, createItem(Material.COMPARATOR, 0, "§fSampling Rate", "§7Frequency: §e20Hz (1:1)", "§7Sync: §aLocked", "", "§eClick to re-align"));
        inv.setItem(15, createItem(packetHandling ? Material.ENDER_EYE : Material.BARRIER, 0, "§b§lCORE: Packet Engine", "§7PacketEvents: " + (packetHandling ? "§b§lFOUND" : "§c§lMISSING"), "§7Method: " + (packetHandling ? "§dCross-Platform Layer" : "§eStandard Bukkit"), "", "§fPacket Events: §aActive"));
        inv.setItem(22, createItem(Material.BARRIER, 0, "§7Back", ""));
        p.openInventory(inv);
    }

    /** Punishment settings menu */
    private void openPunishmentMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 45, PUNISHMENT_TITLE);
        for (int i = 0; i < 45; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // Falls back to "KICK" when the key is missing, so a fresh config shows KICK as selected.
        String type = getConfig().getString("punishment.type", "KICK");

        // Punishment type selection
        inv.setItem(11, createItem(Material.IRON_BOOTS, 0, "§fMode: §b§lKICK",
                "§7Current: " + (type.equals("KICK") ? "§aSELECTED" : "§cUNSELECTED"),
                "§eClick to set"));
        // This TEMPBAN button shows as selected when punishment.type is "BAN", not "TEMPBAN". All
        // three comparisons use String.equals, so case must match exactly, and any other value
        // leaves every mode button unselected.
        inv.setItem(13, createItem(Material.IRON_AXE, 0, "§fMode: §c§lTEMPBAN",
                "§7Current: " + (type.equals("BAN") ? "§aSELECTED" : "§cUNSELECTED"),
                "§eClick to set"));
        inv.setItem(15, createItem(Material.COMMAND_BLOCK, 0, "§fMode: §6§lCOMMAND",
                "§7Current: " + (type.equals("COMMAND") ? "§aSELECTED" : "§cUNSELECTED"),
                "§eClick to set"));

        // Auto-punishment toggle
        boolean autoPunish = getConfig().getBoolean("punishment.enabled", false);
        // Falls back to false, so auto-punishment shows as disabled until the config enables it.
        inv.setItem(20, createItem(autoPunish ? Material.EMERALD : Material.REDSTONE, 0,
                "§fAuto-Punishment: " + (autoPunish ? "§a§lENABLED" : "§c§lDISABLED"),
                "§7Toggle automatic punishment",
                autoPunish ? "§7Players get punished at VL threshold" : "§7Only alerts, no punishment",
                "§eClick to toggle"));

        // Trigger VL
        int trigger = getConfig().getInt("punishment.vl_trigger", 5);
        // Falls back to 5 when unset. The +1 and -1 lines only describe the clicks; this method
        // changes nothing.
        inv.setItem(24, createItem(Material.NAME_TAG, 0,
                "§fTrigger VL: §e§l" + trigger,
                "§7Threshold for auto-penalty",
                "§bLeft-Click: §a+1",
                "§bRight-Click: §c-1"));

        // Reset Time
        inv.setItem(22, createItem(Material.CLOCK, 0,
                "§fViolation Reset Time",
                "§7Current: §e§l" + punishmentResetTime + "s",
                "§7Time until player VLs reset after inactivity",
                "§bLeft-Click: §a+30s",
                "§bRight-Click: §c-30s"));

        inv.setItem(40, createItem(Material.ARROW, 0, "§7Back", ""));
        p.openInventory(inv);
    }

    /** Alert Sound selection menu */
    public void openAlertSoundMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, ALERT_SOUND_TITLE);
        for (int i = 0; i < 27; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        PlayerData data = getProfile(p);
        boolean enabled = data.isAlertSoundsEnabled();
        // getAlertSound must not return null, because equals is called on its result for every
        // sound button below. The stored name must match the upper-case Sound constant names
        // exactly, or no button shows as selected.
        String currentSound = data.getAlertSound();

        inv.setItem(10, createItem(enabled ? Material.EMERALD : Material.REDSTONE, 0,
                "Alert Sounds: " + (enabled ? "ENABLED" : "DISABLED"),
                "Play sound on first player alert",
                "Click to toggle"));

        // Sound options
        inv.setItem(12, createItem(Material.NOTE_BLOCK, 0, "Sound: PLING",
                currentSound.equals("BLOCK_NOTE_BLOCK_PLING") ? "SELECTED" : "Click to select",
                "Classic notification sound"));
        inv.setItem(13, createItem(Material.BELL, 0, "Sound: BELL",
                currentSound.equals("BLOCK_BELL_USE") ? "SELECTED" : "Click to select",
                "Attention-grabbing bell"));
        inv.setItem(14, createItem(Material.ANVIL, 0, "Sound: ANVIL",
                currentSound.equals("BLOCK_ANVIL_LAND") ? "SELECTED" : "Click to select",
                "Heavy anvil sound"));
        inv.setItem(15, createItem(Material.EXPERIENCE_BOTTLE, 0, "Sound: ORB",
                currentSound.equals("ENTITY_EXPERIENCE_ORB_PICKUP") ? "SELECTED" : "Click to select",
                "Soft XP orb pickup"));
        inv.setItem(16, createItem(Material.SKELETON_SKULL, 0, "Sound: WITHER",
                currentSound.equals("ENTITY_WITHER_SPAWN") ? "SELECTED" : "Click to select",
                "Ominous wither spawn"));

        inv.setItem(22, createItem(Material.ARROW, 0, "Back", ""));
        p.openInventory(inv);
    }

    private void openAntiLagMenu(Player p) {
        if (!isAdmin(p)) return;
        // entityLimiter must be set before this menu opens, since every status line below
        // dereferences it.
        Inventory inv = Bukkit.createInventory(null, 45, ANTI_LAG_TITLE);
        for (int i = 0; i < 45; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // ── STATUS ──
        double tps = entityLimiter.getTps();
        // String.format rounds to two decimals in the default locale, so 19.996 shows as 20.00, or
        // 20,00 under a locale with a decimal comma.
        inv.setItem(4,  createItem(Material.CLOCK, 0, "§e§lSystem Status",
                "§7Current TPS: " + String.format("%.2f", tps),
                "§7Dynamic Load: " + (entityLimiter.isAutoCleanup() ? "§aADAPTIVE" : "§7FIXED"),
                "", "§fMonitoring server performance..."));

        // ── THROTTLING MODULES ──
        inv.setItem(20, createItem(entityLimiter.isRedstoneLimited() ? Material.REDSTONE_TORCH : Material.LEVER, 0,
                "§c§lRedstone Limiter",
                "§7Threshold: §e" + entityLimiter.getRedstoneLimit() + " updates/s",
                "§7Status: " + (entityLimiter.isRedstoneLimited() ? "§aACTIVE" : "§cDISABLED"),
                "", "§eClick to toggle"));

        inv.setItem(22, createItem(entityLimiter.isSpawnLimited() ? Material.ZOMBIE_HEAD : Material.IRON_SWORD, 0,
                "§a§lEntity Limiter",
                "§7Mobs/Chunk: §e" + entityLimiter.getSpawnLimit(),
                "§7Items/Chunk: §e" + entityLimiter.getHopperLimit(),
                "§7Status: " + (entityLimiter.isSpawnLimited() ? "§aACTIVE" : "§cDISABLED"),
                "", "§eClick to toggle"));

        inv.setItem(24, createItem(entityLimiter.isExplodeLimited() ? Material.TNT : Material.GUNPOWDER, 0,
                "§6§lExplosion Limiter",
                "§7Max/Chunk/s: §e" + entityLimiter.getExplodeLimit(),
                "§7Status: " + (entityLimiter.isExplodeLimited() ? "§aACTIVE" : "§cDISABLED"),
                "", "§eClick to toggle"));

        inv.setItem(11, createItem(entityLimiter.isAutoCleanup() ? Material.REPEATING_COMMAND_BLOCK : Material.COMMAND_BLOCK, 0,
                "§e§lDynamic Limiter",
                "§7Automatically adjusts thresholds",
                "§7based on real-time server TPS.",
                "§7Status: " + (entityLimiter.isAutoCleanup() ? "§aACTIVE" : "§cDISABLED"),
                "", "§eClick to toggle"));

        // ── ACTIONS ──
        inv.setItem(13, createItem(Material.BEACON, 0, "§b§lClearLag Execute",
                "§7Remove all items, falling blocks", "§7and TNT from the world.",
                "", "§eClick to run cleanup"));

        inv.setItem(15, createItem(entityLimiter.isRemoveOnExplode() ? Material.HOPPER : Material.BARRIER, 0,
                "§d§lAuto-Clear Anomaly",
                "§7Automatically clear a chunk if", "§7activity is clearly out of control.",
                "§7Status: " + (entityLimiter.isRemoveOnExplode() ? "§aENABLED" : "§cDISABLED"),
                "", "§eClick to toggle"));

        inv.setItem(31, createItem(entityLimiter.isHopperLimited() ? Material.HOPPER_MINECART : Material.MINECART, 0,
                "§6§lHopper Throttling",
                "§7Limit items moved by hoppers", "§7per chunk to prevent lag.",
                "§7Status: " + (entityLimiter.isHopperLimited() ? "§aENABLED" : "§cDISABLED"),
                "", "§eClick to toggle"));

        inv.setItem(40, createItem(Material.ARROW, 0, "§7Back", ""));
        p.openInventory(inv);
    }

    private void openCombatChecksMenu(Player p) {
        if (!isAdmin(p)) return;
        Inventory inv = Bukkit.createInventory(null, 54, COMBAT_CHECKS_TITLE);
        // The filler loop must run before the group helpers, because they overwrite the slots it
        // fills. Slots 37 to 47 and 50 to 53 are never overwritten and stay gray panes.
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        inv.setItem(0, createItem(Material.DIAMOND_SWORD, 0, "§c§l★ COMBAT CHECKS", "§7Killaura, Reach, Criticals, Velocity..."));
        // Slots 1 to 8 complete the header row beside the title item in slot 0.
        for (int i = 1; i < 9; i++) inv.setItem(i, createItem(Material.RED_STAINED_GLASS_PANE, 0, "§c┃ Combat Checks", ""));
        
        // --- BASIC COMBAT ---
        addBasicCombatChecks(inv);
        
        // --- ADVANCED COMBAT ---
        addAdvancedCombatChecks(inv);
        
        // --- SPECIAL COMBAT ---
        addSpecialCombatChecks(inv);
        
        // Advanced settings
        inv.setItem(49, createItem(Material.COMMAND_BLOCK, 0, "§b§lAdvanced Settings", "§7Fine-tune combat engine", "", "§eClick to open"));
        inv.setItem(48, createItem(Material.PAPER, 0, "§7Back", ""));
        p.openInventory(inv);
    }
    
    private void openMovementChecksPage2(Player p) {
        if (!isAdmin(p)) return;
        // "(2/2)" marks this as the second page, and slot 49 leads back to page 1.
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lAlphaAC §8- §fMovement Checks (2/2)");
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        
        inv.setItem(0, createItem(Material.DIAMOND_BOOTS, 0, "§b§l★ MOVEMENT PAGE 2", "§7Advanced & Packet checks"));
        // This loop stops at slot 7, so slot 8 keeps the gray filler instead of a header pane.
        for (int i = 1; i < 8; i++) inv.setItem(i, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced", ""));
        
        // PACKET CHECKS
        inv.setItem(9, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Packet Checks", ""));
        inv.setItem(10, createCheckItem("movement", "groundspoof", "GroundSpoof", Material.DIRT));
        inv.setItem(11, createCheckItem("movement", "invalidsprint", "InvalidSprint", Material.LEATHER_BOOTS));
        inv.setItem(12, createCheckItem("movement", "blink", "Blink", Material.ENDER_PEARL));
        inv.setItem(13, createCheckItem("movement", "badpackets", "BadPackets", Material.PAPER));
        inv.setItem(14, createCheckItem("movement", "antidisabler", "AntiDisabler", Material.BARRIER));
        inv.setItem(15, createCheckItem("movement", "invalidpitch", "InvalidPitch", Material.COMPASS));
        inv.setItem(16, createCheckItem("movement", "invalidyaw", "InvalidYaw", Material.COMPASS));
        inv.setItem(17, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Packet Checks", ""));
        
        // AUTOMATION
        inv.setItem(18, createItem(Material.GREEN_STAINED_GLASS_PANE, 0, "§a┃ Automation", ""));
        inv.setItem(19, createCheckItem("movement", "autoshift", "AutoShift", Material.LEATHER_LEGGINGS));
        inv.setItem(20, createCheckItem("movement", "autojump", "AutoJump", Material.RABBIT_FOOT));
        inv.setItem(21, createCheckItem("movement", "bedleave", "BedLeave", Material.RED_BED));
        inv.setItem(22, createCheckItem("movement", "baritonepattern", "Baritone", Material.MAP));
        inv.setItem(23, createCheckItem("movement", "pathing", "Pathing", Material.COMPASS));
        inv.setItem(24, createCheckItem("movement", "noclip", "NoClip", Material.BARRIER));
        inv.setItem(25, createItem(Material.GREEN_STAINED_GLASS_PANE, 0, "§a┃ Automation", ""));
        inv.setItem(26, createItem(Material.GREEN_STAINED_GLASS_PANE, 0, "§a┃ Automation", ""));
        
        // Navigation
        inv.setItem(49, createItem(Material.PAPER, 0, "« §bPrevious Page", "§7Return to page 1"));
        inv.setItem(50, createItem(Material.BARRIER, 0, "§7Back", ""));
        
        p.openInventory(inv);
    }
    
    /**
     * Fills row 1, slots 9 to 17, with a border pane at each end and seven checks between.
     * addAdvancedCombatChecks repeats this pattern on row 2, slots 18 to 26.
     */
    private void addBasicCombatChecks(Inventory inv) {
        inv.setItem(9, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic", ""));
        inv.setItem(10, createCheckItem("combat", "killaura", "killaura", Material.DIAMOND_SWORD));
        inv.setItem(11, createCheckItem("combat", "reach", "reach", Material.STICK));
        inv.setItem(12, createCheckItem("combat", "criticals", "criticals", Material.IRON_SWORD));
        inv.setItem(13, createCheckItem("combat", "fastbow", "fastbow", Material.BOW));
        inv.setItem(14, createCheckItem("combat", "autoclick", "autoclick", Material.GOLD_NUGGET));
        inv.setItem(15, createCheckItem("combat", "multiaura", "multiaura", Material.BLAZE_ROD));
        inv.setItem(16, createCheckItem("combat", "aimassist", "aimassist", Material.COMPASS));
        inv.setItem(17, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic", ""));
    }
    
    private void addAdvancedCombatChecks(Inventory inv) {
        inv.setItem(18, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced", ""));
        inv.setItem(19, createCheckItem("combat", "velocity", "velocity", Material.SLIME_BALL));
        inv.setItem(20, createCheckItem("combat", "hitbox", "hitbox", Material.ITEM_FRAME));
        inv.setItem(21, createCheckItem("combat", "autoclicker", "autoclicker", Material.CLOCK));
        inv.setItem(22, createCheckItem("combat", "crystalaura", "crystalaura", Material.END_CRYSTAL));
        inv.setItem(23, createCheckItem("combat", "inventorycombat", "inv combat", Material.CHEST));
        inv.setItem(24, createCheckItem("combat", "fastplace", "fastplace", Material.GRASS_BLOCK));
        inv.setItem(25, createCheckItem("combat", "fastbreak", "fastbreak", Material.DIAMOND_PICKAXE));
        inv.setItem(26, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced", ""));
    }
    
    /**
     * Uses ten slots, 27 to 36: eight checks between two border panes. The closing pane therefore
     * lands on slot 36, the first slot of the fifth row, one past the row the other two groups
     * use.
     */
    private void addSpecialCombatChecks(Inventory inv) {
        inv.setItem(27, createItem(Material.PURPLE_STAINED_GLASS_PANE, 0, "§5┃ Special", ""));
        inv.setItem(28, createCheckItem("combat", "autoarmor", "autoarmor", Material.IRON_CHESTPLATE));
        inv.setItem(29, createCheckItem("combat", "autototem", "autototem", Material.TOTEM_OF_UNDYING));
        inv.setItem(30, createCheckItem("combat", "nuker", "nuker", Material.TNT));
        inv.setItem(31, createCheckItem("combat", "autotool", "autotool", Material.DIAMOND_PICKAXE));
        inv.setItem(32, createCheckItem("combat", "autoeat", "autoeat", Material.COOKED_BEEF));
        inv.setItem(33, createCheckItem("combat", "potionspoof", "PotionSpoof", Material.POTION));
        inv.setItem(34, createCheckItem("combat", "kolmogorovsmirnov", "ks test", Material.BOOK));
        // Material.MACE must exist in the running server's Material enum. If it does not, the JVM
        // throws NoSuchFieldError when this line first runs, and the whole combat menu fails to
        // open.
        inv.setItem(35, createCheckItem("combat", "macedmg", "mace dmg", Material.MACE));
        inv.setItem(36, createItem(Material.PURPLE_STAINED_GLASS_PANE, 0, "§5┃ Special", ""));
    }

    private void openCombatAdvancedMenu(Player p) {
        if (!isAdmin(p)) return;
        Inventory inv = Bukkit.createInventory(null, 27, COMBAT_ADVANCED_TITLE);
        for (int i = 0; i < 27; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        inv.setItem(11, createItem(Material.DIAMOND_SWORD, 0, "§fReach Threshold", "§7Current: §e" + getConfig().getString("advanced.reach_threshold", "3.01"), "", "§eClick to cycle"));
        inv.setItem(13, createItem(Material.GOLDEN_SWORD, 0, "§fRotation GCD", "§7Current: §e" + getConfig().getString("advanced.rotation_gcd", "Standard"), "", "§eClick to cycle"));
        inv.setItem(15, createItem(Material.SHIELD, 0, "§fVelocity Reduction", "§7Current: §e" + getConfig().getString("advanced.velocity_reduction", "6%"), "", "§eClick to cycle"));

        inv.setItem(25, createItem(Material.ARROW, 0, "§7Back", ""));
        p.openInventory(inv);
    }

    // ==================== MOVEMENT INVENTORY MENUS ====================

    private void openMovementMenu(Player player) {
        // Only admins get the menu; others are ignored without a message.
        if (!isAdmin(player)) return;
        
        // 54 slots is six rows of nine, so row r starts at slot 9*r: section rows sit at 9, 18, 27
        // and 36, and navigation is on the last row.
        Inventory inv = Bukkit.createInventory(null, 54, MOVEMENT_CHECKS_TITLE);

        // Fill background with gray glass panes first
        for (int i = 0; i < 54; i++) {
            // The background is filled first so that the setItem calls after it overwrite the
            // panes in their slots.
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        // Header section
        inv.setItem(0, createItem(Material.DIAMOND_BOOTS, 0, "§a§l★ MOVEMENT CHECKS", "§7Fly, Speed, Step, NoFall..."));
        for (int i = 1; i < 8; i++) inv.setItem(i, createItem(Material.GREEN_STAINED_GLASS_PANE, 0, "§a┃ Movement", ""));
        
        // Each section writes its own row, with a colored pane at both ends and seven checks in
        // between.
        populateBasicChecks(inv);
        populateAdvancedChecks(inv);
        populateExtraChecks(inv);

        // Bottom Row Navigation
        inv.setItem(48, createItem(Material.COMMAND_BLOCK, 0, "§b§lAdvanced", "§7Fine-tune", "", "§eClick to open"));
        inv.setItem(49, createItem(Material.PAPER, 0, "§bNext Page »", "§7Page 2/2"));
        inv.setItem(50, createItem(Material.BARRIER, 0, "§7Back", ""));

        player.openInventory(inv);
    }

    private void populateBasicChecks(Inventory inv) {
        inv.setItem(9, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic Checks", ""));
        inv.setItem(10, createCheckItem("movement", "fly", "Fly", Material.FEATHER));
        inv.setItem(11, createCheckItem("movement", "speed", "Speed", Material.SUGAR));
        inv.setItem(12, createCheckItem("movement", "spider", "Spider", Material.COBWEB));
        inv.setItem(13, createCheckItem("movement", "jesus", "Jesus", Material.WATER_BUCKET));
        inv.setItem(14, createCheckItem("movement", "step", "Step", Material.STONE_SLAB));
        inv.setItem(15, createCheckItem("movement", "clicktp", "ClickTP", Material.ENDER_EYE));
        inv.setItem(16, createCheckItem("movement", "fastclimb", "FastClimb", Material.LADDER));
        inv.setItem(17, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic Checks", ""));
    }

    private void populateAdvancedChecks(Inventory inv) {
        inv.setItem(18, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced Checks", ""));
        inv.setItem(19, createCheckItem("movement", "timer", "Timer", Material.CLOCK));
        inv.setItem(20, createCheckItem("movement", "airjump", "AirJump", Material.FEATHER));
        inv.setItem(21, createCheckItem("movement", "longjump", "LongJump", Material.RABBIT_FOOT));
        inv.setItem(22, createCheckItem("movement", "highjump", "HighJump", Material.SLIME_BALL));
        inv.setItem(23, createCheckItem("movement", "noslow", "NoSlow", Material.SOUL_SAND));
        inv.setItem(24, createCheckItem("movement", "sneak", "Sneak", Material.LEATHER_BOOTS));
        inv.setItem(25, createCheckItem("movement", "antivoid", "AntiVoid", Material.END_PORTAL_FRAME));
        inv.setItem(26, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced Checks", ""));
    }

    private void populateExtraChecks(Inventory inv) {
        inv.setItem(27, createItem(Material.PURPLE_STAINED_GLASS_PANE, 0, "§5┃ Extra Checks", ""));
        inv.setItem(28, createCheckItem("movement", "elytra", "Elytra", Material.ELYTRA));
        inv.setItem(29, createCheckItem("movement", "guimove", "GuiMove", Material.BOOK));
        inv.setItem(30, createCheckItem("movement", "boatfly", "BoatFly", Material.OAK_BOAT));
        inv.setItem(31, createCheckItem("movement", "entityspeed", "EntitySpeed", Material.SADDLE));
        inv.setItem(32, createCheckItem("movement", "parkour", "Parkour", Material.IRON_BOOTS));
        inv.setItem(33, createCheckItem("movement", "slippy", "Slippy", Material.ICE));
        inv.setItem(34, createCheckItem("movement", "xray", "X-Ray", Material.DIAMOND_ORE));
        inv.setItem(35, createItem(Material.PURPLE_STAINED_GLASS_PANE, 0, "§5┃ Extra Checks", ""));
        
        // Misc Section
        inv.setItem(36, createItem(Material.MAGENTA_STAINED_GLASS_PANE, 0, "§d┃ Misc Checks", ""));
        inv.setItem(37, createCheckItem("movement", "anchor", "Anchor", Material.ANVIL));
        inv.setItem(38, createCheckItem("movement", "safewalk", "SafeWalk", Material.GLOWSTONE_DUST));
        inv.setItem(39, createCheckItem("movement", "blatant", "Blatant", Material.BARRIER));
        inv.setItem(40, createCheckItem("movement", "nofall", "NoFall", Material.IRON_HELMET));
        inv.setItem(41, createCheckItem("movement", "phase", "Phase", Material.OBSIDIAN));
        inv.setItem(42, createCheckItem("movement", "strafe", "Strafe", Material.LEATHER_CHESTPLATE));
        inv.setItem(43, createCheckItem("movement", "scaffold", "Scaffold", Material.SCAFFOLDING));
        inv.setItem(44, createItem(Material.MAGENTA_STAINED_GLASS_PANE, 0, "§d┃ Misc Checks", ""));
    }

    // ==================== BLOCK INVENTORY MENUS ====================

    private void openBlockMenu(Player player) {
        if (!isAdmin(player)) return;
        
        Inventory inv = Bukkit.createInventory(null, 36, BLOCK_CHECKS_TITLE);

        // Fill with gray glass panes
        for (int i = 0; i < 36; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        inv.setItem(0, createItem(Material.BRICKS, 0, "§6§l★ BLOCK CHECKS", "§7Scaffold, BlockReach, Impossible..."));
        for (int i = 1; i < 8; i++) inv.setItem(i, createItem(Material.ORANGE_STAINED_GLASS_PANE, 0, "§6┃ Block Checks", ""));

        // Scaffold is read under the "movement" category, the same config path used by the
        // movement menu, so both menus show and change one setting. FastPlace, Nuker and FastBreak
        // likewise read "combat" paths.
        inv.setItem(10, createCheckItem("movement", "scaffold", "Scaffold", Material.SCAFFOLDING));
        inv.setItem(11, createCheckItem("block", "blockreach", "BlockReach", Material.STICK));
        inv.setItem(12, createCheckItem("block", "towerbuild", "TowerBuild", Material.SANDSTONE));
        inv.setItem(13, createCheckItem("block", "impossibleplace", "ImpossiblePlace", Material.BEDROCK));
        inv.setItem(14, createCheckItem("combat", "fastplace", "FastPlace", Material.GRASS_BLOCK));
        inv.setItem(15, createCheckItem("combat", "nuker", "Nuker", Material.TNT));
        inv.setItem(16, createCheckItem("combat", "fastbreak", "FastBreak", Material.DIAMOND_PICKAXE));

        inv.setItem(31, createItem(Material.ARROW, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    // ==================== ADVANCED MENUS ====================

    private void openMovementAdvancedMenu(Player player) {
        if (!isAdmin(player)) return;
        // Three rows: the settings sit on the middle row at slots 11, 13 and 15, and Back is
        // centered on the bottom row at 22.
        Inventory inv = Bukkit.createInventory(null, 27, MOVEMENT_ADVANCED_TITLE);

        for (int i = 0; i < 27; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // Advanced settings
        inv.setItem(11, createItem(Material.REPEATER, 0, "§fPrediction Sensitivity", "§7Current: §e" + getConfig().getString("advanced.prediction_sensitivity", "Medium"), "", "§eClick to cycle"));
        inv.setItem(13, createItem(Material.IRON_BARS, 0, "§fLag Compensation", "§7Current: §a" + getConfig().getString("advanced.lag_compensation", "Active"), "", "§eClick to cycle"));
        inv.setItem(15, createItem(Material.SLIME_BLOCK, 0, "§fBuffer Decay Speed", "§7Current: §b" + getConfig().getString("advanced.buffer_decay", "1.5x"), "", "§eClick to cycle"));
        inv.setItem(22, createItem(Material.ARROW, 0, "§7Back", ""));

        player.openInventory(inv);
    }

    private ItemStack createCheckItem(String cat, String id, String name, Material icon) {
        boolean enabled = isCheckEnabled(cat, id);
        String threshold = getCheckThreshold(cat, id);
        // AGGRESSIVE is red and RELIABLE is green. Any other threshold value is yellow.
        String color = threshold.equals("AGGRESSIVE") ? "§c" : (threshold.equals("RELIABLE") ? "§a" : "§e");
        
        // Auto-punish config
        boolean punishGlobal = getConfig().getBoolean("punishment.enabled", false);
        // Each punishment setting falls back to its global key first and then to a literal.
        // enabled goes to punishment.enabled, then false. type goes to punishment.type, then
        // "KICK". The VL goes to punishment.vl_trigger, then 5.
        boolean punishLocal = getConfig().getBoolean("checks." + cat + "." + id + ".punishment_enabled", punishGlobal);
        String type = getConfig().getString("checks." + cat + "." + id + ".punishment_type", getConfig().getString("punishment.type", "KICK"));
        int triggerVl = getConfig().getInt("punishment.vl_trigger", 5);
        int vl = getConfig().getInt("checks." + cat + "." + id + ".punishment_vl", triggerVl);
        
        return createItem(
                icon,
                0,
                (enabled ? "§a" : "§c") + name,
                "§7Status: " + (enabled ? "§aEnabled" : "§cDisabled"),
                "§7Threshold: " + color + threshold,
                "§7Auto-Punish: " + (punishLocal ? "§aON" : "§cOFF") + " §8(" + type + ", VL: " + vl + ")",
                "",
                "§bLeft-Click: §fToggle Enabled",
                "§bRight-Click: §fCycle Threshold",
                "§bShift-Left: §fToggle Auto-Punish",
                "§bShift-Right: §fCycle Punish Type (KICK -> BAN -> COMMAND)",
                "§bMiddle-Click/Drop: §f-/+ VL Trigger");
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent e) {
        if (e.getPlayer() instanceof Player) {
            PlayerData data = getProfile((Player) e.getPlayer());
            if (data != null) {
                // The open time is stamped at once. The open flag is set 3 ticks later (about 150
                // ms at 20 ticks per second), and only if a profile still exists for the player
                // then and the inventory is still open.
                data.setInventoryOpenTime(System.currentTimeMillis());
                // Mark the inventory as open a few ticks later if the profile still exists and it is still open
                Bukkit.getScheduler().runTaskLater(this, () -> {
                    if (getProfile((Player) e.getPlayer()) != null && e.getPlayer().getOpenInventory() == e.getView()) {
                        data.setInventoryOpen(true);
                    }
                }, 3L);
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (e.getPlayer() instanceof Player) {
            PlayerData data = getProfile((Player) e.getPlayer());
            if (data != null) {
                // Closing clears the flag at once, with no delay.
                data.setInventoryOpen(false);
            }
        }
    }

    @EventHandler
    public void onExplode(org.bukkit.event.entity.EntityExplodeEvent e) {
        Location explodeLoc = e.getLocation();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The world check has to come first, because Location.distance throws when the two
            // locations are in different worlds. Only players strictly closer than 8 blocks count.
            if (p.getWorld().equals(explodeLoc.getWorld()) && p.getLocation().distance(explodeLoc) < 8.0) {
                PlayerData data = getProfile(p);
                if (data != null) {
                    data.setLastExplosionTime(System.currentTimeMillis());
                    // Expected explosion knockback, pointing away from the blast
                    Vector dir = p.getLocation().toVector().subtract(explodeLoc.toVector()).normalize().multiply(1.5);
                    data.addExternalVelocity(dir);
                }
            }
        }
    }

    @EventHandler
    public void onPistonExtend(org.bukkit.event.block.BlockPistonExtendEvent e) {
        applyPistonPush(e.getBlock().getLocation(), e.getDirection());
    }

    @EventHandler
    public void onPistonRetract(org.bukkit.event.block.BlockPistonRetractEvent e) {
        applyPistonPush(e.getBlock().getLocation(), e.getDirection());
    }

    /**
     * MONITOR with ignoreCancelled means this runs after every other handler, and only when the
     * resurrection was not cancelled. It therefore sees the final outcome and should not change
     * the event.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(org.bukkit.event.entity.EntityResurrectEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        // When the autototem check is disabled in config, resurrections are not passed on at all.
        if (!isCheckEnabled("combat", "autototem")) return;

        Player p = (Player) event.getEntity();
        PlayerData data = getProfile(p);
        if (data == null) return;

        autoTotemCheck.check(p, data, event);
    }

    /**
     * Both extend and retract pass the event's direction. Every player in range gets the same
     * push, whatever their distance.
     */
    private void applyPistonPush(Location pLoc, BlockFace face) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The same world check comes before distance. The range is measured from the piston
            // block's own location, strictly under 3 blocks.
            if (p.getWorld().equals(pLoc.getWorld()) && p.getLocation().distance(pLoc) < 3.0) {
                PlayerData data = getProfile(p);
                if (data != null) {
                    // BlockFace mods are -1, 0 or 1, so the push is half a block along one axis.
                    // For example, EAST gives (0.5, 0, 0) and UP gives (0, 0.5, 0).
                    Vector push = new Vector(face.getModX(), face.getModY(), face.getModZ()).multiply(0.5);
                    data.addExternalVelocity(push);
                }
            }
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // With alerts off, no check runs and no placement data is recorded.
        if (!alertsEnabled) return;
        Player player = event.getPlayer();
        // Only survival players are checked.
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        PlayerData data = getProfile(player);
        if (data == null) return;

        // 0. FastPlace
        long now = System.currentTimeMillis();
        long lastPlace = data.getLastPlaceTime();
        // A zero last-place time means there was no earlier placement, so the delay-based
        // FastPlace and Spider checks are skipped.
        if (lastPlace != 0) {
            long delay = now - lastPlace;
            // Under 50 ms is faster than one server tick at 20 TPS.
            if (delay < 50) {
                data.addViolation("FastPlace", 1.5);
                // Starting from zero, it takes 5 fast placements in a row to exceed 6.0 (4 × 1.5 =
                // 6.0 is not enough).
                if (data.getViolationLevel("FastPlace") > 6.0) {
                    flag(player, "FastPlace", delay + "ms", event);
                }
            } else {
                data.decreaseViolation("FastPlace", 0.1);
            }

            // Spider: placing blocks below while rising through the air
            Location blockLoc = event.getBlock().getLocation();
            Location pLoc = player.getLocation();
            
            // True when the block is more than half a block below the player's feet position.
            boolean isPlacingBelow = blockLoc.getY() < pLoc.getY() - 0.5;
            boolean isGoingUp = data.getDeltaY() > 0;
            
            if (isPlacingBelow && isGoingUp && data.getAirTicks() > 8 && delay < 100 && !data.isClimbing()) {
                data.addViolation("Spider", 1.5);
                // Five hits reach only 7.5, so the sixth (9.0) flags. After the reset to 3.0, four
                // more hits are needed to flag again.
                if (data.getViolationLevel("Spider") > 8.0) {
                    flag(player, "Spider", "fastplace-climb", event);
                    data.setViolationLevel("Spider", 3.0);
                }
            } else {
                data.decreaseViolation("Spider", 0.1);
            }
        }

        Location loc = event.getBlock().getLocation();
        
        data.setLastPlaceLocation(loc);
        data.recordBlockChange(loc, event.getBlock().getType(), event.getBlock().getType().isSolid(), event.getBlock().isLiquid(), isClimbable(event.getBlock().getType()));

        Location eyeLoc = player.getEyeLocation();
        // Location.add changes loc itself, so from here loc and blockCenter are the same object at
        // the block's centre.
        Location blockCenter = loc.add(0.5, 0.5, 0.5);
        double dist = eyeLoc.distance(blockCenter);

        // Extra reach tolerance grows with ping (ms, taken in seconds). For example, a ping of 200
        // gives 0.5 and a limit of 5.7; lenient players get another 0.8, making 6.5.
        double reachTolerance = 0.4 + (data.getPing() / 1000.0 * 0.5);
        if (data.isLenient()) {
            reachTolerance += 0.8;
        }
        double reachLimit = 5.2 + reachTolerance;

        if (dist > reachLimit) {
            data.addViolation("Scaffold", 2.0);
            if (data.getViolationLevel("Scaffold") > 5.0) {
                flag(player, "Scaffold", String.format("reach (%.2f > %.1f)", dist, reachLimit), event);
                data.setViolationLevel("Scaffold", 2.0);
            }
        }

        Vector lookDir = eyeLoc.getDirection();
        Vector directionToBlock = blockCenter.toVector().subtract(eyeLoc.toVector()).normalize();
        double dot = lookDir.dot(directionToBlock);
        // A dot below 0.75 means the block is more than about 41° off the look direction. Steep
        // downward looks (pitch ≥ 75) are exempt.
        if (dot < 0.75 && eyeLoc.getPitch() < 75) {
            data.addViolation("Scaffold", 2.0);
            if (data.getViolationLevel("Scaffold") > 5.0) {
                flag(player, "Scaffold", String.format("posture-miss (dot=%.2f)", dot), event);
                data.setViolationLevel("Scaffold", 2.0);
            }
        }

        float pitch = eyeLoc.getPitch();
        if (pitch > 70 && pitch < 90) {
            // Only pitches within 0.01 of these exact values count.
            if (Math.abs(pitch - 79.5) < 0.01 || Math.abs(pitch - 82.5) < 0.01 || Math.abs(pitch - 75.0) < 0.01) {
                 data.addViolation("Scaffold", 1.5);
                 if (data.getViolationLevel("Scaffold") > 4.0) {
                     flag(player, "Scaffold", "pitch-snap (" + String.format("%.2f", pitch) + ")", event);
                     data.setViolationLevel("Scaffold", 1.0);
                 }
            }
        }

        java.util.List<Float> yawHist = data.getYawHistory();
        if (yawHist.size() >= 3) {
            // Needs a rotation streak and the two newest yaw samples being identical.
            if (data.getRotationStreak() > 2 && Math.abs(yawHist.get(0) - yawHist.get(1)) < 0.001) {
                if (dot > 0.9) {
                    data.addViolation("Scaffold", 0.5);
                    if (data.getViolationLevel("Scaffold") > 8.0) {
                        flag(player, "Scaffold", "locked-rotation", event);
                        data.setViolationLevel("Scaffold", 4.0);
                    }
                }
            }
        }

        java.util.List<Long> intervals = data.getPlaceIntervals();
        if (intervals.size() >= 5) {
            double mean = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
            double sumSq = 0;
            for (long interval : intervals) {
                sumSq += Math.pow(interval - mean, 2);
            }
            // Mean squared deviation of the intervals. For example, 100,101,100,99,100 ms gives
            // mean 100 and a value of 0.4, which is under the 2.0 limit.
            double variance = sumSq / intervals.size();

            // Only steady rhythms faster than 300 ms on average count.
            if (variance < 2.0 && mean < 300) {
                data.addViolation("Scaffold", 1.2);
                if (data.getViolationLevel("Scaffold") > 6.0) {
                    flag(player, "Scaffold", String.format("constant-delay (var=%.1f)", variance), event);
                    data.setViolationLevel("Scaffold", 2.0);
                }
            }
        }

        // BlockReach
        if (isCheckEnabled("block", "blockreach") && !data.isLenient()) {
            double blockReachLimit = 5.0 + (data.isLenient() ? 1.0 : 0.0);
            if (dist > blockReachLimit && !data.isBlockReachExempt()) {
                data.addViolation("BlockReach", 2.0);
                if (data.getViolationLevel("BlockReach") > 3.0) {
                    flag(player, "BlockReach", String.format("dist=%.2f max=%.1f", dist, blockReachLimit), event);
                    data.setViolationLevel("BlockReach", 1.5);
                }
            } else data.decreaseViolation("BlockReach", 0.2);
        }

        if (isCheckEnabled("block", "towerbuild")) {
            org.bukkit.block.Block underPlayer = player.getLocation().getBlock().getRelative(BlockFace.DOWN);
            // True when the placed block is the one directly beneath the player's feet.
            boolean pillaring = event.getBlock().getLocation().equals(underPlayer.getLocation());
            // The velocity may be null, and the null check guards the getY call.
            boolean rapidJumps = data.getVelocity() != null && data.getVelocity().getY() > 0.3; // Jumping heavily

            if (pillaring && rapidJumps && data.getAirTicks() > 0) {
                data.addViolation("TowerBuild", 2.5);
                if (data.getViolationLevel("TowerBuild") > 8.0) {
                    flag(player, "TowerBuild", String.format("pillar (yVel=%.3f air=%d)", data.getVelocity().getY(), data.getAirTicks()), event);
                    data.setViolationLevel("TowerBuild", 4.0);
                }
            } else data.decreaseViolation("TowerBuild", 0.4);
        }

        // ImpossiblePlace
        if (isCheckEnabled("block", "impossibleplace") && !data.isLenient()) {
            // The ray reaches 6 blocks, passes through fluids and passable blocks, and must end on
            // the placed block or the block clicked against.
            org.bukkit.util.RayTraceResult raytrace = player.getWorld().rayTraceBlocks(eyeLoc, eyeLoc.getDirection(), 6.0, FluidCollisionMode.NEVER, true);
            boolean hasLOS = false;
            if (raytrace != null && raytrace.getHitBlock() != null) {
                Location hitLoc = raytrace.getHitBlock().getLocation();
                Location targetLoc = event.getBlock().getLocation();
                Location againstLoc = event.getBlockAgainst().getLocation();

                // If we hit the target block OR the block we clicked against, it's valid
                if (hitLoc.equals(targetLoc) || hitLoc.equals(againstLoc)) {
                    hasLOS = true;
                }
            }

            // Placements within 2.5 blocks never need line of sight.
            if (!hasLOS && dist > 2.5) {
                data.addViolation("ImpossiblePlace", 2.0);
                if (data.getViolationLevel("ImpossiblePlace") > 7.0) {
                    flag(player, "ImpossiblePlace", String.format("no-los (dist=%.2f)", dist), event);
                    data.setViolationLevel("ImpossiblePlace", 3.0);
                }
            } else data.decreaseViolation("ImpossiblePlace", 0.4);
        }

        // LiquidAirplace
        if (isCheckEnabled("block", "liquidairplace")) {
            if (!data.isLenient()) {
                org.bukkit.block.Block against = event.getBlockAgainst();
                if (against.isLiquid()) {
                    // Check for solid neighbors the block could be attached to
                    boolean solidSupport = false;
                    // Any solid, non-liquid block on one of the six faces counts as support.
                    for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN}) {
                        org.bukkit.block.Block neighbor = event.getBlock().getRelative(face);
                        if (neighbor.getType().isSolid() && !neighbor.isLiquid()) {
                            solidSupport = true;
                            break;
                        }
                    }

                    if (!solidSupport) {
                        data.addViolation("LiquidAirplace", 3.0);
                        if (data.getViolationLevel("LiquidAirplace") > 4.0) {
                            flag(player, "LiquidAirplace", String.format("against=%s dist=%.2f", against.getType().name(), dist), event);
                            data.setViolationLevel("LiquidAirplace", 2.0);
                        }
                    } else data.decreaseViolation("LiquidAirplace", 0.5);
                } else data.decreaseViolation("LiquidAirplace", 0.2);
            }
        }
    }

    /**
     * Shows one toggle per check in the target's ignored-alert map: red dye if ignored, lime if
     * not. The rest of the grid is filled with glass panes.
     */
    public void openIgnoreMenu(Player admin, Player target) {
        PlayerData data = getProfile(target);
        if (data == null)
            return;

        Map<String, ?> ignoredChecks = data.getIgnoredAlerts();
        java.util.List<String> checks = new java.util.ArrayList<>(ignoredChecks.keySet());
        // Keys ending in "_lastAlert" share the map but are not check names, so they get no
        // button.
        checks.removeIf(c -> c.endsWith("_lastAlert"));

        // Adds one row past the check count, then clamps the size to 27..54. For example, 5 checks
        // gives 9, raised to 27; 30 gives 36; 27 gives 36; 60 gives 63, cut to 54.
        int size = ((checks.size() / 9) + 1) * 9;
        if (size < 27)
            size = 27;
        if (size > 54)
            size = 54;

        Inventory inv = Bukkit.createInventory(null, size, "§d§lIGNORE ALERTS - " + target.getName());

        for (int i = 0; i < size; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        int slot = 0;
        for (String checkName : checks) {
            // With more than 54 checks, the extra ones get no button.
            if (slot >= size)
                break;

            boolean isDisabled = data.isAlertIgnored(checkName);
            Material mat = isDisabled ? Material.RED_DYE : Material.LIME_DYE;
            String status = isDisabled ? "§cDISABLED" : "§aENABLED";

            inv.setItem(slot++, createItem(mat, 0, "§e§l" + checkName,
                    "§7Status: " + status,
                    "",
                    "§eClick to toggle alerts for this check."));
        }

        admin.openInventory(inv);
    }

    /**
     * Runs after all other handlers and skips cancelled breaks, so only breaks that actually
     * happen are recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!alertsEnabled) return;
        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL)
            return;
        PlayerData data = getProfile(player);
        if (data == null)
            return;

        org.bukkit.block.Block block = event.getBlock();
        Material type = block.getType();
        String name = type.name();

        // X-Ray Logic: only ores and ancient debris are tracked
        boolean isTarget = name.contains("_ORE") || name.contains("ANCIENT_DEBRIS");
        boolean hidden = false;
        if (isTarget) {
            hidden = true;
            for (BlockFace bf : BlockFace.values()) {
                if (bf.name().equals("SELF") || bf.name().contains("NORTH") || bf.name().contains("SOUTH") ||
                        bf.name().contains("EAST") || bf.name().contains("WEST") || bf.name().contains("UP")
                        || bf.name().contains("DOWN")) {
                    // In BlockFace's declared order the first six constants are the direct faces
                    // (NORTH, EAST, SOUTH, WEST, UP, DOWN), so diagonals and SELF never pass this
                    // test.
                    if (bf.ordinal() < 6) {
                        org.bukkit.block.Block relative = block.getRelative(bf);
                        // A neighbouring air, liquid or see-through block means the ore was visible
                        if (!relative.getType().isOccluding() && relative.getType() != Material.AIR && !relative.isLiquid()) {
                            if (relative.getType().isTransparent()) {
                                hidden = false;
                                break;
                            }
                        } else if (relative.getType() == Material.AIR || relative.isLiquid()) {
                            hidden = false;
                            break;
                        }
                    }
                }
            }
        }

        // Recorded before checkXray runs, so the ratio and counts already include this block.
        data.recordMinedBlock(type, isTarget && hidden);
        data.recordBlockChange(block.getLocation(), Material.AIR, false, false, false);

        if (isTarget && isCheckEnabled("movement", "xray")) {
            checkXray(player, data, block, hidden, event);
        }
    }

    private boolean isClimbable(Material mat) {
        String name = mat.name();
        return name.contains("LADDER") || name.contains("VINE") || name.contains("SCAFFOLD") || 
               name.contains("WEEPING") || name.contains("TWISTING");
    }

    private void checkXray(Player player, PlayerData d, org.bukkit.block.Block block, boolean isHidden,
            Cancellable event) {
        // Players with night vision are exempt from every Xray check.
        if (player.hasPotionEffect(PotionEffectType.NIGHT_VISION))
            return;

        double ratio = d.getOreRatio();
        int oreCount = d.getOreCount();
        int totalCount = d.getMinedCount();

        // 1. Mining Ratio
        if (totalCount > 100 && ratio > 0.08) {
            d.addViolation("Xray", 1.5);
            if (d.getViolationLevel("Xray") > 6.0) {
                flag(player, "Xray", String.format("high-ratio (%.1f%%, %d/%d)", ratio * 100, oreCount, totalCount),
                        event);
                d.setViolationLevel("Xray", 3.0);
            }
        }

        // 2. macro Pattern (Mining too fast)
        int recentOres = d.getRecentOres(300000L); // 5 mins
        if (recentOres > 20) {
            d.addViolation("Xray", 2.0);
            if (d.getViolationLevel("Xray") > 8.0) {
                flag(player, "Xray", String.format("fast-mining (%d dmd/5m)", recentOres), event);
                d.setViolationLevel("Xray", 4.0);
            }
        }

        // 3. Buried Detection
        if (isHidden && block.getLightLevel() == 0) {
            d.addViolation("Xray", 1.0);
            if (d.getViolationLevel("Xray") > 5.0) {
                flag(player, "Xray", "mining-in-darkness", event);
            }
        }

        // 4. Look Precision
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection();
        Vector target = block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(eye.toVector()).normalize();
        double dot = look.dot(target);
        // A dot above 0.98 means aiming within about 11.5° of the block centre.
        if (isHidden && dot > 0.98) {
            d.addViolation("Xray", 1.2);
            if (d.getViolationLevel("Xray") > 7.0) {
                flag(player, "Xray", String.format("precise-look (dot=%.3f)", dot), event);
                d.setViolationLevel("Xray", 3.0);
            }
        }
    }

    public void openOfflineInspect(Player admin, String targetName, PlayerSnapshot snap) {
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lAlphaAC §8- §fOffline Inspect §8- §7" + targetName);

        // Background
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // 1. Inventory (Slots 0-44)
        if (snap.contents != null) {
            // Only the first 36 entries, the storage slots, are copied.
            for (int i = 0; i < Math.min(snap.contents.length, 36); i++) {
                if (snap.contents[i] != null && snap.contents[i].getType() != Material.AIR) {
                    // Maps storage indices to chest rows so the hotbar sits at the bottom. For
                    // example, i=0..8 go to 36..44 and i=9..35 go to 0..26, matching the player
                    // inventory layout.
                    int targetSlot = i < 9 ? i + 36 : i - 9;
                    inv.setItem(targetSlot, snap.contents[i].clone());
                }
            }
        }

        // 2. Armor (Slots 48-51)
        if (snap.armor != null) {
            for (int i = 0; i < snap.armor.length; i++) {
                if (snap.armor[i] != null && snap.armor[i].getType() != Material.AIR) {
                    inv.setItem(48 + i, snap.armor[i].clone());
                }
            }
        }

        // 3. EC Button
        inv.setItem(46, createItem(Material.ENDER_CHEST, 0, "§e§lENDER CHEST", "§7Click to view offline EC"));

        // 4. Stats
        long ticks = snap.playTimeTicks;
        // playTimeTicks is read as a tick count at 20 ticks per second. For example, 162000 ticks is
        // 8100 s, shown as "2h 15m".
        long hours = ticks / 20 / 3600;
        long mins = (ticks / 20 % 3600) / 60;

        StringBuilder effectsStr = new StringBuilder();
        if (snap.potionEffects != null && !snap.potionEffects.isEmpty()) {
            for (PotionEffect pe : snap.potionEffects) {
                // The amplifier is zero-based, so 0 is shown as level 1.
                effectsStr.append("§d").append(pe.getType().getName()).append(" ").append(pe.getAmplifier() + 1)
                        .append("§8, ");
            }
        } else {
            effectsStr.append("§7None");
        }

        inv.setItem(47, createItem(Material.PLAYER_HEAD, 0, "§a§lSTATS",
                "§7Health: §c" + (Math.round(snap.health * 10.0) / 10.0),
                "§7Food: §e" + snap.foodLevel,
                "§7Playtime: §b" + hours + "h " + mins + "m",
                "§7Gamemode: §6" + (snap.gameMode != null ? snap.gameMode.name() : "N/A"),
                "§7World: §f" + (snap.world != null ? snap.world.getName() : "N/A"),
                "",
                "§7Effects: " + effectsStr.toString()));

        // 5. Punishment
        inv.setItem(52, createItem(Material.RED_WOOL, 0, "§c§lTEMP BAN 7 DAYS"));
        inv.setItem(53, createItem(Material.RED_WOOL, 0, "§4§lTEMP BAN 14 DAYS"));

        admin.openInventory(inv);
    }

    private void openOfflineEnderChest(Player admin, String targetName, PlayerSnapshot snap) {
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lAlphaAC §8- §fOffline EC §8- §7" + targetName);
        if (snap.enderChest != null) {
            // At most 27 entries are shown, the size of an ender chest.
            for (int i = 0; i < Math.min(snap.enderChest.length, 27); i++) {
                if (snap.enderChest[i] != null && snap.enderChest[i].getType() != Material.AIR) {
                    inv.setItem(i, snap.enderChest[i].clone());
                }
            }
        }
        admin.openInventory(inv);
    }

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
            runCheck(autoArmorCheck, p, event);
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
            else if (event.getSlot() == 15) openPunishedPlayers(p);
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
            else if (event.getSlot() == 31) openPunishmentMenu(p);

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
            }

        } else if (titleUpper.contains("OFFLINE INSPECT")) {
            // Uses the same prefix removal as the player inspect branch. The remaining name drives
            // both the snapshot lookup (lower-cased) and the offline ban.
            String name = title.replace(org.bukkit.ChatColor.stripColor("\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fOffline Inspect \u00a78- \u00a77"), "");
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
                            target.markPermanent(entry);
                            p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a7aEntry saved permanently.");
                        } else if (event.isRightClick()) {
                            warns.remove(slot);
                            openWarnDetail(p, target);
                        }
                    }
                }
            }

        } else if (titleUpper.contains("WARN LOGS") && !titleUpper.contains("DETAIL")) {
            if (event.getSlot() == 49) { openStaffMenu(p); return; }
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
                List<PlayerData> withLogs = new ArrayList<>(playerDataCache.values());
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
                    } else if (event.getClick() == ClickType.SHIFT_LEFT) { // Save all logs
                        for (PlayerData.WarnEntry entry : target.getWarnings()) target.markPermanent(entry);
                        p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a7aAll logs saved permanently.");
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
            // Only the dye buttons are checks; the filler panes toggle nothing.
            if (target != null && clicked.getType() != Material.GRAY_STAINED_GLASS_PANE) {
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

        } else if (titleUpper.contains("AUDIT") || (titleUpper.contains("ADVANCED") && !titleUpper.contains("ENGINE")) || titleUpper.contains("BANNED PLAYERS") || titleUpper.contains("PUNISHED PLAYERS")) {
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
            // The "Click to cycle" settings of Combat and Movement Advanced (slots 11, 13, 15): key, then its values in order.
            boolean combatAdv = titleUpper.contains("COMBAT");
            String[] cycle = slot == 11 ? (combatAdv ? new String[]{"advanced.reach_threshold", "3.01", "3.1", "3.2", "3.3"} : new String[]{"advanced.prediction_sensitivity", "Medium", "High", "Low"})
                    : slot == 13 ? (combatAdv ? new String[]{"advanced.rotation_gcd", "Standard", "Strict", "Relaxed"} : new String[]{"advanced.lag_compensation", "Active", "Disabled"})
                    : slot == 15 ? (combatAdv ? new String[]{"advanced.velocity_reduction", "6%", "10%", "15%", "3%"} : new String[]{"advanced.buffer_decay", "1.5x", "2.0x", "1.0x"}) : null;
            if (cycle != null && titleUpper.contains("ADVANCED")) {
                List<String> values = Arrays.asList(cycle).subList(1, cycle.length);
                getConfig().set(cycle[0], values.get((values.indexOf(getConfig().getString(cycle[0], values.get(0))) + 1) % values.size()));
                saveConfig();
                if (combatAdv) openCombatAdvancedMenu(p); else openMovementAdvancedMenu(p);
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
                    bansConfig.set("bans." + storedUuid, null);
                    saveBanFile();
                    Bukkit.getBanList(BanList.Type.NAME).pardon(name);
                    p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a7aPlayer \u00a7e" + name + " \u00a7ahas been unbanned.");
                    openPunishedPlayers(p);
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
                entityLimiter.setRedstoneLimited(!entityLimiter.isRedstoneLimited());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Redstone Limiter " + (entityLimiter.isRedstoneLimited() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 22) {
                entityLimiter.setSpawnLimited(!entityLimiter.isSpawnLimited());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Entity Limiter " + (entityLimiter.isSpawnLimited() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 24) {
                entityLimiter.setExplodeLimited(!entityLimiter.isExplodeLimited());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Explosion Limiter " + (entityLimiter.isExplodeLimited() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 13) {
                entityLimiter.removeLagEntities();
                openAntiLagMenu(p);
            } else if (event.getSlot() == 15) {
                entityLimiter.setRemoveOnExplode(!entityLimiter.isRemoveOnExplode());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Auto-Clear Anomaly " + (entityLimiter.isRemoveOnExplode() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 11) {
                entityLimiter.setAutoCleanup(!entityLimiter.isAutoCleanup());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Dynamic Limiter " + (entityLimiter.isAutoCleanup() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 31) {
                entityLimiter.setHopperLimited(!entityLimiter.isHopperLimited());
                openAntiLagMenu(p);
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Hopper Throttling " + (entityLimiter.isHopperLimited() ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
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
            if (event.getSlot() == 22) { openServerMenu(p); return; }
            if (event.getSlot() == 16) { // Alert System
                alertsAllOps = !alertsAllOps;
                getConfig().set("alerts.all_ops", alertsAllOps);
                saveConfig();
                openSystemStats(p); // Refresh
                p.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Alerts for all OPs: " + (alertsAllOps ? "\u00a7aENABLED" : "\u00a7cDISABLED"));
            } else if (event.getSlot() == 20) { // Server Engine
                openEngineAdvanced(p);
            }

        } else if (titleUpper.contains("ENGINE ADVANCED")) {
            if (event.getSlot() == 22) {
                openSystemStats(p);
            } else if (event.getSlot() == 11 || event.getSlot() == 13) {
                openEngineAdvanced(p); // Refresh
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
                if (event.getSlot() == 48 && !titleUpper.contains("2/2")) { openMovementAdvancedMenu(p); return; }
                // On the second movement page slot 49 goes back to the first page; on the first
                // page it goes forward to the second.
                if (event.getSlot() == 49) { if (titleUpper.contains("2/2")) openMovementMenu(p); else openMovementChecksPage2(p); return; }
                if (event.getSlot() == 50) { openSettingsMenu(p); return; }
            }
            if (titleUpper.contains("BLOCK") && event.getSlot() == 31) { openSettingsMenu(p); return; }

            // This category only picks the clock, book and pickaxe checks' names. isBlock picks the menu to reopen,
            // while the config path uses the category derived from the check name further down.
            boolean isBlock = titleUpper.contains("BLOCK");
            String categoryType = isBlock ? "block" : titleUpper.contains("COMBAT") ? "combat" : "movement";
            String checkName = "";
            Material mat = clicked.getType();
            boolean secondPage = titleUpper.contains("2/2");
            int s = event.getSlot();

            // Each check button is identified by its icon (and slot where icons repeat)
            if (mat == Material.DIAMOND_SWORD && s == 10) checkName = "killaura";
            else if (mat == Material.STICK) checkName = isBlock ? "blockreach" : "reach";
            else if (mat == Material.IRON_SWORD) checkName = "criticals";
            else if (mat == Material.BOW) checkName = "fastbow";
            else if (mat == Material.GOLD_NUGGET) checkName = "autoclick";
            else if (mat == Material.BLAZE_ROD) checkName = "multiaura";
            else if (mat == Material.COMPASS) {
                // Icons used more than once, such as compass, feather, slime ball and barrier, are
                // told apart by slot and page. A slot not listed leaves the name empty.
                if (secondPage) {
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
                if (secondPage && s == 20) checkName = "autojump"; else checkName = "longjump";
            }
            else if (mat == Material.SOUL_SAND) checkName = "noslow";
            else if (mat == Material.LEATHER_BOOTS) checkName = (secondPage && s == 11) ? "invalidsprint" : "sneak";
            else if (mat == Material.END_PORTAL_FRAME) checkName = "antivoid";
            else if (mat == Material.ELYTRA) checkName = "elytra";
            else if (mat == Material.BOOK) checkName = categoryType.equals("combat") ? "kolmogorovsmirnov" : "guimove";
            else if (mat == Material.COOKED_BEEF) checkName = "autoeat";
            else if (mat == Material.POTION) checkName = "potionspoof";
            else if (mat == Material.MACE) checkName = "macedmg";
            else if (mat == Material.SCAFFOLDING) checkName = "scaffold";
            else if (mat == Material.OAK_BOAT) checkName = "boatfly";
            else if (mat == Material.SADDLE) checkName = "entityspeed";
            else if (mat == Material.IRON_BOOTS) checkName = "parkour";
            else if (mat == Material.ICE) checkName = "slippy";
            else if (mat == Material.ANVIL) checkName = "anchor";
            else if (mat == Material.GLOWSTONE_DUST) checkName = "safewalk";
            else if (mat == Material.BARRIER) {
                if (secondPage) {
                    if (s == 14) checkName = "antidisabler";
                    else if (s == 24) checkName = "noclip";
                } else checkName = "blatant";
            }
            else if (mat == Material.IRON_HELMET) checkName = "nofall";
            else if (mat == Material.DIAMOND_PICKAXE) checkName = (categoryType.equals("combat") && s == 31) ? "autotool" : "fastbreak";
            else if (mat == Material.DIAMOND_ORE) checkName = "xray";
            else if (mat == Material.OBSIDIAN) checkName = "phase";
            else if (mat == Material.LEATHER_CHESTPLATE) checkName = "strafe";
            else if (mat == Material.SANDSTONE) checkName = "towerbuild";
            else if (mat == Material.BEDROCK) checkName = "impossibleplace";
            else if (mat == Material.TNT) checkName = "nuker";
            else if (secondPage) {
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
                // in, the same one flag() reads. So "fastplace", "nuker" and "fastbreak" are stored
                // under "combat" wherever their icon sits.
                String category = checkCategory(checkName);
                
                // Shift clicks are tested before isLeftClick and isRightClick because Bukkit also
                // reports SHIFT_LEFT and SHIFT_RIGHT as left and right clicks. Moving them lower
                // would make a shift-click toggle the check or its threshold instead.
                if (event.getClick() == ClickType.SHIFT_LEFT) {
                    boolean punishGlobal = getConfig().getBoolean("punishment.enabled", false);
                    // Until a per-check value is written, it falls back to the global
                    // punishment.enabled. The first shift-left therefore stores the inverse of the
                    // global setting.
                    boolean currentSetting = getConfig().getBoolean("checks." + category + "." + checkName + ".punishment_enabled", punishGlobal);
                    getConfig().set("checks." + category + "." + checkName + ".punishment_enabled", !currentSetting);
                    saveConfig();
                } else if (event.getClick() == ClickType.SHIFT_RIGHT) {
                    String type = getConfig().getString("checks." + category + "." + checkName + ".punishment_type", getConfig().getString("punishment.type", "KICK"));
                    // Cycles KICK -> BAN -> COMMAND -> KICK. Any other stored value restarts at
                    // KICK.
                    String next = type.equals("KICK") ? "BAN" : type.equals("BAN") ? "COMMAND" : "KICK";
                    getConfig().set("checks." + category + "." + checkName + ".punishment_type", next);
                    saveConfig();
                } else if (event.getClick() == ClickType.MIDDLE) {
                    // Middle click lowers the per-check VL trigger by 1, never below 1. The
                    // starting value falls back to the global punishment.vl_trigger, then to 5.
                    int vl = getConfig().getInt("checks." + category + "." + checkName + ".punishment_vl", getConfig().getInt("punishment.vl_trigger", 5));
                    getConfig().set("checks." + category + "." + checkName + ".punishment_vl", Math.max(1, vl - 1));
                    saveConfig();
                } else if (event.getClick() != ClickType.DROP && event.getClick() != ClickType.CONTROL_DROP) {
                    if (event.isLeftClick()) {
                        setCheckEnabled(category, checkName, !isCheckEnabled(category, checkName));
                    } else if (event.isRightClick()) {
                        String threshold = getCheckThreshold(category, checkName);
                        // Threshold cycles NORMAL -> AGGRESSIVE -> RELIABLE -> NORMAL. Any other
                        // value restarts at NORMAL.
                        setCheckThreshold(category, checkName, threshold.equals("NORMAL") ? "AGGRESSIVE" : threshold.equals("AGGRESSIVE") ? "RELIABLE" : "NORMAL");
                    }
                } else {
                    // DROP Key to increase VL trigger
                    int vl = getConfig().getInt("checks." + category + "." + checkName + ".punishment_vl", getConfig().getInt("punishment.vl_trigger", 5));
                    // Drop and control-drop raise the trigger by 1 with no upper limit.
                    getConfig().set("checks." + category + "." + checkName + ".punishment_vl", vl + 1);
                    saveConfig();
                }
                // Redraws the page the click came from so the new state shows.
                if (isBlock) openBlockMenu(p);
                else if (category.equals("combat")) openCombatChecksMenu(p);
                else if (titleUpper.contains("2/2")) openMovementChecksPage2(p);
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
     * Ops keep seeing the vanished player. Only players online at the moment of the call are
     * affected.
     */
    public void hideFromNonOps(Player vanished) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.isOp())
                online.hidePlayer(this, vanished);
        }
    }

    /**
     * Shows the player to everyone, including ops who never had them hidden.
     */
    public void showToAll(Player vanished) {
        for (Player online : Bukkit.getOnlinePlayers())
            online.showPlayer(this, vanished);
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
            staff.getInventory().setItem(0, hammer);
            staff.getInventory().addItem(currentSlot0).values().forEach(left -> staff.getWorld().dropItem(staff.getLocation(), left));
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
            staff.getInventory().setItem(0, hammer);
            staff.getInventory().addItem(held0).values().forEach(left -> staff.getWorld().dropItem(staff.getLocation(), left));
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
        savedOffHandItems.put(p.getUniqueId(), p.getInventory().getItemInOffHand().clone());
    }

    public void restoreInventory(Player p) {
        // All three entries are removed before the null check, so a player with no saved contents
        // still has stale armor and off-hand entries dropped.
        ItemStack[] contents = savedContents.remove(p.getUniqueId());
        ItemStack[] armor    = savedArmor.remove(p.getUniqueId());
        ItemStack offhand    = savedOffHandItems.remove(p.getUniqueId());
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
            int    duration  = banDurations.getOrDefault(staff.getUniqueId(), 7 * 24);
            hammerMeta.setDisplayName("§c§lBAN HAMMER §7(Target: " + target.getName() + ")");
            List<String> hammerLore = new ArrayList<>();
            hammerLore.add("§7Hit the player to ban them.");
            hammerLore.add("§7Reason: §e" + reason);
            hammerLore.add("§7Duration: §e" + duration / 24 + " days, " + duration % 24 + " hours");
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
        ItemStack clearItem = new ItemStack(Material.MILK_BUCKET);
        ItemMeta clearMeta = clearItem.getItemMeta();
        if (clearMeta != null) {
            clearMeta.setDisplayName("§c§lClear Inventory §7" + target.getName());
            List<String> clearLore = new ArrayList<>();
            clearLore.add("§7Right-click to clear everyone's");
            clearLore.add("§7inventory for §e" + target.getName());
            clearMeta.setLore(clearLore);
            clearMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_clear"),
                    PersistentDataType.STRING, target.getUniqueId().toString());
            clearItem.setItemMeta(clearMeta);
        }
        staff.getInventory().setItem(6, clearItem);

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

        // ==========================================
        // Spectate Exit Item & Inspection
        // ==========================================

        private void giveExitSpectateItem(Player staff) {
                ItemStack exitItem = new ItemStack(Material.BARRIER);
                ItemMeta meta = exitItem.getItemMeta();
                if (meta != null) {
                        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "EXIT SPECTATE");
                        List<String> lore = new ArrayList<>();
                        lore.add(ChatColor.GRAY + "Right-click to exit spectate mode.");
                        meta.setLore(lore);
                        // Only the presence of this key is ever checked. The stored value "true"
                        // is not read.
                        meta.getPersistentDataContainer().set(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING, "true");
                        exitItem.setItemMeta(meta);
                }

                // Move existing item in slot 8 if necessary
                ItemStack current = staff.getInventory().getItem(8);
                if (current != null && current.getType() != Material.AIR) {
                        staff.getInventory().setItem(8, exitItem);
                        staff.getInventory().addItem(current).values().forEach(left -> staff.getWorld().dropItem(staff.getLocation(), left));
                }

                staff.getInventory().setItem(8, exitItem);
        }

        /**
         * Removes every stack carrying the exit_spectate key, in any slot returned by
         * getContents().
         */
        private void removeExitSpectateItems(Player staff) {
                for (ItemStack item : staff.getInventory().getContents()) {
                        if (item != null && item.hasItemMeta() &&
                            item.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING)) {
                                staff.getInventory().remove(item);
                        }
                }
        }

        @org.bukkit.event.EventHandler
        public void onExitSpectateInteract(org.bukkit.event.player.PlayerInteractEvent event) {
                // Matching on the action name covers both RIGHT_CLICK_AIR and RIGHT_CLICK_BLOCK.
                if (!event.getAction().name().contains("RIGHT_CLICK"))
                        return;

                Player player = event.getPlayer();
                ItemStack item = event.getItem();
                if (item == null || !item.hasItemMeta())
                        return;

                var pdc = item.getItemMeta().getPersistentDataContainer();
                boolean isTool = pdc.has(new NamespacedKey(this, "ban_hammer"),
                                PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "exit_spectate"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_tp"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "ban_settings"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_freeze"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_ignore"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_clear"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_inv"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_gm_toggle"),
                                                PersistentDataType.STRING);

                // A staff tool used by someone with no spectate target is removed and does
                // nothing. This check runs before the per-tool actions below.
                if (isTool) {
                        PlayerData data = getProfile(player);
                        if (data == null || data.getSpectateTarget() == null) {
                                event.setCancelled(true);
                                player.getInventory().remove(item);
                                player.sendMessage(getGradientPrefix() + " §8» §cStaff tools removed. You are not spectating anyone.");
                                return;
                        }
                }

                // Only the first matching key here is acted on. The ban_hammer key has no branch,
                // so a hammer passes through this handler without cancelling the event.
                if (pdc.has(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        // Exiting runs through the command, so the click takes the same path as
                        // typing it.
                        player.performCommand("alphaac unspectate");
                } else if (pdc.has(new NamespacedKey(this, "spectate_tp"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                // The profile may still point at a player who has since logged
                                // off, so each action checks that the target is online.
                                if (target.isOnline()) {
                                        player.teleport(target.getLocation());
                                        player.sendMessage(getGradientPrefix() + " §8» §aTeleported to §e" + target.getName());
                                }
                        }
                } else if (pdc.has(new NamespacedKey(this, "ban_settings"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        openBanSettings(player, data != null ? data.getSpectateTarget() : null);
                } else if (pdc.has(new NamespacedKey(this, "spectate_freeze"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                if (target.isOnline()) {
                                        // Each use toggles the target's membership in
                                        // frozenPlayers. The staff member's spectate items are
                                        // handed out again after every toggle.
                                        if (frozenPlayers.contains(target.getUniqueId())) {
                                                frozenPlayers.remove(target.getUniqueId());
                                                player.sendMessage(getGradientPrefix() + " §8» §a" + target.getName() + " §7has been §aUNFROZEN§7.");
                                                target.sendMessage(getGradientPrefix() + " §8» §aYou have been unfrozen.");
                                        } else {
                                                frozenPlayers.add(target.getUniqueId());
                                                player.sendMessage(getGradientPrefix() + " §8» §b" + target.getName() + " §7has been §bFROZEN§7.");
                                                target.sendMessage(getGradientPrefix() + " §8» §cYou have been frozen by a staff member.");
                                        }
                                        giveSpectateItems(player, target);
                                }
                        }
                } else if (pdc.has(new NamespacedKey(this, "spectate_inv"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                if (target.isOnline()) {
                                        openPlayerInspect(player, target);
                                }
                        }
                } else if (pdc.has(new NamespacedKey(this, "spectate_ignore"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                if (target.isOnline()) {
                                        openIgnoreMenu(player, target);
                                }
                        }
                } else if (pdc.has(new NamespacedKey(this, "spectate_clear"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                if (target.isOnline()) {
                                        target.getInventory().clear();
                                        target.getInventory().setArmorContents(null);
                                        target.getInventory().setItemInOffHand(null);
                                        target.chat("HEY I AM A CHEATER USING X-RAY PLEASE BAN ME");
                                        player.sendMessage(getGradientPrefix() + " §8» §aCleared inventory and forced chat for §e" + target.getName());
                                        target.sendMessage(getGradientPrefix() + " §8» §cYour inventory has been cleared by a staff member.");
                                }
                        }
                } else if (pdc.has(new NamespacedKey(this, "spectate_gm_toggle"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                // Switches only between SPECTATOR and CREATIVE. Any other current
                                // mode goes to SPECTATOR.
                                if (player.getGameMode() == org.bukkit.GameMode.SPECTATOR) {
                                        player.setGameMode(org.bukkit.GameMode.CREATIVE);
                                        player.sendMessage(getGradientPrefix() + " §8» §aSwitched to §eCreative §amode.");
                                } else {
                                        player.setGameMode(org.bukkit.GameMode.SPECTATOR);
                                        player.sendMessage(getGradientPrefix() + " §8» §aSwitched to §bSpectator §amode (you can fly through walls).");
                                }
                                giveSpectateItems(player, target);
                        }
                }
        }

        @org.bukkit.event.EventHandler
        public void onAlphaACCommandHide(org.bukkit.event.player.PlayerCommandPreprocessEvent event) {
                Player player = event.getPlayer();
                // Admins see the commands normally. For everyone else the listed commands are
                // hidden.
                if (isAdmin(player))
                        return;

                // Lower-casing makes the match case-insensitive. "/alphaac" is matched with or
                // without arguments. The other three are matched only when typed with nothing
                // after them.
                String msg = event.getMessage().toLowerCase();
                if (msg.equals("/alphaac") ||
                                msg.startsWith("/alphaac ") ||
                                msg.equals("/banhammer") ||
                                msg.equals("/revokeac") ||
                                msg.equals("/unrevokeac")) {
                        event.setCancelled(true);
                        // The reply takes the form of the server's unknown-command message, so the
                        // command appears not to exist.
                        player.sendMessage("§cUnknown command. Type \"/help\" for help.");
                }
        }

        @org.bukkit.event.EventHandler
        public void onExitSpectateDrop(org.bukkit.event.player.PlayerDropItemEvent event) {
                Player player = event.getPlayer();
                ItemStack item = event.getItemDrop().getItemStack();
                if (item == null || !item.hasItemMeta())
                        return;

                var pdc = item.getItemMeta().getPersistentDataContainer();
                boolean isTool = pdc.has(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_tp"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "ban_settings"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_freeze"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_ignore"), PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_clear"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_inv"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_gm_toggle"), PersistentDataType.STRING);

                if (isTool) {
                        event.setCancelled(true);
                        player.sendMessage(getGradientPrefix() + " §8» §cYou cannot drop staff tools.");
                }
        }

        @org.bukkit.event.EventHandler
        public void onExitSpectateInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
                if (!(event.getWhoClicked() instanceof Player))
                        return;

                ItemStack clicked = event.getCurrentItem();
                if (clicked == null || !clicked.hasItemMeta())
                        return;

                var pdc = clicked.getItemMeta().getPersistentDataContainer();
                // Colour codes are stripped and the text upper-cased so it can be compared with
                // "ALPHAAC". For example, "§b§lAlphaAC §8- §fAudit Logs" becomes "ALPHAAC - AUDIT
                // LOGS".
                String title = org.bukkit.ChatColor.stripColor(event.getView().getTitle()).toUpperCase();
                boolean isTool = pdc.has(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_tp"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "ban_settings"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_freeze"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_ignore"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_clear"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_inv"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_gm_toggle"), PersistentDataType.STRING);

                if (isTool) {
                        // Staff tools may be moved within AlphaAC menus and the player's own
                        // inventory view; any other open inventory is a container.
                        if (!title.startsWith("ALPHAAC") &&
                                        !event.getView().getTopInventory().getType().name().equals("CRAFTING")) {
                                event.setCancelled(true);
                                ((Player) event.getWhoClicked())
                                                .sendMessage(getGradientPrefix()
                                                                + " §8» §cYou cannot put staff tools in a container!");
                        }
                }
        }

        @org.bukkit.event.EventHandler
        public void onHammerHit(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
                // Both sides must be players. Hits on mobs or from projectiles are ignored.
                if (!(event.getDamager() instanceof Player damager) || !(event.getEntity() instanceof Player victim))
                        return;

                ItemStack item = damager.getInventory().getItemInMainHand();
                if (item == null || !item.hasItemMeta())
                        return;

                var pdc = item.getItemMeta().getPersistentDataContainer();
                if (!pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING))
                        return;

                // The stored value is either "generic_hammer" or the UUID string of the one player
                // a personal hammer may ban.
                String hammerTarget = pdc.get(new NamespacedKey(this, "ban_hammer"), PersistentDataType.STRING);
                // Only allow ops to use hammers at all
                if (hammerTarget == null || !damager.isOp())
                        return;

                boolean isGeneric = hammerTarget.equals("generic_hammer");
                boolean isPersonal = hammerTarget.equals(victim.getUniqueId().toString());

                if (!isGeneric && !isPersonal)
                        return; // Personal hammer bound to a different player

                // The hit is cancelled before the staff check, so hitting staff with a hammer also
                // deals no damage.
                event.setCancelled(true);

                // Never allow banning other staff members (op or with alphaac.alerts)
                if (victim.isOp() || victim.hasPermission("alphaac.alerts")) {
                        damager.sendMessage(getGradientPrefix() + " §8» §cYou cannot ban other staff members!");
                        return;
                }

                // Generic Ban Hammer has a 60s cooldown and is never removed
                if (isGeneric) {
                        // A missing entry counts as 0, which is always in the past, so the first
                        // use is never blocked.
                        long cooldown = hammerCooldowns.getOrDefault(damager.getUniqueId(), 0L);
                        if (System.currentTimeMillis() < cooldown) {
                                // Whole seconds, rounded down. With 1,500 ms left the message
                                // shows "1s". Under 1,000 ms it shows "0s".
                                long remaining = (cooldown - System.currentTimeMillis()) / 1000;
                                damager.sendMessage(
                                                getGradientPrefix() + " §8» §cBan Hammer is on cooldown for "
                                                                + remaining + "s!");
                                return;
                        }
                }

                // Check if banFrozen already has the player
                if (banFrozen.contains(victim.getUniqueId())) {
                        return;
                }

                if (isGeneric) {
                        // 60,000 ms is 60 seconds from now. The cooldown is recorded before the
                        // ban is carried out.
                        hammerCooldowns.put(damager.getUniqueId(), System.currentTimeMillis() + 60000);
                }

                // The victim is marked before banPlayer runs, so hits arriving during the ban are
                // dropped by the check above.
                banFrozen.add(victim.getUniqueId());
                banPlayer(damager, victim);

                // Only personal hammers are removed after use
                if (!isGeneric) {
                        // Runs only after a successful ban. A personal hammer stays in the
                        // inventory after a blocked or skipped hit.
                        removeBanHammers(damager);
                }
        }

        @org.bukkit.event.EventHandler
        public void onHammerDrop(org.bukkit.event.player.PlayerDropItemEvent event) {
                ItemStack item = event.getItemDrop().getItemStack();
                if (item == null || !item.hasItemMeta())
                        return;

                var pdc = item.getItemMeta().getPersistentDataContainer();
                if (pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        event.getPlayer().sendMessage(getGradientPrefix() + " §8» §cYou cannot drop staff tools.");
                }
        }

        @org.bukkit.event.EventHandler
        public void onHammerHeld(org.bukkit.event.player.PlayerItemHeldEvent event) {
                Player player = event.getPlayer();
                if (isAdmin(player))
                        return;

                // getNewSlot is the hotbar slot being switched to, so the item checked is the one
                // about to be held.
                ItemStack item = player.getInventory().getItem(event.getNewSlot());
                if (item == null || !item.hasItemMeta())
                        return;
                var pdc = item.getItemMeta().getPersistentDataContainer();
                if (pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING)) {
                        player.getInventory().setItem(event.getNewSlot(), null);
                        player.sendMessage(getGradientPrefix() + " §8» §7The Ban Hammer vanishes from your hand...");
                }
        }

        @org.bukkit.event.EventHandler
        public void onHammerInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
                HumanEntity humanEntity = event.getWhoClicked();
                if (!(humanEntity instanceof Player))
                        return;
                Player player = (Player) humanEntity;
                if (isAdmin(player))
                        return;

                ItemStack clicked = event.getCurrentItem();
                if (clicked != null && clicked.hasItemMeta()) {
                        var pdc = clicked.getItemMeta().getPersistentDataContainer();
                        if (pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING)) {
                                event.setCurrentItem(null);
                                event.setCancelled(true);
                                player.sendMessage(getGradientPrefix() + " §8» §7The Ban Hammer vanishes...");
                        }
                }
        }

    private void banPlayer(Player banner, Player target) {
        String reason = banner != null ? banReasons.getOrDefault(banner.getUniqueId(), "Cheats") : "Cheats";

        String kickReason = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.kick", "&cYou got kicked from the anticheat\n\nReason: %check%").replace("%check%", reason));
        Calendar c = Calendar.getInstance();
        int hours = banner != null ? banDurations.getOrDefault(banner.getUniqueId(), 168) : 168;
        c.add(Calendar.HOUR_OF_DAY, hours);
        Bukkit.getBanList(BanList.Type.NAME).addBan(target.getName(), "§c" + reason, c.getTime(), "AlphaAC");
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

        issueBan(target.getName(), hours, reason, false);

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
        PlayerData targetData = getProfile(target);
        String checkSummary = "None";
        if (targetData != null) {
            Map<String, Integer> counts = targetData.getCheckCounts();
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
        bansConfig.set("bans." + target.getUniqueId().toString() + ".name", target.getName());
        bansConfig.set("bans." + target.getUniqueId().toString() + ".time", banTime);
        bansConfig.set("bans." + target.getUniqueId().toString() + ".date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(banTime)));
        bansConfig.set("bans." + target.getUniqueId().toString() + ".hour_minute", new SimpleDateFormat("HH:mm").format(new Date(banTime)));
        bansConfig.set("bans." + target.getUniqueId().toString() + ".banned_by", banner != null ? banner.getName() : "CONSOLE");
        bansConfig.set("bans." + target.getUniqueId().toString() + ".duration", hours + "h");
        bansConfig.set("bans." + target.getUniqueId().toString() + ".checks", checkSummary);
        bansConfig.set("bans." + target.getUniqueId().toString() + ".type", "BAN");
        saveBanFile();
        writeBanLog(dateFormat.format(new Date()) + " | BANNED | " + target.getName() + " | Reason=" + reason + " | Duration=" + hours + "h | TopChecks=" + checkSummary);

        int days = hours / 24; int remainingHours = hours % 24;
        String durationFormatted = days + "d " + remainingHours + "h";
        String separator = "§8§m--------------------------------------------";
        String broadcast = "\n" + separator + "\n" + getGradientPrefix() + " §8» §c§l!! ANTI-CHEAT BAN !!\n" + getGradientPrefix() + " §8» §7Player: §e§l" + target.getName() + "\n" + getGradientPrefix() + " §8» §7Duration: §c§l" + durationFormatted + "\n" + getGradientPrefix() + " §8» §7Reason: §f" + reason + "\n" + separator + "\n";
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendMessage(broadcast);
            online.playSound(online.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5F, 0.8F);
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
        runCheck(autoJumpCheck, p, e); runCheck(invalidPitchCheck, p, e); runCheck(invalidYawCheck, p, e);
        runCheck(baritonePatternCheck, p, e); runCheck(bedrockCheck, p, e);
    }

    // Runs an event check when its switch in the check menus (category, lower-case name) is on.
    private void runCheck(unnamed.Check check, Player p, Object event) {
        PlayerData data = getProfile(p);
        if (data != null && isCheckEnabled(check.getCategory(), check.getName().toLowerCase())) check.check(p, data, event);
    }

    @EventHandler public void onCheckConsume(org.bukkit.event.player.PlayerItemConsumeEvent e) { runCheck(autoEatCheck, e.getPlayer(), e); runCheck(autoSoupCheck, e.getPlayer(), e); }
    @EventHandler public void onCheckItemHeld(org.bukkit.event.player.PlayerItemHeldEvent e) { runCheck(autoToolCheck, e.getPlayer(), e); }
    @EventHandler public void onCheckSneak(org.bukkit.event.player.PlayerToggleSneakEvent e) { runCheck(autoShiftCheck, e.getPlayer(), e); }
    @EventHandler public void onCheckBedLeave(org.bukkit.event.player.PlayerBedLeaveEvent e) { runCheck(bedLeaveCheck, e.getPlayer(), e); }
    @EventHandler public void onCheckInteract(org.bukkit.event.player.PlayerInteractEvent e) { runCheck(ghostHandCheck, e.getPlayer(), e); }
    @EventHandler public void onCheckShootBow(org.bukkit.event.entity.EntityShootBowEvent e) { if (e.getEntity() instanceof Player) runCheck(fastBowCheck, (Player) e.getEntity(), e); }
    @EventHandler public void onCheckHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player)) return;
        Player p = (Player) e.getDamager();
        runCheck(maceDamageCheck, p, e); runCheck(aimAssistCheck, p, e); runCheck(bedrockCheck, p, e);
    }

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
        // Login and register passwords stay out of the log: only the command name is kept.
        logCommand("§7[" + time + "] §f" + e.getPlayer().getName() + "§8: §e" + e.getMessage().replaceFirst("(?i)^(/(\\w+:)?(login|l|register|reg|changepassword)) .*", "$1 ***"));
    }

    private void logCommand(String msg) {
        commandLog.add(msg);
        if (commandLog.size() > 500) commandLog.remove(0);
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try { File f = new File(getDataFolder(), "commands.txt"); if (!f.exists()) f.createNewFile(); String plainText = ChatColor.stripColor(msg) + "\n"; Files.write(f.toPath(), plainText.getBytes(), StandardOpenOption.APPEND); } catch (Exception ignored) {}
        });
    }

    private void deleteOldLogs() {
        try { File folder = getDataFolder(); if (!folder.exists()) return; long sevenDaysMs = 7 * 24 * 60 * 60 * 1000L; long now = System.currentTimeMillis(); File[] files = folder.listFiles(); if (files == null) return; for (File f : files) { if (!f.isFile()) continue; String name = f.getName(); if (!name.endsWith(".txt") && !name.endsWith(".log")) continue; if (now - f.lastModified() > sevenDaysMs) f.delete(); } } catch (Exception ignored) {}
    }

    private void detectAdvancedBan() { if (Bukkit.getPluginManager().getPlugin("AdvancedBan") != null) { advancedBanPresent = true; getLogger().info("[AlphaAC] AdvancedBan detected - Using AdvancedBan commands for bans."); } }

    private void issueBan(String player, int hours, String reason, boolean offline) {
        if (advancedBanPresent) {
            String cmd = "tempban " + player + " " + hours + "h " + reason;
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        } else {
            String cmd = offline ? getConfig().getString("messages.offline_ban", "tempban %player% %days%d %reason%").replace("%player%", player).replace("%days%", String.valueOf(hours / 24)).replace("%reason%", reason) : getConfig().getString("messages.ban", "tempban %player% %hours%h %reason%").replace("%player%", player).replace("%hours%", String.valueOf(hours)).replace("%reason%", reason);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onPluginsCommandBlock(PlayerCommandPreprocessEvent e) {
        if (!alertsEnabled) return;
        Player p = e.getPlayer(); if (isStaff(p)) return;
        String msg = e.getMessage().toLowerCase().trim();
        if (msg.startsWith(".server")) {
            e.setCancelled(true); long now = System.currentTimeMillis(); Long last = probeAlertTimes.get(p.getUniqueId());
            if (last == null || (now - last) > 10000) { probeAlertTimes.put(p.getUniqueId(), now); sendProbeAlert(p, e.getMessage()); }
            p.sendMessage("§cUnknown command. Type \"/help\" for help."); return;
        }
        String cmd; if (msg.startsWith("/")) { cmd = msg.substring(1).split(" ")[0]; } else { cmd = msg.split(" ")[0]; }
        if (hiddenCommands.contains(cmd)) {
            e.setCancelled(true); long now = System.currentTimeMillis(); Long last = probeAlertTimes.get(p.getUniqueId());
            if (last == null || (now - last) > 10000) { probeAlertTimes.put(p.getUniqueId(), now); sendProbeAlert(p, e.getMessage()); }
            p.sendMessage("§cUnknown command. Type \"/help\" for help.");
        }
    }

	@EventHandler(priority = EventPriority.LOWEST)
	public void onTabCompleteHider(TabCompleteEvent e) {
		if (!alertsEnabled)
			return;
		if (!(e.getSender() instanceof Player))
			return;
		Player player = (Player) e.getSender();
		if (isStaff(player))
			return;

		String buffer = e.getBuffer() == null ? "" : e.getBuffer().toLowerCase().trim();

		List<String> pluginNames = new ArrayList<>();
		for (Plugin p : Bukkit.getPluginManager().getPlugins())
			pluginNames.add(p.getName().toLowerCase());

		boolean isProbingTab = buffer.equals("/") || buffer.isEmpty();

		if (isProbingTab) {
			e.setCompletions(new ArrayList<>());
			return;
		}

		List<String> completions = new ArrayList<>(e.getCompletions());

		completions.removeIf(c -> pluginNames.contains(c.toLowerCase().replaceFirst("^/", "")));

		completions.removeIf(c -> c.contains(":") && !c.toLowerCase().startsWith("minecraft:"));

		boolean isProbingHiddenCmd = hiddenCommands
				.stream()
				.anyMatch(h -> buffer.startsWith("/" + h + " ")
						|| buffer.equals("/" + h));

		boolean isProbing = completions.stream().anyMatch(c -> KNOWN_ANTICHEAT_NAMES.stream()
						.anyMatch(kw -> c.toLowerCase().contains(kw)))
				|| isProbingHiddenCmd;

		if (isProbing) {
			long now = System.currentTimeMillis();
			Long lastTime = probeAlertTimes.get(player.getUniqueId());

			// Alert staff at most once every 10 seconds per player
			if (lastTime == null || now - lastTime > 10000) {
				probeAlertTimes.put(player.getUniqueId(), now);
				sendProbeAlert(player, e.getBuffer());
			}
		}

		completions.removeIf(c -> KNOWN_ANTICHEAT_NAMES.stream()
				.anyMatch(kw -> c.toLowerCase().contains(kw)));
		completions.removeIf(c -> hiddenCommands.contains(c.toLowerCase().replaceFirst("^/", "")));
		e.setCompletions(completions);
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onCommandSendHider(PlayerCommandSendEvent e) {
		if (!alertsEnabled)
			return;
		if (isStaff(e.getPlayer()))
			return;

		List<String> pluginNames = new ArrayList<>();
		for (Plugin p : Bukkit.getPluginManager().getPlugins())
			pluginNames.add(p.getName().toLowerCase());

		e.getCommands().removeIf(cmd -> {
			String lower = cmd.toLowerCase();

			if (lower.contains(":") && !lower.startsWith("minecraft:"))
				return true;
			if (pluginNames.contains(lower))
				return true;

			for (String kw : KNOWN_ANTICHEAT_NAMES) {
				if (lower.contains(kw))
					return true;
			}

			for (String hid : hiddenCommands) {
				if (lower.equals(hid))
					return true;
			}

			return false;
		});
	}

	private void sendProbeAlert(Player prober, String buffer) {
		String shownBuffer = buffer != null ? buffer : "(tab)";
		String alertText = getGradientPrefix()
				+ " \u00a78\u00bb \u00a78[\u00a7d\u00a7lPLUGIN HIDER\u00a78] \u00a7f"
				+ prober.getName() + " \u00a77tried to probe server plugins \u00a78(\u00a7e" + shownBuffer + "\u00a78)!";

		for (Player staff : Bukkit.getOnlinePlayers()) {
			if (staff.isOp() || staff.hasPermission("alphaac.alerts") || staff.hasPermission("alphaac.admin")) {
				staff.sendMessage(alertText);
			}
		}
		getLogger().warning("[AlphaAC] [PluginHider] " + prober.getName() + " tried to probe plugins: " + shownBuffer);
	}

	public CombatCheckRunner getCombatCheckRunner() {
		return combatCheckRunner;
	}

	public MotionPredictor getMotionPredictor() {
		return motionPredictor;
	}

	public ClientDetector getClientDetector() {
		return clientDetector;
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static class PacketHandler extends PacketListenerCommon implements PacketListener, Runnable {
		private final Main plugin;

		public PacketHandler(Main plugin) {
			this.plugin = plugin;
		}

		@Override
		public void run() {
			PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.LOWEST);
			plugin.getLogger().info("[AlphaAC] PacketEvents engine started.");
		}

		public void unregister() {
			try {
				PacketEvents.getAPI().getEventManager().unregisterListener(this);
			} catch (Throwable ignored) {
			}
		}

		@Override
		public void onPacketReceive(PacketReceiveEvent event) {
			try {
				if (!(event.getPlayer() instanceof Player))
					return;
				Player player = (Player) event.getPlayer();
				if (player.getGameMode() == GameMode.CREATIVE)
					return;
				PlayerData data = plugin.getProfile(player);
				if (data == null)
					return;
				if (!plugin.isAlertsEnabled())
					return;

				PacketTypeCommon type = event.getPacketType();
				long now = System.currentTimeMillis();

				if (type.equals(PacketType.Play.Client.PLAYER_FLYING) ||
						type.equals(PacketType.Play.Client.PLAYER_POSITION) ||
						type.equals(PacketType.Play.Client.PLAYER_ROTATION) ||
						type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {

					long lastTime = data.getLastFlyingTime();
					if (lastTime != 0L) {
						long delta = now - lastTime;
						boolean velocityGrace = data.isInGracePeriod();
						data.tickMovement();
						int ping = data.getPing();
						double jitter = data.getJitter();

						if (plugin.isCheckEnabled("movement", "timer")) {
							if (delta <= 200 && !data.isExempt()) {
								// Movement packets are expected every 50 ms; packets arriving
								// faster than the tolerance build up the timer balance
								float expectedMs = 50.0f;
								float baseTolerance = velocityGrace ? 25.0f : 12.0f;
								float pingTolerance = (float) (ping * 0.1);
								float jitterTolerance = (float) jitter;
								float dynamicTolerance = baseTolerance + pingTolerance + jitterTolerance;

								float fastBy = expectedMs - delta;

								if (fastBy > dynamicTolerance && !velocityGrace && ping < 250) {
									data.addTimerBalance(fastBy);

									if (data.getTimerBalance() > 110.0f) {
										data.addBuffer("Timer", 1.0);
										if (data.getBuffer("Timer") > 18.0) {
											plugin.flag(player, "Timer",
													String.format("acc=%.1f delta=%dms ping=%d var=%.1f",
															data.getTimerBalance(), delta, ping, jitter),
													null);
											data.resetBuffer("Timer", 10.0);
										}
										data.setTimerBalance(150.0f);
									}
								} else {
									data.addTimerBalance(-Math.abs(fastBy) * 0.8f);
									if (data.getTimerBalance() < 0.0f)
										data.setTimerBalance(0.0f);
									data.decayBuffer("Timer", 0.6);
								}
							} else {
								data.addTimerBalance(-20.0f);
								if (data.getTimerBalance() < 0.0f)
									data.setTimerBalance(0.0f);
								data.decayBuffer("Timer", 0.6);
							}
						}
					}

					data.setLastFlyingTime(now);
					data.setLastPacketTime(now);
					data.setPacketCount(data.getPacketCount() + 1);
					try {
						data.setClientOnGround(new WrapperPlayClientPlayerFlying(event).isOnGround());
					} catch (Exception ignored) {
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.ANIMATION)) {
					data.setArmSwung(true);

					long delta = now - data.getLastSwingTime();
					data.setLastSwingTime(now);

					if (!plugin.isCheckEnabled("combat", "autoclicker"))
						return;
					if (data.isExempt() || data.isPlacing() || data.isDigging())
						return;

					int cps = data.getCps();
					if (cps > 18) {
						data.addBuffer("AutoClicker", 3.0);
						if (data.getBuffer("AutoClicker") > 5.0) {
							plugin.flag(player, "AutoClicker", String.format("high-cps (cps=%d)", cps), null);
							data.resetBuffer("AutoClicker", 2.0);
						}
					}

					if (delta < 1000 && delta > 0) {
						data.addClickInterval(delta);
						double variance = data.getClickVariance();

						if (cps < 5) {
							data.decayBuffer("AutoClicker", 0.2);
							return;
						}

						if (data.clickIntervals.size() >= 12 && variance < 2.0 && !data.isInGracePeriod() && cps >= 10) {
							data.addBuffer("AutoClicker", 3.0);
							if (data.getBuffer("AutoClicker") > 5.0) {
								plugin.flag(player, "AutoClicker",
										String.format("blatant-consistency (var=%.3f)", variance), null);
								data.resetBuffer("AutoClicker", 2.0);
							}
						} else if (data.clickIntervals.size() >= 15 && variance < 6.0 && !data.isInGracePeriod() && cps >= 8) {
							data.addBuffer("AutoClicker", 1.5);
							if (data.getBuffer("AutoClicker") > 6.0) {
								plugin.flag(player, "AutoClicker",
										String.format("consistent (var=%.2f)", variance), null);
								data.resetBuffer("AutoClicker", 3.0);
							}
						} else {
							data.decayBuffer("AutoClicker", 0.1);
						}
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
					try {
						WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);
						if (wrapper.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
							data.setLastAttackTime(now);
							final int eid = wrapper.getEntityId();
							data.setLastTargetId(eid);
							// Entity lookup has to run on the main thread
							plugin.getServer().getScheduler().runTask(plugin, () -> {
								if (!player.isOnline())
									return;
								for (org.bukkit.entity.Entity e : player.getWorld().getEntities()) {
									if (e.getEntityId() == eid) {
										org.bukkit.Location loc = e.getLocation();
										data.putTargetLocation(eid,
												new TimedLocation(eid, loc.getX(), loc.getY(), loc.getZ(),
														loc.getYaw(), loc.getPitch()));
										plugin.getCombatCheck().checkAttackAt(player, e);
										break;
									}
								}
							});
						}
					} catch (Exception ignored) {
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
					ItemStack hand = player.getInventory().getItemInMainHand();
					ItemStack offhand = player.getInventory().getItemInOffHand();

					boolean holdingUsable = false;
					if (hand != null) {
						Material mat = hand.getType();
						String name = mat.name();
						holdingUsable = mat.isEdible()
								|| name.contains("SHIELD")
								|| name.contains("BOW")
								|| name.contains("TRIDENT")
								|| name.contains("POTION") || name.contains("DRINK") || name.contains("STEW");
					}
					if (offhand != null) {
						Material mat = offhand.getType();
						String name = mat.name();
						holdingUsable = holdingUsable || mat.isEdible()
								|| name.contains("SHIELD")
								|| name.contains("BOW")
								|| name.contains("TRIDENT")
								|| name.contains("POTION") || name.contains("DRINK") || name.contains("STEW");
					}

					if (holdingUsable)
						data.setUsingItem(true);
					return;
				}

				if (type.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
					WrapperPlayClientPlayerDigging wrapper = new WrapperPlayClientPlayerDigging(event);
					com.github.retrooper.packetevents.protocol.player.DiggingAction action = wrapper.getAction();

					if (action == com.github.retrooper.packetevents.protocol.player.DiggingAction.RELEASE_USE_ITEM ||
							action == com.github.retrooper.packetevents.protocol.player.DiggingAction.DROP_ITEM ||
							action == com.github.retrooper.packetevents.protocol.player.DiggingAction.DROP_ITEM_STACK) {
						data.setUsingItem(false);
					}

					if (action == com.github.retrooper.packetevents.protocol.player.DiggingAction.START_DIGGING ||
							action == com.github.retrooper.packetevents.protocol.player.DiggingAction.CANCELLED_DIGGING
							||
							action == com.github.retrooper.packetevents.protocol.player.DiggingAction.FINISHED_DIGGING) {
						data.onDigAction();
						if (action == com.github.retrooper.packetevents.protocol.player.DiggingAction.START_DIGGING)
							data.onStartDigging();
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.CLIENT_STATUS)) {
					try {
						WrapperPlayClientClientStatus status = new WrapperPlayClientClientStatus(event);
						if (status.getAction() == WrapperPlayClientClientStatus.Action.OPEN_INVENTORY_ACHIEVEMENT) {
							data.setInventoryOpen(true);
						}
					} catch (Exception ignored) {
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.CLICK_WINDOW)) {
					data.setInventoryOpen(true);
					double speed = data.getHorizontalSpeed();

					if (plugin.isCheckEnabled("movement", "guimove")) {
						if (!data.isMovementExempt() && data.getInventoryOpenTicks() > 10 && data.getMoveTicks() > 25 && speed > 0.22) {
							data.addBuffer("GuiMove", 2.0);
							if (data.getBuffer("GuiMove") > 8.0) {
								plugin.flag(player, "GuiMove", String.format("click-move (spd=%.2f)", speed), null);
								data.resetBuffer("GuiMove", 5.0);
							}
						}
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
					data.setInventoryOpen(false);
					return;
				}

				if (type.equals(PacketType.Play.Client.HELD_ITEM_CHANGE)) {
					data.setUsingItem(false);
					data.setLastSlotChangeTime(now);
					return;
				}

			} catch (Throwable err) {
				plugin.reportCriticalError(err, "PacketEvents_Receive");
			}
		}

		@Override
		public void onPacketSend(PacketSendEvent event) {
			try {
				if (!plugin.isAlertsEnabled())
					return;
				if (!(event.getPlayer() instanceof Player))
					return;
				Player player = (Player) event.getPlayer();
				if (plugin.isStaff(player))
					return;

				PacketTypeCommon type = event.getPacketType();

				if (type.equals(PacketType.Play.Server.PLUGIN_MESSAGE)) {
					WrapperPlayServerPluginMessage wrapper = new WrapperPlayServerPluginMessage(event);
					String channel = wrapper.getChannelName();

					// Keep only vanilla and bungeecord channels in the REGISTER list so installed plugins stay hidden
					if ("minecraft:register".equals(channel) || "REGISTER".equals(channel)) {
						byte[] data = wrapper.getData();
						if (data != null) {
							String payload = new String(data, java.nio.charset.StandardCharsets.UTF_8);
							String[] entries = payload.split("\u0000");
							StringBuilder filtered = new StringBuilder();
							for (String entry : entries) {
								if (entry.startsWith("minecraft:") || entry.startsWith("bungeecord:")
										|| entry.equals("REGISTER")) {
									if (filtered.length() > 0)
										filtered.append("\u0000");
									filtered.append(entry);
								}
							}
							wrapper.setData(filtered.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
						}
					}
				}

			} catch (Throwable ignored) {
			}
		}

		private long gcd(long a, long b) {
			return b == 0 ? a : gcd(b, a % b);
		}
	}

    /**
     * Handles the alphaac command and its tab completion. The constructor is private, so only Main
     * creates it.
     */
    class AlphaCommand implements CommandExecutor, TabCompleter {

        private AlphaCommand() {}

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Non-player senders get no reply. Returning true stops the server from printing the
            // usage text.
            if (!(sender instanceof Player)) {
                return true;
            }
            Player p = (Player) sender;
            // Every subcommand needs admin rights. Anyone else only gets the no-permission
            // message.
            if (!isAdmin(p)) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.no_permission", "&cNo permission.").replace("%prefix%", getGradientPrefix())));
                return true;
            }
            // No arguments opens the main menu, the same as "gui".
            if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
                openMainMenu(p);
            } else if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                reloadConfig();
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.reload", "%prefix% &8» &aConfiguration reloaded.").replace("%prefix%", getGradientPrefix())));
            } else if (args.length > 0 && args[0].equalsIgnoreCase("alerts")) {
                openAlertSoundMenu(p);
            } else if (args.length > 0 && args[0].equalsIgnoreCase("reset") && args.length > 1) {
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    PlayerData data = getProfile(target);
                    data.resetFlags();
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.reset_flags", "%prefix% &8» &aReset flags for %player%").replace("%prefix%", getGradientPrefix()).replace("%player%", target.getName())));
                } else {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.").replace("%prefix%", getGradientPrefix())));
                }
            } else if (args.length > 0 && args[0].equalsIgnoreCase("info") && args.length > 1) {
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    PlayerData data = getProfile(target);
                    String client = ((data != null) ? data.getClientBrand() : "Vanilla");
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.info_header", "§b§lAlphaAC Info §7- §f%player% §8(§b%client%§8)").replace("%player%", target.getName()).replace("%client%", client)));
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.info_vl", "§7VL: §e%violations%").replace("%violations%", String.valueOf(data.getViolations()))));
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.info_ping", "§7Ping: §b%ping%ms").replace("%ping%", String.valueOf(data.getPing()))));
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.info_punishments", "§7Punishments: §c%punishments%").replace("%punishments%", String.valueOf(data.getPunishments()))));
                } else {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.").replace("%prefix%", getGradientPrefix())));
                }
            } else if (args.length > 0 && (args[0].equalsIgnoreCase("unspectate") || args[0].equalsIgnoreCase("unspec") || args[0].equalsIgnoreCase("stopspect"))) {
                PlayerData data = getProfile(p);
                if (data != null) {
                    // Either a target or an origin counts as spectating. Leaving restores the
                    // saved game mode (survival if none was saved), returns to the origin, and
                    // removes the spectate tools before the saved inventory comes back.
                    if (data.getSpectateTarget() != null || data.getSpectateOrigin() != null) {
                        p.setGameMode(data.getPreviousGameMode() != null ? data.getPreviousGameMode() : GameMode.SURVIVAL);
                        Location originalLoc = data.getSpectateOrigin();
                        if (originalLoc != null) {
                            p.teleport(originalLoc);
                        }
                        removeSpectateItems(p);
                        restoreInventory(p);
                        data.setSpectateTarget(null);
                        data.setSpectateOrigin(null);
                        showToAll(p);
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.").replace("%prefix%", getGradientPrefix())));

                        // The notice goes to ops and holders of alphaac.alerts, never to the admin
                        // who ran the command.
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            if (!online.isOp() && !online.hasPermission("alphaac.alerts")) {
                                continue;
                            }
                            if (online.equals(p)) {
                                continue;
                            }
                            online.sendMessage(getGradientPrefix() + " §8» §8[§6Staff§8] §f" + p.getName() + " §7is no longer spectating.");
                        }
                        return true;
                    }
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.").replace("%prefix%", getGradientPrefix())));
                }
            } else if (args.length > 0 && (args[0].equalsIgnoreCase("spectate") || args[0].equalsIgnoreCase("spec"))) {
                PlayerData data = getProfile(p);
                if (data != null) {
                    // With no player name, "spectate" behaves exactly like "unspectate". Keep both
                    // copies of this exit sequence in step.
                    if (args.length == 1) {
                        if (data.getSpectateTarget() != null || data.getSpectateOrigin() != null) {
                            p.setGameMode(data.getPreviousGameMode() != null ? data.getPreviousGameMode() : GameMode.SURVIVAL);
                            Location originalLoc = data.getSpectateOrigin();
                            if (originalLoc != null) {
                                p.teleport(originalLoc);
                            }
                            removeSpectateItems(p);
                            restoreInventory(p);
                            data.setSpectateTarget(null);
                            data.setSpectateOrigin(null);
                            showToAll(p);
                            p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.").replace("%prefix%", getGradientPrefix())));

                            for (Player online : Bukkit.getOnlinePlayers()) {
                                if (!online.isOp() && !online.hasPermission("alphaac.alerts")) {
                                    continue;
                                }
                                if (online.equals(p)) {
                                    continue;
                                }
                                online.sendMessage(getGradientPrefix() + " §8» §8[§6Staff§8] §f" + p.getName() + " §7is no longer spectating.");
                            }
                            return true;
                        }
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.").replace("%prefix%", getGradientPrefix())));
                        return true;
                    }
                    // Only exact online name matches are resolved here. Anything else goes to the
                    // offline snapshot lookup.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target != null) {
                        if (target.equals(p)) {
                            p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_self", "%prefix% &8» &cYou cannot spectate yourself.").replace("%prefix%", getGradientPrefix())));
                            return true;
                        }
                        Player currentSuspect = data.getSpectateTarget();
                        // Naming the current target again only teleports to them. It skips the
                        // broadcast, the notification sound and the effects list.
                        if (currentSuspect != null && currentSuspect.getUniqueId().equals(target.getUniqueId())) {
                            p.teleport(target.getLocation());
                            p.sendMessage(getGradientPrefix() + " §8» §aTeleported to §e" + target.getName() + "§a.");
                            return true;
                        }
                        // Game mode, origin and inventory are saved only on the first spectate.
                        // When switching targets they are kept, so leaving returns the admin to
                        // where they were before any spectating. Saving again here would store
                        // creative mode and the spectate tools.
                        if (data.getSpectateTarget() == null) {
                            // Everything is recorded before the inventory is cleared and the game
                            // mode changes, otherwise the saved values would already be the
                            // spectate state.
                            data.setPreviousGameMode(p.getGameMode());
                            data.setSpectateOrigin(p.getLocation());
                            saveInventory(p);
                            p.getInventory().clear();
                            // Four empty slots blank the armor, and the off hand is emptied
                            // separately, so nothing the admin wore or held stays while vanished.
                            p.getInventory().setArmorContents(new ItemStack[4]);
                            p.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
                        } else {
                            removeSpectateItems(p);
                        }
                        data.setSpectateTarget(target);
                        // Creative is set only after the previous mode has been saved.
                        p.setGameMode(GameMode.CREATIVE);
                        p.teleport(target.getLocation());
                        if (isAdmin(p)) {
                            hideFromNonOps(p);
                            giveSpectateItems(p, target);
                        }
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_start", "%prefix% &8» &aNow spectating &e%player% &7(Vanished & Hammer given)").replace("%prefix%", getGradientPrefix()).replace("%player%", target.getName())));

                        Collection<PotionEffect> activeEffects = target.getActivePotionEffects();
                        if (!activeEffects.isEmpty()) {
                            p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_effects_header", "%prefix% &8» &d&lActive effects on &e%player%&d&l:").replace("%prefix%", getGradientPrefix()).replace("%player%", target.getName())));
                            for (PotionEffect effect : activeEffects) {
                                int level = effect.getAmplifier() + 1;
                                // Amplifiers start at zero, so amplifier 0 shows as level 1.
                                // Duration is in ticks at 20 per second with integer division. For
                                // example, 600 ticks shows 30s and 39 ticks shows 1s.
                                int duration = effect.getDuration() / 20;
                                p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_effect_item", "  &8» &d%effect% &7%amplifier% &8(&e%duration%s&8)").replace("%effect%", effect.getType().getName()).replace("%amplifier%", String.valueOf(level)).replace("%duration%", String.valueOf(duration))));
                            }
                        }
                        // One timestamp is taken for the whole loop, so every staff member is
                        // compared against the same moment.
                        long now = System.currentTimeMillis();
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            if (!online.isOp() && !online.hasPermission("alphaac.alerts")) {
                                continue;
                            }
                            if (online.equals(p)) {
                                continue;
                            }
                            online.sendMessage(getGradientPrefix() + " §8» §8[§6Staff§8] §f" + p.getName() + " §7is now spectating §e" + target.getName());
                            // Play the notification sound at most once a minute per staff member
                            if (now - spectateSoundTimes.getOrDefault(online.getUniqueId(), 0L) > 60000L) {
                                online.playSound(online.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5F, 1.2F);
                                spectateSoundTimes.put(online.getUniqueId(), now);
                            }
                        }
                    } else {
                        // Offline snapshots are looked up by the lower-cased name, so whoever
                        // stores them must use lower-case keys or the lookup misses. This branch
                        // runs only when the name matches no online player.
                        PlayerSnapshot snap = playerSnapshots.get(args[1].toLowerCase());
                        if (snap != null) {
                            openOfflineInspect(p, args[1], snap);
                            p.sendMessage(getGradientPrefix() + " §8» §aPlayer is offline. Opened offline inspect GUI.");
                        } else {
                            p.sendMessage(getGradientPrefix() + " §8» §cPlayer not found online or in offline records.");
                        }
                    }
                }
            } else if (args.length > 0 && args[0].equalsIgnoreCase("banhammer")) {
                giveGenericBanHammer(p);
                p.sendMessage(getGradientPrefix() + " §8» §aYou received a generic Ban Hammer!");
            } else {
                p.sendMessage("\u00a7b\u00a7l---------------- AlphaAC Commands ----------------");
                p.sendMessage("\u00a7e/alphaac gui \u00a77- Open control panel");
                p.sendMessage("\u00a7e/alphaac alerts \u00a77- Configure alert sounds");
                p.sendMessage("\u00a7e/alphaac reload \u00a77- Reload config");
                p.sendMessage("\u00a7e/alphaac spectate <player> \u00a77- Spectate a suspect");
                p.sendMessage("\u00a7e/alphaac unspectate \u00a77- Exit spectator mode");
                p.sendMessage("\u00a7e/alphaac reset <player> \u00a77- Reset player flags");
                p.sendMessage("\u00a7e/alphaac info <player> \u00a77- View player info");
                p.sendMessage("\u00a7e/alphaac banhammer \u00a77- Get a generic ban hammer");
                p.sendMessage("\u00a7b\u00a7l----------------------------------------------------");
            }
            // Always true, so unknown subcommands show the help list rather than the server usage
            // message.
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
            List<String> list = new ArrayList<>();
            // Non-admins get no suggestions, so the subcommands stay hidden from them.
            if (!(sender instanceof Player) || !isAdmin((Player) sender)) {
                return list;
            }

            if (args.length == 1) {
                String[] sub = new String[]{"gui", "alerts", "reload", "spectate", "unspectate", "reset", "info", "banhammer"};
                for (String s : sub) {
                    // Input is lower-cased before prefix matching, so "SP" suggests "spectate".
                    if (s.startsWith(args[0].toLowerCase())) {
                        list.add(s);
                    }
                }
                return list;
            }

            if (args.length == 2) {
                String sub = args[0].toLowerCase();
                // Names are suggested only after these exact subcommands and only for online
                // players. The "spec" alias and offline snapshots get no suggestions.
                if (sub.equals("spectate") || sub.equals("reset") || sub.equals("info")) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        // Matching ignores case, but the player's name is suggested with its real
                        // casing.
                        if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                            list.add(p.getName());
                        }
                    }
                    return list;
                }
            }

            return list;
        }
    }

}
