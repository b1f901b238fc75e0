package com.alpha.alphaac;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

import unnamed.AlertManager;
import unnamed.AutoTotemCheck;
import unnamed.BanListMenu;
import unnamed.BehavioralBaseline;
import unnamed.BlockChecks;
import unnamed.CheckRegistry;
import unnamed.ChestStealerCheck;
import unnamed.ClientDetector;
import unnamed.CombatCheckRunner;
import unnamed.DataStore;
import unnamed.EngineManager;
import unnamed.EntityLimiter;
import unnamed.MotionPredictor;
import unnamed.PathingCheck;
import unnamed.PingTracker;
import unnamed.PlayerData;
import unnamed.PlayerDataCleaner;
import unnamed.PlayerStateStore;
import unnamed.PunishmentManager;
import unnamed.RateLimitCheck;
import unnamed.StatsTracker;
import unnamed.TpsMonitor;
import unnamed.Utilities;
import unnamed.XrayCheck;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {
    public static final String VERSION = "0.40.10";
    public static final String BUILD_DATE = "2026-04-29";

    public static class PlayerSnapshot {
        public org.bukkit.inventory.ItemStack[] contents;
        public org.bukkit.inventory.ItemStack[] armor;
        public org.bukkit.inventory.ItemStack[] extraContents;
        public java.util.Collection<org.bukkit.potion.PotionEffect> potionEffects;
        public double health;
        public int foodLevel;
        public org.bukkit.GameMode gameMode;
        public org.bukkit.World world;
        public long savedAt; // timestamp in millis
    }

    // GUI Titles
    public static final String ANTI_LAG_TITLE = "§b§lAlphaAC §8- §fAnti-Lag Manager";
    public static final String IGNORE_ALERTS_LABEL = "§d§lIGNORE ALERTS";
    public static final String BAN_HAMMER_SETTINGS_TITLE = "§c§lAlphaAC §8- §fBan Hammer Settings";
    public static final String PRESET_SELECTION_TITLE = "§b§lAlphaAC §8- §fPreset Selection";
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

    private File configFile;
    /**
     * Holds the contents of bans.yml, not the plugin's config.yml that getConfig() returns after
     * reloadConfig().
     */
    private FileConfiguration config;
    private File dataFile;
    
    private static final java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private final List<String> pendingAlerts = new java.util.ArrayList<>();
    private final java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("HH:mm:ss");

    private static final String COMMAND_LOGS_TITLE = "§b§lAlphaAC §8- §fCommand Logs";

    private final java.util.Map<java.util.UUID, Long> lastActionTimes = new java.util.concurrent.ConcurrentHashMap<>();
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

    public final java.util.Map<String, PlayerSnapshot> playerSnapshots = new java.util.HashMap<>();

    private final java.util.Map<java.util.UUID, org.bukkit.inventory.ItemStack[]> savedContents = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<java.util.UUID, org.bukkit.inventory.ItemStack[]> savedArmor = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<java.util.UUID, org.bukkit.inventory.ItemStack> savedHeldItems = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<java.util.UUID, String> banReasons = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<java.util.UUID, Integer> banDurations = new java.util.concurrent.ConcurrentHashMap<>();
    
    private final java.util.Set<java.util.UUID> awaitingBanReason = new java.util.HashSet<>();
    public final java.util.Map<java.util.UUID, Long> lastActionTimes2 = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<java.util.UUID> markedPlayers = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    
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

    private DataStore combatProcessor;
    private AlertManager alertManager2;
    private PunishmentManager punishmentManager;
    private PlayerStateStore movementChecker;
    private boolean rollbackEnabled = false;
    private boolean alertsAllOps = true;
    public boolean alertsEnabled = true;
    private int punishmentResetTime = 180;
    private int activePresetMode = 1;

    private boolean packetHandling = false;
    private Object cleanupHandler = null;
    private int criticalErrorCount = 0;
    
    private final java.util.Map<java.util.UUID, PlayerData> openLogViews = new java.util.concurrent.ConcurrentHashMap<>();

    private CheckRegistry chatListener;
    private CombatCheckRunner checkManager;
    private MotionPredictor alertManager3;
    private StatsTracker statsTracker;
    private TpsMonitor alertDispatcher;
    private EngineManager engineManager;
    private Utilities consensusVoter;
    private ClientDetector banManager;
    private PathingCheck damageListener;
    private RateLimitCheck debugListener;
    private XrayCheck blockListener;
    private ChestStealerCheck chestStealerCheck;
    private AutoTotemCheck alertManager;
    private EntityLimiter itemListener;
    private PingTracker settingsManager;

    private unnamed.BlockChecks blockChecks;
    private BehavioralBaseline combatChecks;
    private PlayerDataCleaner playerDataCleaner;
    private BanListMenu menuHandler;

    private final java.util.Set<java.util.UUID> frozenPlayers = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    private void loadBanFile() {
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        configFile = new File(getDataFolder(), "bans.yml");
        if (!configFile.exists()) {
            try {
                if (configFile.createNewFile()) {
                    getLogger().info("Created bans.yml file.");
                }
            } catch (Exception e) {
                getLogger().severe("Could not create bans.yml: " + e.getMessage());
            }
        }
        config = YamlConfiguration.loadConfiguration(configFile);
        
        // Clean up expired ban entries and staff bans, restore missing ones
        boolean changed = false;
        long now = System.currentTimeMillis();
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The L suffix makes the product long
        // arithmetic.
        long sevenDays = 7 * 24 * 60 * 60 * 1000L;
        
        org.bukkit.configuration.ConfigurationSection bansSection = config.getConfigurationSection("bans");
        if (bansSection != null) {
            for (String key : bansSection.getKeys(false)) {
                String path = "bans." + key;
                // An entry without a time defaults to 0. The next check skips it, so it is never
                // expired, unbanned or restored.
                long time = config.getLong(path + ".time", 0);
                
                // If no time recorded, skip (leave for now)
                if (time == 0) continue;
                
                // Drop entries older than seven days
                if (now - time > sevenDays) {
                    config.set(path, null);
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
                        config.set(path, null);
                        changed = true;
                        String name = config.getString(path + ".name");
                        if (name != null) {
                            org.bukkit.Bukkit.getBanList(org.bukkit.BanList.Type.NAME).pardon(name);
                            getLogger().info("Automatically unbanned staff member: " + name);
                        }
                        continue;
                    }
                } catch (Exception ignored) {}
                
                // Restore ban if it exists in bans.yml but not in the server ban list
                String name = config.getString(path + ".name");
                if (name != null && !org.bukkit.Bukkit.getBanList(org.bukkit.BanList.Type.NAME).isBanned(name)) {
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
            config.save(configFile);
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
            try (java.io.BufferedWriter writer = new java.io.BufferedWriter(new java.io.FileWriter(dataFile, true))) {
                writer.write(text);
                writer.newLine();
            } catch (IOException e) {
                // Silently fail during shutdown to avoid spam
            }
            return;
        }
        
        // Asynchronous write
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try (java.io.BufferedWriter writer = new java.io.BufferedWriter(new java.io.FileWriter(dataFile, true))) {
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
                if (combatProcessor == null || chatListener == null) {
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
                    cleanupHandler = new PacketHandler(this);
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

    public PingTracker getSettingsManager() {
        return settingsManager;
    }

    public TpsMonitor getAlertDispatcher() {
        return alertDispatcher;
    }

    public BlockChecks getBlockChecks() {
        return blockChecks;
    }

    public BehavioralBaseline getCombatChecks() {
        return combatChecks;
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
        settingsManager = new PingTracker(this);
        itemListener = new EntityLimiter(this);
        menuHandler = new BanListMenu(this);
        checkManager = new CombatCheckRunner(this);
        alertManager3 = new MotionPredictor(this);
        banManager = new ClientDetector(this);
        // DataStore is built before CheckRegistry, because CheckRegistry receives it in its
        // constructor.
        combatProcessor = new DataStore(this);
        chatListener = new CheckRegistry(this, combatProcessor);
        alertManager2 = new AlertManager(this);
        punishmentManager = new unnamed.PunishmentManager(this);
        movementChecker = new PlayerStateStore(this);
        statsTracker = new StatsTracker(this);
        blockChecks = new unnamed.BlockChecks(this);
        combatChecks = new unnamed.BehavioralBaseline(this);
        playerDataCleaner = new unnamed.PlayerDataCleaner(this);
        engineManager = new EngineManager(this);
        consensusVoter = new unnamed.Utilities();
        damageListener = new PathingCheck(this);
        debugListener = new RateLimitCheck(this);
        blockListener = new XrayCheck(this);
        alertDispatcher = new TpsMonitor(this);
        chestStealerCheck = new ChestStealerCheck(this);
        alertManager = new AutoTotemCheck(this);

        // Initialize Queued Alert Dispatcher
        alertDispatcher.start();
        // Register native listeners for lifecycle events
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(itemListener, this);
        getServer().getPluginManager().registerEvents(combatProcessor, this);
        getServer().getPluginManager().registerEvents(chatListener, this);
        getServer().getPluginManager().registerEvents(damageListener, this);
        getServer().getPluginManager().registerEvents(debugListener, this); // Register Rate Limit
        getServer().getPluginManager().registerEvents(blockListener, this); // Register Xray
        
        getLogger().info("AlphaAC v" + VERSION + " is starting...");
        saveDefaultConfig();
        // saveDefaultConfig runs first, so reloadConfig reads a config.yml that exists on disk.
        reloadConfig();
        loadBanFile();
        
        // Always use PacketEvents for packet handling
        enablePacketHandling();
        
        detectAdvancedBan();
        
        // dataFile is assigned only here. writeViolationLog relies on it being set before any
        // violation is logged.
        loadViolationsLog();
        loadDefaultConfig();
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
        dataFile = new File(getDataFolder(), "violations_log.txt");
        if (!dataFile.exists()) {
            try {
                // createNewFile returns false when the file already exists. A creation failure is
                // ignored because later appends create the file anyway.
                if (dataFile.createNewFile()) {
                    getLogger().info("Created violations_log.txt file.");
                }
            } catch (IOException e) {}
        }
    }

}
