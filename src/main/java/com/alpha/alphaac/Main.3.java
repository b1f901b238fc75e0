package com.alpha.alphaac;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;
import unnamed.AlertManager;
import unnamed.CheckRegistry;
import unnamed.ClientDetector;
import unnamed.ConsensusVoter;
import unnamed.DataStore;
import unnamed.EngineManager;
import unnamed.PlayerData;
import unnamed.PlayerDataCleaner;
import unnamed.PlayerStateStore;
import unnamed.PunishmentManager;
import unnamed.StatsTracker;
import unnamed.TpsMonitor;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    // ── Version ────────────────────────────────────────────────────────────────
    public static final String VERSION    = "0.40.10";
    public static final String BUILD_DATE = "2026-04-29";

    // ── GUI titles ────────────────────────────────────────────────────────────
    public static final String ANTI_LAG_TITLE      = "§b§lAlphaAC §8- §fAnti-Lag Manager";
    public static final String IGNORE_ALERTS_TITLE = "§d§lIGNORE ALERTS";
    public static final String PLAYER_LIST_TITLE      = "§b§lAlphaAC §8- §fPlayer List";
    public static final String PLAYER_INSPECT_TITLE   = "§b§lAlphaAC §8- §fPlayer Inspect";
    public static final String SYSTEM_STATS_TITLE         = "§b§lAlphaAC §8- §fSystem Stats";
    public static final String ENGINE_ADVANCED_TITLE      = "§b§lAlphaAC §8- §fEngine Advanced";
    public static final String PUNISHMENT_TITLE           = "§b§lAlphaAC §8- §fPunishment";
    public static final String ALERT_SOUND_TITLE          = "§b§lAlphaAC §8- §fAlert Sound";
    public static final String COMBAT_CHECKS_TITLE        = "§b§lAlphaAC §8- §fCombat Checks";
    public static final String COMBAT_ADVANCED_TITLE      = "§b§lAlphaAC §8- §fCombat Advanced";
    public static final String MOVEMENT_CHECKS_TITLE      = "§b§lAlphaAC §8- §fMovement Checks";
    public static final String MOVEMENT_ADVANCED_TITLE    = "§b§lAlphaAC §8- §fMovement Advanced";
    public static final String BLOCK_CHECKS_TITLE         = "§b§lAlphaAC §8- §fBlock Checks";
    public static final String PUNISHED_PLAYERS_TITLE     = "§b§lAlphaAC §8- §fPunished Players";

    private FileConfiguration config;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static final List<String> KNOWN_ANTICHEAT_NAMES = Arrays.asList(
        "vulcan", "polar", "ncp", "matrix", "grim", "watchdog", "aac", "alphaac", "spark", "essentials"
    );
    /**
     * State captured at logout. extraContents is the ender chest.
     */
    public static class PlayerSnapshot {
        public ItemStack[]             contents;
        public ItemStack[]             armor;
        public ItemStack[]             extraContents;
        public Collection<PotionEffect> potionEffects;
        public long                    savedAt;
        public double                  health;
        public int                     foodLevel;
        public GameMode                gameMode;
        public World                   world;
    }

    public final Map<String, PlayerSnapshot> playerSnapshots = new HashMap<>();


    private final Set<UUID> banFrozen = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private static volatile int keyA = 1064967211;

    private DataStore       combatProcessor;
    private AlertManager       alertManager2;
    private PunishmentManager  punishmentManager;
    private PlayerStateStore  movementChecker;
    private boolean            rollbackEnabled = false;
    public  boolean alertsEnabled = true;
    private int                activePresetMode = 1;
    private CheckRegistry    chatListener;
    private StatsTracker statsTracker;
    private TpsMonitor  alertDispatcher;
    private EngineManager engineManager;
    private ConsensusVoter consensusVoter;
    private ClientDetector         banManager;

    private PlayerDataCleaner   playerDataCleaner;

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
        snap.extraContents   = p.getEnderChest().getContents();
        snap.potionEffects   = new ArrayList<>(p.getActivePotionEffects());
        // Holds the play-time statistic, not a clock time.
        snap.savedAt         = p.getStatistic(Statistic.PLAY_ONE_MINUTE);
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
            if (banManager != null) banManager.recordBrand(player, brand);
        } catch (Exception ignored) {}
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        if (player.isOp() || player.hasPermission("alphaac.alerts"))
            player.sendMessage("§b[AlphaAC] §fAlphaAC has been loaded successfully - Version " + VERSION);
        PlayerData pd = getProfile(player);
        if (!isAdmin(player)) removeBanHammers(player);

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

    public CheckRegistry getCheckRegistry()   { return chatListener; }
    public DataStore       getDataStore()        { return combatProcessor; }
    public AlertManager         getAlertManager()      { return alertManager2; }
    public PunishmentManager    getPunishmentManager2() { return punishmentManager; }
    public PlayerStateStore   getPlayerStateStore()          { return movementChecker; }
    public StatsTracker getStatsTracker()  { return statsTracker; }
    public EngineManager         getEngineManager()  { return engineManager; }

    public boolean isCancelViolations()          { return rollbackEnabled; }
    public void    setCancelViolations(boolean b) { rollbackEnabled = b; }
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
        if (alertDispatcher != null
                && alertDispatcher.isLagging()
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
            // The check runs on a later main-thread tick, so the player may have logged out in
            // between.
            getServer().getScheduler().runTask(this, () -> {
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
                
                // Anything not matched here counts as movement, including block checks not in this
                // list. fastbreak and fastplace are treated as combat.
                String category = (checkKey.contains("killaura") || checkKey.contains("reach") ||
                                   checkKey.contains("criticals") || checkKey.contains("fastbow") ||
                                   checkKey.contains("autoclick") || checkKey.contains("multiaura") ||
                                   checkKey.contains("velocity")  || checkKey.contains("aimassist") ||
                                   checkKey.contains("fastbreak") || checkKey.contains("fastplace") ||
                                   checkKey.contains("autoarmor") || checkKey.contains("autototem") ||
                                   checkKey.contains("crystalaura") || checkKey.contains("inventorycombat") ||
                                   checkKey.contains("hitbox")) ? "combat" : "movement";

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
                double tpsMulMove = (alertDispatcher != null && "movement".equals(category))
                    ? alertDispatcher.getLagMultiplier() : 1.0;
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
                    pd.reduceSuspicion(0.1);
                    return;
                }
                pd.recordConfirmedFlag();
                pd.markFlagged();

                pd.incrementViolation(checkName);
                int vl = pd.getViolationLevel(checkName);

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
                if (now - pd.getLastAlertTime(checkName) < effectiveCooldown) alert = false;

                if (alert) {
                    pd.setLastAlertTime(checkName, now);
                    pd.setLastGlobalAlertTime(now);
                    // True only on the first alert at VL 10 or more. After that the player is
                    // already marked suspect.
                    boolean isRoaming = !pd.isSuspect() && (vl >= 10);
                    if (isRoaming) pd.setSuspect(true);

                    String verb = (vl >= 10) ? "is probably using" : "suspected of using";
                    String checkColor = (vl >= 10) ? "&e&l" : "&f";

                    // ── Reach: append details suffix ─────────────────────────
                    String dmgSuffix = "";
                    if (checkName.toLowerCase().contains("reach") && details != null && !details.isEmpty()) {
                        dmgSuffix = " &8[&f" + details + "&8]";
                    }

                    String vlCount = shouldPunish ? ("x" + vl + "/" + triggerVl) : ("x" + vl);
                    String alertTemplate = "%prefix% &8» &e%player% &7" + verb + " &c&l%check% &7HACK &8[&fx%vl%&8]" + dmgSuffix;
                    String alertMsg = alertTemplate
                            .replace("%prefix%", getGradientPrefix())
                            .replace("%player%", player.getName())
                            .replace("%check%", checkName.toUpperCase())
                            .replace("%vl%", String.valueOf(vl));
                    alertMsg = ChatColor.translateAlternateColorCodes('&', alertMsg);

                    String finalAlertMsg = alertMsg;
                    boolean finalIsRoaming = isRoaming;
                    // The permission scan runs off the main thread. Each message is handed back to
                    // the main thread to be sent.
                    Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            if (online.isOp() || online.hasPermission("alphaac.verbose")
                                    || online.hasPermission("alphaac.alerts")) {
                                Bukkit.getScheduler().runTask(this, () ->
                                    sendSpectateMessage(online, finalAlertMsg, pd, finalIsRoaming));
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
            });
        }
    }

}
