package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Per-player state read and written by every check, menu and command. Main.getProfile creates one
 * per UUID when the player is first seen and drops it on quit.
 *
 * Bukkit listeners and scheduler tasks call in from the main thread, the packet listeners from the
 * network threads. Maps are concurrent, single values volatile, compound updates synchronized, and
 * the few lists the packet threads write are concurrent collections.
 *
 * Histories ("newest first") keep index 0 as the latest entry. Score tables return 0 for a key that
 * was never raised, and every subtraction stops at 0.
 */
public class PlayerData {

    // ── Windows and caps ─────────────────────────────────────────────────
    /** A confirmed flag within this time of the previous one extends the flag streak. */
    private static final long FLAG_STREAK_WINDOW_MS = 2000L;
    /** Confirmed flags younger than this count as recent. */
    private static final long RECENT_FLAG_WINDOW_MS = 30000L;
    /** Risk and evidence entries count toward the risk score for this long. */
    private static final long EVIDENCE_WINDOW_MS = 10000L;
    /** A flag attempt with at least this score passes the gate on its own. */
    private static final double GATE_STRONG_SCORE = 2.0;
    /** A weaker attempt passes when the same key had an attempt this recently. */
    private static final long GATE_REPEAT_WINDOW_MS = 5000L;
    /** A reason marked by markReason stays recent for this long. */
    private static final long REASON_WINDOW_MS = 1000L;
    /** Flag sources recorded within this window count as correlated. */
    private static final long FLAG_SOURCE_WINDOW_MS = 30000L;
    /** Default and "-trusted" intervals of the shouldRun rate limiter. */
    private static final long RUN_INTERVAL_MS = 100L;
    private static final long TRUSTED_RUN_INTERVAL_MS = 1000L;
    /** Recent dig actions, placements and gui events. */
    private static final long RECENT_ACTION_MS = 500L;
    private static final long GUI_EVENT_WINDOW_MS = 1000L;
    /** Tracked entity positions older than this are no longer trusted. */
    private static final long TRACKING_VALID_MS = 1000L;
    /** A combat tag from markCombat lasts this long. */
    private static final long COMBAT_TAG_MS = 10000L;
    /** A rocket boost or glide this recent counts as a speed boost. */
    private static final long BOOST_WINDOW_MS = 2500L;
    private static final long GLIDE_WINDOW_MS = 1000L;
    /** Moves that count as "just left a vehicle". */
    private static final int LEFT_VEHICLE_TICKS = 20;
    /** Knockback is compared over this many moves after it was applied. */
    private static final int KNOCKBACK_COMPARE_TICKS = 3;
    /** Knockback stays pending for this many moves. */
    private static final int VELOCITY_PENDING_TICKS = 20;
    /** Target switches are counted over this window. */
    private static final long TARGET_SWITCH_WINDOW_MS = 10000L;

    private static final int WARN_LOG_LIMIT = 45;
    private static final int HISTORY_SIZE = 20;
    private static final int ROTATION_HISTORY_SIZE = 40;
    private static final int CLICK_HISTORY_SIZE = 50;
    private static final int SHORT_HISTORY_SIZE = 10;

    // ── Identity ─────────────────────────────────────────────────────────
    private final Player player;
    private final long createdAt = System.currentTimeMillis();
    private final int joinCount = 1;

    // ── Alert VL counts, flag pipeline, punishments ─────────────────────
    private final Map<String, Integer> violations = new ConcurrentHashMap<>();
    private final Map<String, Integer> historyCounts = new ConcurrentHashMap<>();
    private volatile long historyResetTime;
    private final Map<String, Integer> warnLevels = new ConcurrentHashMap<>();
    private final Map<String, Integer> milestones = new ConcurrentHashMap<>();
    private volatile long lastGlobalAlertTime;
    private volatile boolean suspect;
    private int flagAttempts;
    private long lastFlagAttemptTime;
    private final Deque<Long> confirmedFlags = new ArrayDeque<>();
    private int flagStreak;
    private long lastFlaggedTime;
    private int movementFlags;
    private long lastMovementFlagTime;
    private final Map<String, Long> gateAttempts = new ConcurrentHashMap<>();
    private final Map<String, Long> lastFlagTimes = new ConcurrentHashMap<>();
    private volatile int punishments;

    // ── Score tables ─────────────────────────────────────────────────────
    private final Map<String, Double> scores = new ConcurrentHashMap<>();
    private final Map<String, Double> buffers = new ConcurrentHashMap<>();
    private final Map<String, Double> flagLevels = new ConcurrentHashMap<>();
    private final Map<String, Double> suspicion = new ConcurrentHashMap<>();

    // ── Evidence, correlation, trust ─────────────────────────────────────
    private final Deque<Evidence> evidence = new ArrayDeque<>();
    private final Map<String, Long> flagSources = new ConcurrentHashMap<>();
    private double correlationScore;
    private final Map<String, Long> reasons = new ConcurrentHashMap<>();
    private final Map<String, Long> lastRuns = new ConcurrentHashMap<>();

    // ── Warn logs ────────────────────────────────────────────────────────
    private final List<WarnEntry> warnLogs = new CopyOnWriteArrayList<>();

    // ── Staff settings ───────────────────────────────────────────────────
    private volatile boolean alertSoundEnabled = true;
    private volatile String alertSound = "BLOCK_NOTE_BLOCK_PLING";
    /** Check name → Boolean ignored, and "<check>_lastAlert" → Long time of its last alert. */
    private final Map<String, Object> ignoredAlerts = new ConcurrentHashMap<>();

    // ── Spectate, follow, setback ────────────────────────────────────────
    private volatile Player spectateTarget;
    private volatile Location returnLocation;
    private volatile GameMode previousGameMode;
    private volatile boolean beingFollowed;
    private volatile Location safeLocation;

    // ── Client and connection ────────────────────────────────────────────
    private volatile String clientBrand = "Vanilla";
    private volatile String clientVerdict;
    private volatile String clientVersion;
    private volatile boolean bedrock;
    private volatile int ping;
    private volatile double jitter;
    private final Map<Integer, Long> pendingTransactions = new ConcurrentHashMap<>();
    private volatile long lastTransactionDelay;

    // ── Potions ──────────────────────────────────────────────────────────
    private final Map<PotionEffectType, Integer> potionAmplifiers = new ConcurrentHashMap<>();
    private volatile Collection<PotionEffect> activePotions = new ArrayList<>();

    // ── Grace, life cycle ────────────────────────────────────────────────
    private volatile int graceTicks;
    private volatile long lastGraceTime;
    private volatile int teleportGraceTicks;
    private volatile long lastTeleportTime;
    private volatile int lastTeleportTick;
    private volatile boolean wasIgnoring;
    private volatile boolean dead;
    private volatile long deathTime;
    private volatile long lastCombatTime;

    // ── Movement ─────────────────────────────────────────────────────────
    private volatile int tick;
    private volatile boolean onGround;
    private volatile boolean wasOnGround;
    private volatile boolean clientOnGround;
    private volatile int airTicks;
    private volatile int groundTicks;
    private volatile int fallTicks;
    private volatile boolean airborneMarked;
    private volatile boolean safeGroundMarked;
    private volatile Location lastGroundLocation;
    private volatile Location currentLocation;
    private volatile Location lastPosition;
    private final Deque<MoveSample> moveSamples = new ConcurrentLinkedDeque<>();
    private volatile Vector delta = new Vector(0, 0, 0);
    private volatile Vector lastDelta = new Vector(0, 0, 0);
    private volatile double horizontalSpeed;
    private volatile double lastHorizontalSpeed;
    private volatile double deltaY;
    private volatile double lastDeltaY;
    private final List<Double> motionSamples = new ArrayList<>();
    private volatile long lastMoveTime;
    private volatile int lastWaterTick;
    private volatile int lastBoatTick;
    private volatile int windTick;
    private volatile int lastSlimeTick;
    private volatile int groundSpoof;
    private volatile int duplicateCount;
    private volatile boolean sneaking;
    private volatile int sneakToggles;
    private volatile int boatTicks;
    private volatile int leftVehicleTick;
    private volatile long lastFlyTime;
    private volatile int phaseCount;
    private volatile int tickStreak;
    private volatile long lastJump;
    private volatile long lastSneak;

    // ── Velocity ─────────────────────────────────────────────────────────
    private volatile Vector velocity;
    private volatile long lastVelocityTime;
    private volatile int velocityPendingTicks;
    private volatile int knockbackTicks;
    private volatile long lastBoostTime;
    private volatile long lastGlideTime;
    private volatile Location knockbackLocation;
    private volatile long knockbackTime;
    private volatile long lastExplosionTime;
    private final List<Vector> velocityHistory = new ArrayList<>();
    private volatile int ignoredKnockback;

    // ── Simulation and prediction ────────────────────────────────────────
    private int simSamples;
    private int simMismatches;
    private double simEwma;
    private int simConsecutive;
    private double simTolerance = 0.001;
    private volatile MotionPredictor.Prediction lastResult;
    private volatile double predictedVelocityX;
    private volatile double predictedVelocityY;
    private volatile double predictedVelocityZ;
    private volatile int predictionTicks;
    private volatile long predictionResetTime;

    // ── Timer and packets ────────────────────────────────────────────────
    private volatile float timerBalance;
    private final Queue<Long> timerSamples = new ArrayDeque<>();
    private volatile long lastFlyingTime;
    private volatile long lastPacketTime;
    private volatile int packetCount;
    private volatile long lastTimerTick;
    private final Queue<Long> packetQueue = new ConcurrentLinkedQueue<>();
    private final List<Long> packetTimes = new ArrayList<>();
    private int duplicatePackets;
    private int outOfOrderPackets;
    private final Deque<Long> guiEvents = new ConcurrentLinkedDeque<>();

    // ── Rotation and aim ─────────────────────────────────────────────────
    private final List<Float> yawHistory = new ArrayList<>();
    private final List<Float> pitchHistory = new ArrayList<>();
    private final List<Float> yawDeltas = new ArrayList<>();
    private final List<Float> pitchDeltas = new ArrayList<>();
    private final Deque<Sample> samples = new ArrayDeque<>();
    private volatile int rotationStreak;
    private volatile double pitchDelta;
    private volatile long lastRotationTime;
    private final List<Float> rotationSamples = new ArrayList<>();
    private final List<Double> yawOffsets = new ArrayList<>();
    private final List<Double> pitchOffsets = new ArrayList<>();
    private final List<Double> aimAngles = new ArrayList<>();
    private volatile int aimSmoothingStreak;
    private volatile long lastSmoothingTime;
    private volatile int snapStreak;
    private volatile long lastSnapTime;
    private volatile int snapCount;
    private volatile int smoothCount;
    private volatile int jitterCount;
    private volatile double aimStability = 1.0;
    private volatile double humanProbability = 1.0;
    private volatile double entropyTolerance;
    private volatile Rotation lastAttackRotation;
    private final Queue<Double> hitHeights = new ArrayDeque<>();
    private volatile int wideAngleCount;
    private volatile double lastMlScore;
    private volatile long lastMlScoreTime;
    private double mlEwma;
    private int mlSampleCount;
    private double mlBaselineMean;
    private double mlBaselineM2;

    // ── Clicks and swings ────────────────────────────────────────────────
    /** Click intervals in ms, oldest first. Read directly by the packet listeners. */
    public final List<Long> clickIntervals = new CopyOnWriteArrayList<>();
    private final Deque<Long> swingTimes = new ConcurrentLinkedDeque<>();
    private volatile int swingCount;
    private volatile long lastClickTime;
    private volatile long lastSwingTime;
    private volatile long lastAnimationTime;
    private volatile boolean swinging;
    private volatile long lastAttackPacketTime;

    // ── Combat ───────────────────────────────────────────────────────────
    private volatile double predictionEwma;
    private volatile int predictiveStreak;
    private final Queue<Long> attackTimes = new ArrayDeque<>();
    private final List<Long> hitTimes = new CopyOnWriteArrayList<>();
    private final List<Long> hitIntervals = new ArrayList<>();
    private volatile long lastHitStatTime;
    private volatile int consecutiveHits;
    private volatile int attackCount;
    private final List<Long> sprintResets = new ArrayList<>();
    private volatile long lastAttackTime;
    private final List<Entity> recentTargets = new ArrayList<>();
    private final Deque<Long> targetSwitches = new ArrayDeque<>();
    private final Deque<long[]> targetHits = new ArrayDeque<>();
    private final List<Double> reachSamples = new ArrayList<>();
    private volatile int critCount;
    private volatile int invalidCrits;
    private volatile int microHopStreak;
    private final Deque<Boolean> fallingHits = new ArrayDeque<>();
    private volatile boolean attackGrounded;
    private volatile boolean attackCharged;
    private volatile int cooldownTick;
    private volatile boolean blocking;
    private volatile long blockStartTime;
    private volatile long lastBlockTime;
    private final ArrayDeque<Long> blockIntervals = new ArrayDeque<>();
    private volatile long lastAutoBlockFlag;
    private volatile int instantBlocks;
    private volatile long lastHurtTime;

    // ── Entity tracking ──────────────────────────────────────────────────
    private volatile int lastTargetId;
    private final Map<Integer, TimedLocation> trackedLocations = new ConcurrentHashMap<>();
    private final Map<Integer, Deque<TimedLocation>> entityPositions = new ConcurrentHashMap<>();

    // ── Blocks ───────────────────────────────────────────────────────────
    private volatile long lastBreakTime;
    private volatile double breakPenalty;
    private final List<Vector> breakDirections = new ArrayList<>();
    private final Map<String, Long> brokenBlocks = new ConcurrentHashMap<>();
    private volatile boolean blockInRay;
    private volatile Location lastPlacedBlock;
    private volatile long lastPlaceTime;
    private volatile long lastBlockPlaceTime;
    private final List<Long> placeIntervals = new ArrayList<>();
    private volatile BlockChange lastBlockChange;
    private volatile boolean digging;
    private volatile long lastDigActionTime;
    private volatile Location digLocation;
    private volatile int minedCount;
    private volatile int oreCount;
    private final Deque<Long> oreTimes = new ArrayDeque<>();

    // ── Inventory and items ──────────────────────────────────────────────
    private volatile boolean inventoryOpen;
    private volatile int inventoryOpenTicks;
    private volatile long inventoryOpenTime;
    private volatile long lastArmorClick;
    private volatile long previousArmorClick;
    private final ArrayDeque<Long> armorIntervals = new ArrayDeque<>();
    private volatile int armorStreak;
    private volatile long lastArmorFlag;
    private volatile long lastArmorTime;
    private volatile boolean usingItem;
    private volatile long useStartTime;
    private volatile long lastUseTime;
    private volatile long lastSlotChange;
    private volatile long lastToolSwitchTime;
    private volatile long bowDrawStart;
    private volatile long lastBowShot;
    private volatile long lastEatTime;
    private volatile long edibleSelectTime;
    private volatile long lastSoupTime;
    private volatile long lastTotemTime;
    private volatile boolean totemPopped;
    private volatile long lastBedLeaveTime;

    // ── Crystals ─────────────────────────────────────────────────────────
    private volatile Rotation crystalRotation;
    private final List<Long> crystalTimes = new ArrayList<>();
    private final List<Location> crystalLocations = new ArrayList<>();
    private volatile long lastCrystalPlace;
    private volatile long lastCrystalFlag;

    public PlayerData(Player player) {
        this.player = player;
    }

    // =========================================================================
    //  Identity
    // =========================================================================

    /**
     * The player this profile was created for. After a logout it is the offline Player object.
     */
    public Player getPlayer() {
        return player;
    }

    // =========================================================================
    //  Alert VL counts, flag pipeline and punishments
    // =========================================================================

    /**
     * Raises the alert VL of a check by one, together with its 30-day history count.
     */
    public void incrementViolation(String checkName) {
        violations.merge(checkName, 1, Integer::sum);
        historyCounts.merge(checkName, 1, Integer::sum);
    }

    /**
     * Alert VL per full check name since the last reset. The live map.
     */
    public Map<String, Integer> getViolations() {
        return violations;
    }

    public Map<String, Integer> getCheckCounts() {
        return getViolations();
    }

    /**
     * Sum of all alert VLs since the last reset.
     */
    public int getSessionVl() {
        int total = 0;
        for (int vl : violations.values()) total += vl;
        return total;
    }

    /**
     * Clears the alert VLs. The 30-day history counts stay.
     */
    public void resetViolations() {
        violations.clear();
    }

    public void resetFlags() {
        resetViolations();
    }

    public void clearFlags() {
        resetViolations();
    }

    public Map<String, Integer> getHistoryCounts() {
        return historyCounts;
    }

    /**
     * Empties the history and clears the deadline, so the next reset pass sets a new one.
     */
    public void clearHistory() {
        historyCounts.clear();
        historyResetTime = 0L;
    }

    /**
     * Epoch ms of the next history reset; 0 until one is set.
     */
    public long getHistoryResetTime() {
        return historyResetTime;
    }

    public void setHistoryResetTime(long deadline) {
        this.historyResetTime = deadline;
    }

    /**
     * Counts how often a check reached a multiple of 20 VL.
     */
    public void handleViolationMilestone(String checkName) {
        milestones.merge(checkName, 1, Integer::sum);
    }

    public int getWarnLevel(String checkName) {
        return warnLevels.getOrDefault(checkName, 0);
    }

    public void setWarnLevel(String checkName, int level) {
        warnLevels.put(checkName, level);
    }

    /**
     * Stored in the ignored-alerts map as "<check>_lastAlert", next to the check's own ignore entry,
     * so every check that has alerted gets a button in the ignore menu. 0 if it never alerted.
     */
    public long getLastAlertTime(String checkName) {
        Object time = ignoredAlerts.get(checkName + "_lastAlert");
        return time instanceof Long ? (Long) time : 0L;
    }

    public void setLastAlertTime(String checkName, long now) {
        ignoredAlerts.put(checkName + "_lastAlert", now);
        ignoredAlerts.putIfAbsent(checkName, Boolean.FALSE);
    }

    public void setLastGlobalAlertTime(long now) {
        this.lastGlobalAlertTime = now;
    }

    public boolean isSuspect() {
        return suspect;
    }

    public void setSuspect(boolean suspect) {
        this.suspect = suspect;
    }

    /**
     * Counts every flag attempt that reaches the gate, passed or not.
     */
    public synchronized void recordFlagAttempt() {
        flagAttempts++;
        lastFlagAttemptTime = System.currentTimeMillis();
    }

    /**
     * Remembers the time of a flag that passed the gate, for getRecentFlagCount.
     */
    public synchronized void recordConfirmedFlag() {
        long now = System.currentTimeMillis();
        confirmedFlags.addLast(now);
        pruneOlder(confirmedFlags, now - RECENT_FLAG_WINDOW_MS);
    }

    /**
     * Extends the flag streak when the previous confirmed flag is at most 2 s old, otherwise
     * starts a new streak of 1.
     */
    public synchronized void markFlagged() {
        long now = System.currentTimeMillis();
        flagStreak = (now - lastFlaggedTime <= FLAG_STREAK_WINDOW_MS) ? flagStreak + 1 : 1;
        lastFlaggedTime = now;
    }

    public synchronized void recordMovementFlag() {
        movementFlags++;
        lastMovementFlagTime = System.currentTimeMillis();
    }

    /**
     * Confirmed flags in a row, each within 2 s of the previous one. Reads 0 once 2 s pass without
     * a flag.
     */
    public synchronized int getFlagStreak() {
        if (System.currentTimeMillis() - lastFlaggedTime > FLAG_STREAK_WINDOW_MS) return 0;
        return flagStreak;
    }

    public synchronized void resetFlagStreak() {
        flagStreak = 0;
    }

    /**
     * Confirmed flags in the last 30 s.
     */
    public synchronized int getRecentFlagCount() {
        pruneOlder(confirmedFlags, System.currentTimeMillis() - RECENT_FLAG_WINDOW_MS);
        return confirmedFlags.size();
    }

    /**
     * Decides whether a flag attempt counts. A score of 2.0 or more passes on its own; a weaker
     * attempt passes only when the same key already had an attempt in the last 5 s, so a single
     * weak signal is dropped and repeated ones go through. Every call is remembered as an attempt.
     */
    public boolean passesFlagGate(String checkKey, long now, double rawScore, String category) {
        Long previous = gateAttempts.put(checkKey, now);
        if (rawScore >= GATE_STRONG_SCORE) return true;
        return previous != null && now - previous <= GATE_REPEAT_WINDOW_MS;
    }

    public boolean canFlag(String check, long now, double confidence, String category) {
        return passesFlagGate(check, now, confidence, category);
    }

    public long getLastFlagTime(String check) {
        return lastFlagTimes.getOrDefault(check, 0L);
    }

    public void setLastFlagTime(String check, long now) {
        lastFlagTimes.put(check, now);
    }

    /**
     * Per-check exemption by full check name. Nothing exempts a single check yet, so this is false
     * for every check.
     */
    public boolean isCheckExempt(String checkName) {
        return false;
    }

    /**
     * Automatic punishments so far.
     */
    public int getPunishments() {
        return punishments;
    }

    public synchronized void incrementPunishments() {
        punishments++;
    }

    // =========================================================================
    //  Per-check scores ("violations", fractional)
    // =========================================================================

    public void addViolation(String check, double amount) {
        scores.merge(check, amount, Double::sum);
    }

    public void increaseViolation(String check, double amount) {
        addViolation(check, amount);
    }

    /**
     * Lowers a score by amount, never below 0.
     */
    public void decayViolation(String check, double amount) {
        scores.computeIfPresent(check, (k, v) -> Math.max(0.0, v - amount));
    }

    public void reduceViolation(String check, double amount) {
        decayViolation(check, amount);
    }

    public void decreaseViolation(String check, double amount) {
        decayViolation(check, amount);
    }

    /**
     * Periodic decay of a key in both the score table and the buffers, since the timer's keys live
     * in either.
     */
    public void decay(String check, double amount) {
        decayViolation(check, amount);
        decayBuffer(check, amount);
    }

    public double getViolation(String check) {
        return scores.getOrDefault(check, 0.0);
    }

    public double getViolationLevel(String check) {
        return getViolation(check);
    }

    public double getViolationScore(String check) {
        return getViolation(check);
    }

    public void setViolationLevel(String check, double value) {
        scores.put(check, value);
    }

    public void adjustValue(String check, double value) {
        setViolationLevel(check, value);
    }

    // =========================================================================
    //  Named buffers
    // =========================================================================

    public void increaseBuffer(String name, double amount) {
        buffers.merge(name, amount, Double::sum);
    }

    public void addBuffer(String name, double amount) {
        increaseBuffer(name, amount);
    }

    /**
     * Lowers a buffer by amount, never below 0.
     */
    public void decreaseBuffer(String name, double amount) {
        buffers.computeIfPresent(name, (k, v) -> Math.max(0.0, v - amount));
    }

    public void decayBuffer(String name, double amount) {
        decreaseBuffer(name, amount);
    }

    public void reduceBuffer(String name, double amount) {
        decreaseBuffer(name, amount);
    }

    public void setBuffer(String name, double value) {
        buffers.put(name, value);
    }

    public void resetBuffer(String name, double value) {
        setBuffer(name, value);
    }

    public double getBuffer(String name) {
        return buffers.getOrDefault(name, 0.0);
    }

    // =========================================================================
    //  Flag levels
    // =========================================================================

    public void addFlag(String key, double amount) {
        flagLevels.merge(key, amount, Double::sum);
    }

    public void decayFlag(String key, double amount) {
        flagLevels.computeIfPresent(key, (k, v) -> Math.max(0.0, v - amount));
    }

    public void reduceFlag(String key, double amount) {
        decayFlag(key, amount);
    }

    public double getFlagLevel(String key) {
        return flagLevels.getOrDefault(key, 0.0);
    }

    // =========================================================================
    //  Suspicion, risk, evidence, trust
    // =========================================================================

    public void addSuspicion(String check, double amount) {
        suspicion.merge(check, amount, Double::sum);
    }

    public void decaySuspicion(String check, double amount) {
        suspicion.computeIfPresent(check, (k, v) -> Math.max(0.0, v - amount));
    }

    public void reduceSuspicion(String check, double amount) {
        decaySuspicion(check, amount);
    }

    public double getSuspicion(String check) {
        return suspicion.getOrDefault(check, 0.0);
    }

    public double getCheckSuspicion(String checkNameOrKey) {
        return getSuspicion(checkNameOrKey);
    }

    /**
     * Adds a timestamped weight to the evidence kept for the last 10 s.
     */
    public synchronized void addRisk(String source, double weight, long now) {
        evidence.addLast(new Evidence(source, weight, now));
        pruneEvidence(now);
    }

    public void addEvidence(String source, double weight, long now) {
        addRisk(source, weight, now);
    }

    public void recordEvidence(String source, double weight, long now) {
        addRisk(source, weight, now);
    }

    public void recordEvent(String source, double severity, long now) {
        addRisk(source, severity, now);
    }

    /**
     * Sum of the evidence weights of the last 10 s.
     */
    public synchronized double getRiskScore() {
        pruneEvidence(System.currentTimeMillis());
        double sum = 0.0;
        for (Evidence e : evidence) sum += e.weight;
        return sum;
    }

    /**
     * How many different sources gave evidence in the last 10 s: 0.25 per source, at most 1.0.
     */
    public synchronized double getCrossConfidence() {
        pruneEvidence(System.currentTimeMillis());
        Set<String> sources = new HashSet<>();
        for (Evidence e : evidence) sources.add(e.source);
        return Math.min(1.0, sources.size() * 0.25);
    }

    /**
     * 0..1 trust, high while little evidence is held: no risk gives 1.0, a risk score of 4 gives 0.5.
     */
    public double getTrustScore() {
        return 1.0 / (1.0 + getRiskScore() / 4.0);
    }

    /**
     * Each flag source raises the correlation score by 1 and counts as correlated for 30 s.
     */
    public synchronized void recordFlagSource(String source) {
        flagSources.put(source, System.currentTimeMillis());
        correlationScore += 1.0;
    }

    public synchronized double getCorrelationScore() {
        return correlationScore;
    }

    public synchronized void decayCorrelation(double amount) {
        correlationScore = Math.max(0.0, correlationScore - amount);
    }

    /**
     * Different flag sources recorded in the last 30 s.
     */
    public int getCorrelatedFlags() {
        long cutoff = System.currentTimeMillis() - FLAG_SOURCE_WINDOW_MS;
        flagSources.values().removeIf(t -> t < cutoff);
        return flagSources.size();
    }

    public void markReason(String reason, long now) {
        reasons.put(reason, now);
    }

    /**
     * True while the reason was marked less than 1 s ago.
     */
    public boolean hasRecentReason(String reason, long now) {
        Long marked = reasons.get(reason);
        return marked != null && now - marked < REASON_WINDOW_MS;
    }

    /**
     * Rate limit per named task: true at most once per 100 ms, or once per second for tasks whose
     * name ends in "-trusted". A true result counts as the run.
     */
    public boolean shouldRun(String task, long now) {
        long interval = task.endsWith("-trusted") ? TRUSTED_RUN_INTERVAL_MS : RUN_INTERVAL_MS;
        boolean[] run = new boolean[1];
        lastRuns.compute(task, (k, last) -> {
            if (last == null || now - last >= interval) {
                run[0] = true;
                return now;
            }
            return last;
        });
        return run[0];
    }

    /**
     * Melee hits per recorded swing, at most 1.0; 0 before any swing.
     */
    public double getAccuracy() {
        int swings = swingCount;
        if (swings == 0) return 0.0;
        return Math.min(1.0, attackCount / (double) swings);
    }

    /**
     * 0..1 share of the accuracy above 70%, once 20 hits were counted.
     */
    public double getAccuracyRisk() {
        if (attackCount < 20) return 0.0;
        return Math.max(0.0, Math.min(1.0, (getAccuracy() - 0.70) / 0.30));
    }

    /**
     * Touch and controller (Bedrock) players get the lenient limits.
     */
    public boolean isLenient() {
        return isBedrock();
    }

    /**
     * The first 5 s after the profile was created.
     */
    public boolean hasSessionGrace() {
        return System.currentTimeMillis() - createdAt < 5000L;
    }

    // =========================================================================
    //  Warn logs
    // =========================================================================

    /**
     * Newest first. The live list, so removals by the menus apply here.
     */
    public List<WarnEntry> getWarnLogs() {
        return warnLogs;
    }

    public List<WarnEntry> getWarnings() {
        return getWarnLogs();
    }

    /**
     * Adds the record at the front. Past 45 entries, the oldest older entry not saved permanently
     * is dropped; the new record always stays.
     */
    public synchronized void addViolationRecord(ViolationRecord record) {
        warnLogs.add(0, record);
        for (int i = warnLogs.size() - 1; i > 0 && warnLogs.size() > WARN_LOG_LIMIT; i--) {
            if (!warnLogs.get(i).permanent) warnLogs.remove(i);
        }
    }

    public void clearWarnings() {
        warnLogs.clear();
    }

    /**
     * Keeps an entry of this profile's log from being dropped by the 45-entry limit.
     */
    public void markPermanent(WarnEntry entry) {
        if (warnLogs.contains(entry)) entry.permanent = true;
    }

    // =========================================================================
    //  Staff settings
    // =========================================================================

    public boolean isAlertSoundEnabled() {
        return alertSoundEnabled;
    }

    public boolean isAlertSoundsEnabled() {
        return isAlertSoundEnabled();
    }

    public void setAlertSoundEnabled(boolean enabled) {
        this.alertSoundEnabled = enabled;
    }

    /**
     * Upper-case Sound constant name; never null.
     */
    public String getAlertSound() {
        return alertSound;
    }

    public void setAlertSound(String soundName) {
        if (soundName != null) this.alertSound = soundName;
    }

    public Map<String, ?> getIgnoredAlerts() {
        return ignoredAlerts;
    }

    public boolean isAlertIgnored(String checkName) {
        return Boolean.TRUE.equals(ignoredAlerts.get(checkName));
    }

    public void toggleIgnoredAlert(String checkName) {
        ignoredAlerts.compute(checkName, (k, v) -> !Boolean.TRUE.equals(v));
    }

    // =========================================================================
    //  Spectate, follow, setback
    // =========================================================================

    public Player getSpectateTarget() {
        return spectateTarget;
    }

    public void setSpectateTarget(Player target) {
        this.spectateTarget = target;
    }

    public Player getTarget() {
        return getSpectateTarget();
    }

    /**
     * Where the staff member returns when spectating ends; null outside a session.
     */
    public Location getReturnLocation() {
        return returnLocation;
    }

    public void setReturnLocation(Location location) {
        this.returnLocation = location;
    }

    public Location getSpectateOrigin() {
        return getReturnLocation();
    }

    public void setSpectateOrigin(Location location) {
        setReturnLocation(location);
    }

    public GameMode getPreviousGameMode() {
        return previousGameMode;
    }

    public void setPreviousGameMode(GameMode gameMode) {
        this.previousGameMode = gameMode;
    }

    /**
     * Spectating hides the staff member, so the session's return point stands for the vanish
     * session: non-null while it lasts.
     */
    public Location getVanishSession() {
        return getReturnLocation();
    }

    public boolean isBeingFollowed() {
        return beingFollowed;
    }

    public void setBeingFollowed(boolean followed) {
        this.beingFollowed = followed;
    }

    /**
     * The setback point: the last safe location, or null.
     */
    public Location getLastSafeLocation() {
        return safeLocation;
    }

    public void setSafeLocation(Location location) {
        this.safeLocation = location == null ? null : location.clone();
    }

    /**
     * A copy of the index-th newest stored position (0 = latest), or null.
     */
    public Location getHistoryLocation(int index) {
        int i = 0;
        for (MoveSample p : moveSamples) {
            if (i++ == index) return p.location.clone();
        }
        return null;
    }

    // =========================================================================
    //  Client and connection
    // =========================================================================

    /**
     * From minecraft:brand, "Bedrock" for Geyser players, "Vanilla" until either arrives.
     */
    public String getClientBrand() {
        return clientBrand;
    }

    public void setClientBrand(String brand) {
        if (brand != null) this.clientBrand = brand;
    }

    /**
     * The client detector's verdict when it has one, otherwise the brand.
     */
    public String getClientName() {
        String verdict = clientVerdict;
        return verdict != null && !verdict.isEmpty() ? verdict : getClientBrand();
    }

    public void setClientVerdict(String client) {
        this.clientVerdict = client;
    }

    /**
     * Null until the packet listener resolved it.
     */
    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String version) {
        this.clientVersion = version;
    }

    public boolean isBedrock() {
        return bedrock;
    }

    public void setBedrock(boolean bedrock) {
        this.bedrock = bedrock;
    }

    /**
     * The Bedrock sub-checks apply to Bedrock players only.
     */
    public boolean isEligible() {
        return isBedrock();
    }

    public int getPing() {
        return ping;
    }

    /**
     * Also folds the change since the previous ping into the jitter average.
     */
    public synchronized void setPing(int ms) {
        if (ping > 0) jitter = jitter * 0.8 + Math.abs(ms - ping) * 0.2;
        this.ping = ms;
    }

    /**
     * Average change between ping samples in ms.
     */
    public double getJitter() {
        return jitter;
    }

    public double getLatencyJitter() {
        return getJitter();
    }

    public void sendTransaction(int windowId) {
        pendingTransactions.put(windowId, System.currentTimeMillis());
    }

    public void receiveTransaction(int windowId) {
        Long sent = pendingTransactions.remove(windowId);
        if (sent != null) lastTransactionDelay = System.currentTimeMillis() - sent;
    }

    public int getJoinCount() {
        return joinCount;
    }

    /**
     * 50 ms ticks since the profile was created.
     */
    public int getTicksOnline() {
        return (int) ((System.currentTimeMillis() - createdAt) / 50L);
    }

    // =========================================================================
    //  Potions
    // =========================================================================

    /**
     * Records an effect as legitimately obtained; the highest amplifier seen is kept.
     */
    public void trackPotionEffect(PotionEffectType type, int amplifier) {
        potionAmplifiers.merge(type, amplifier, Math::max);
    }

    public void addTrackedEffect(PotionEffectType type, int amplifier) {
        trackPotionEffect(type, amplifier);
    }

    public void removeTrackedEffect(PotionEffectType type) {
        potionAmplifiers.remove(type);
    }

    /**
     * Keeps a copy of the effects seen active. They are not added to the legitimate amplifiers.
     */
    public void recordActivePotions(Collection<PotionEffect> active) {
        this.activePotions = new ArrayList<>(active);
    }

    public Map<PotionEffectType, Integer> getPotionAmplifiers() {
        return potionAmplifiers;
    }

    public boolean isBypassingPotions() {
        return isBypassed();
    }

    // =========================================================================
    //  Exemptions and grace
    // =========================================================================

    /**
     * Holds the "alphaac.bypass" permission.
     */
    public boolean isBypassed() {
        return player.hasPermission("alphaac.bypass");
    }

    public boolean hasBypass() {
        return isBypassed();
    }

    /**
     * Creative, spectator or flying players are not checked.
     */
    public boolean isExempt() {
        GameMode mode = player.getGameMode();
        return mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR || player.isFlying();
    }

    public boolean isClickExempt() {
        return isExempt();
    }

    public boolean isMovementExempt() {
        return isExempt() || isIgnoringMovement();
    }

    public boolean isMoveExempt() {
        return isMovementExempt();
    }

    public boolean isSpeedExempt() {
        return isMovementExempt() || isInGracePeriod();
    }

    public boolean isSpiderExempt() {
        return isMovementExempt() || isInGracePeriod();
    }

    public boolean isCriticalsExempt() {
        return isMovementExempt() || isInGracePeriod();
    }

    public boolean isAttackExempt() {
        return isExempt() || isDead() || isTeleporting();
    }

    public boolean isBlockReachExempt() {
        return isExempt();
    }

    public boolean isTeleportExempt() {
        return isExempt();
    }

    public boolean hasNoClipExemption() {
        return isMovementExempt();
    }

    public boolean isInNoClipGrace() {
        return isInGracePeriod();
    }

    /**
     * Movement is ignored during a teleport's grace ticks and while dead.
     */
    public boolean isIgnoringMovement() {
        return teleportGraceTicks > 0 || dead;
    }

    public void setWasIgnoring(boolean wasIgnoring) {
        this.wasIgnoring = wasIgnoring;
    }

    /**
     * Grants grace for the next moves (velocity, leaving liquid). Each move uses one tick.
     */
    public void setGraceTicks(int ticks) {
        this.graceTicks = ticks;
        this.lastGraceTime = System.currentTimeMillis();
    }

    public boolean isInGracePeriod() {
        return graceTicks > 0;
    }

    public boolean isLagging() {
        return isInGracePeriod();
    }

    /**
     * When grace (velocity, liquid or teleport) was last granted; 0 if never.
     */
    public long getLastGraceTime() {
        return lastGraceTime;
    }

    public long getLastExemptionTime() {
        return getLastGraceTime();
    }

    // =========================================================================
    //  Life cycle: teleport, death, combat tag
    // =========================================================================

    public void setTeleportGrace(int ticks) {
        this.teleportGraceTicks = ticks;
        this.lastGraceTime = System.currentTimeMillis();
    }

    public void markTeleported() {
        this.lastTeleportTime = System.currentTimeMillis();
        this.lastTeleportTick = tick;
    }

    public boolean isTeleporting() {
        return teleportGraceTicks > 0;
    }

    public long getTimeSinceTeleport() {
        return System.currentTimeMillis() - lastTeleportTime;
    }

    public int getLastTeleportTick() {
        return lastTeleportTick;
    }

    public void markDead() {
        this.deathTime = System.currentTimeMillis();
        this.dead = true;
    }

    public void markRespawned() {
        this.dead = false;
    }

    public boolean isDead() {
        return dead;
    }

    public long getTimeSinceDeath() {
        return System.currentTimeMillis() - deathTime;
    }

    public void markCombat() {
        this.lastCombatTime = System.currentTimeMillis();
    }

    /**
     * Within 10 s of the last melee attack.
     */
    public boolean isInCombat() {
        return System.currentTimeMillis() - lastCombatTime < COMBAT_TAG_MS;
    }

    // =========================================================================
    //  Movement state
    // =========================================================================

    /**
     * This move's ground state; the previous one moves to wasOnGround.
     */
    public void setServerGround(boolean ground) {
        this.wasOnGround = this.onGround;
        this.onGround = ground;
    }

    /**
     * The move's final ground state; unlike setServerGround it keeps wasOnGround as it is.
     */
    public void setTouchingGround(boolean ground) {
        this.onGround = ground;
    }

    public void setClientOnGround(boolean ground) {
        this.clientOnGround = ground;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean wasOnGround() {
        return wasOnGround;
    }

    public boolean isAirborne() {
        return !onGround;
    }

    public void markAirborne() {
        this.airborneMarked = true;
    }

    public void clearAirborne() {
        this.airborneMarked = false;
    }

    /**
     * Records the current location as the last ground location.
     */
    public void markSafeGround() {
        Location current = currentLocation;
        if (current != null) this.lastGroundLocation = current.clone();
        this.safeGroundMarked = true;
    }

    public void clearSafeGround() {
        this.safeGroundMarked = false;
    }

    public Location getLastGroundLocation() {
        return lastGroundLocation;
    }

    public int getAirTicks() {
        return airTicks;
    }

    public void setAirTicks(int ticks) {
        this.airTicks = ticks;
    }

    public int getGroundTicks() {
        return groundTicks;
    }

    public void setGroundTicks(int ticks) {
        this.groundTicks = ticks;
    }

    /**
     * Moves in a row spent falling (in the air, moving down).
     */
    public int getFallTicks() {
        return fallTicks;
    }

    public void setCurrentLocation(Location to) {
        this.currentLocation = to == null ? null : to.clone();
    }

    /**
     * Adds the move's destination to the position history.
     */
    public void setLastLocations(Location from, Location to) {
        long now = System.currentTimeMillis();
        moveSamples.addFirst(new MoveSample(to.clone(), now));
        while (moveSamples.size() > ROTATION_HISTORY_SIZE) moveSamples.pollLast();
    }

    public Location getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(Location location) {
        this.lastPosition = location;
    }

    public Location getLastKnownLocation() {
        return currentLocation;
    }

    /**
     * Stores this move's motion; the previous one becomes getLastDelta.
     */
    public void setDelta(Vector motion) {
        this.lastDelta = this.delta;
        this.delta = motion.clone();
    }

    /**
     * The previous move's motion; zero before two moves were seen.
     */
    public Vector getLastDelta() {
        return lastDelta;
    }

    public synchronized void setHorizontalSpeed(double speed) {
        this.lastHorizontalSpeed = this.horizontalSpeed;
        this.horizontalSpeed = speed;
        motionSamples.add(0, speed);
        trim(motionSamples, SHORT_HISTORY_SIZE);
    }

    public double getHorizontalSpeed() {
        return horizontalSpeed;
    }

    public double getCurrentSpeed() {
        return getHorizontalSpeed();
    }

    public double getLastMoveSpeed() {
        return getHorizontalSpeed();
    }

    public double getSpeed() {
        return getHorizontalSpeed();
    }

    public double getLastHorizontalSpeed() {
        return lastHorizontalSpeed;
    }

    /**
     * Horizontal speeds of the last moves, newest first.
     */
    public List<Double> getMotionSamples() {
        return motionSamples;
    }

    public void setVerticalSpeed(double speed) {
        this.lastDeltaY = this.deltaY;
        this.deltaY = speed;
    }

    public double getDeltaY() {
        return deltaY;
    }

    public double getLastDeltaY() {
        return lastDeltaY;
    }

    public double getLastVerticalVelocity() {
        return getDeltaY();
    }

    public void setLastTime(long time) {
        this.lastMoveTime = time;
    }

    /**
     * Time of the last move; 0 before the first.
     */
    public long getLastMoveTime() {
        return lastMoveTime;
    }

    /**
     * Move counter, advanced by endTick.
     */
    public int getTick() {
        return tick;
    }

    public int getCurrentTick() {
        return getTick();
    }

    public int getTickCount() {
        return getTick();
    }

    public int getMoveTicks() {
        return getTick();
    }

    public int getTicksSinceJoin() {
        return getMoveTicks();
    }

    public int getTicksAlive() {
        return getMoveTicks();
    }

    /**
     * Closes a move: advances the move counter and the per-move countdowns and streaks.
     */
    public synchronized void endTick() {
        long now = System.currentTimeMillis();
        tick++;
        if (graceTicks > 0) graceTicks--;
        if (teleportGraceTicks > 0) teleportGraceTicks--;
        if (velocityPendingTicks > 0) velocityPendingTicks--;
        if (knockbackTicks > 0) knockbackTicks--;
        if (inventoryOpen) inventoryOpenTicks++;

        if (onGround) fallTicks = 0;
        else if (deltaY < 0.0) fallTicks++;

        tickStreak = now - lastPlaceTime <= RECENT_ACTION_MS ? tickStreak + 1 : 0;

        Location current = currentLocation;
        if (current != null && current.getWorld() != null) {
            Material below = BlockTypeCache.getInstance().getType(current.clone().subtract(0, 0.5, 0));
            if (below != null && below.name().contains("SLIME")) lastSlimeTick = tick;
        }
    }

    public void setLastLiquidTick(int tick) {
        this.lastWaterTick = tick;
    }

    public int getLastWaterTick() {
        return lastWaterTick;
    }

    public void setLastBoatTick(int tick) {
        this.lastBoatTick = tick;
    }

    /**
     * Move tick of a wind charge hit or use.
     */
    public void setWindTick(int tick) {
        this.windTick = tick;
    }

    public int getLastBounceTick() {
        return windTick;
    }

    /**
     * Move tick the player last stood on a slime block; 0 if never.
     */
    public int getLastSlimeTick() {
        return lastSlimeTick;
    }

    public int getGroundSpoof() {
        return groundSpoof;
    }

    public synchronized void incrementGroundSpoof() {
        groundSpoof++;
    }

    public void resetGroundSpoof() {
        this.groundSpoof = 0;
    }

    public int getDuplicateCount() {
        return duplicateCount;
    }

    public void setDuplicateCount(int count) {
        this.duplicateCount = count;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /**
     * The sneak state stored by the last setSneaking.
     */
    public boolean getLastSneaking() {
        return sneaking;
    }

    public int getSneakToggles() {
        return sneakToggles;
    }

    public synchronized void incrementSneakToggles() {
        sneakToggles++;
    }

    public void resetSneakToggles() {
        this.sneakToggles = 0;
    }

    public int getBoatTicks() {
        return boatTicks;
    }

    /**
     * Moves spent in a vehicle. Dropping from a positive count to 0 marks leaving the vehicle.
     */
    public void setBoatTicks(int ticks) {
        if (ticks == 0 && boatTicks > 0) leftVehicleTick = tick;
        this.boatTicks = ticks;
    }

    public boolean hasLeftVehicle() {
        return leftVehicleTick > 0 && tick - leftVehicleTick < LEFT_VEHICLE_TICKS;
    }

    public boolean isClimbing() {
        Location current = currentLocation;
        if (current == null || current.getWorld() == null) return false;
        Material type = BlockTypeCache.getInstance().getType(current);
        if (type == null) return false;
        String name = type.name();
        return name.contains("LADDER") || name.contains("VINE") || name.contains("SCAFFOLD")
                || name.contains("WEEPING") || name.contains("TWISTING");
    }

    public boolean isFlying() {
        return player.isFlying();
    }

    public boolean isGliding() {
        return player.isGliding();
    }

    public boolean isRiding() {
        return player.isInsideVehicle();
    }

    /**
     * The previous move was already faster than sprinting on ground.
     */
    public boolean hasRecentSpeed() {
        return horizontalSpeed > 0.3;
    }

    /**
     * A rocket boost in the last 2.5 s or a glide in the last second.
     */
    public boolean hasSpeedBoost() {
        long now = System.currentTimeMillis();
        return now - lastBoostTime < BOOST_WINDOW_MS || now - lastGlideTime < GLIDE_WINDOW_MS;
    }

    /**
     * Last time the player was seen flying; now while flying.
     */
    public long getLastFlyTime() {
        if (player.isFlying()) return System.currentTimeMillis();
        return lastFlyTime;
    }

    public int getPhaseCount() {
        return phaseCount;
    }

    public synchronized void incrementPhaseCount() {
        phaseCount++;
    }

    public void resetPhaseCount() {
        this.phaseCount = 0;
    }

    /**
     * Moves in a row made within 500 ms of a block placement.
     */
    public int getTickStreak() {
        return tickStreak;
    }

    /**
     * Destinations of the last moves, newest first.
     */
    public Deque<MoveSample> getMoveSamples() {
        return moveSamples;
    }

    public long getLastJump() {
        return lastJump;
    }

    public void setLastJump(long time) {
        this.lastJump = time;
    }

    public long getLastSneak() {
        return lastSneak;
    }

    public void setLastSneak(long time) {
        this.lastSneak = time;
    }

    // =========================================================================
    //  Velocity, knockback, boosts
    // =========================================================================

    /**
     * A rocket boost while gliding.
     */
    public void setGlideStart(long time) {
        this.lastBoostTime = time;
    }

    public long getLastBoostTime() {
        return lastBoostTime;
    }

    public void setLastGlideTime(long time) {
        this.lastGlideTime = time;
    }

    /**
     * Velocity applied to the player: kept as the expected knockback, pending for 20 moves and
     * compared over the first 3.
     */
    public synchronized void setVelocity(Vector v) {
        this.velocity = v.clone();
        this.lastVelocityTime = System.currentTimeMillis();
        this.velocityPendingTicks = VELOCITY_PENDING_TICKS;
        this.knockbackTicks = KNOCKBACK_COMPARE_TICKS;
    }

    public void setLastVelocity(Vector v) {
        setVelocity(v);
    }

    /**
     * Pushes from explosions or pistons: added to velocity still pending, otherwise applied as new
     * velocity.
     */
    public synchronized void addExternalVelocity(Vector push) {
        Vector current = velocity;
        setVelocity(isVelocityPending() && current != null ? current.clone().add(push) : push);
    }

    /**
     * The player's own motion in the last move (setDelta), e.g. y 0.42 on a jump's first move.
     */
    public Vector getVelocity() {
        return delta;
    }

    /**
     * The applied velocity while it is pending; null otherwise.
     */
    public Vector getKnockbackVector() {
        return isVelocityPending() ? velocity : null;
    }

    public boolean isVelocityPending() {
        return velocityPendingTicks > 0;
    }

    public long getLastVelocityTime() {
        return lastVelocityTime;
    }

    /**
     * Moves left in which knockback is compared: 3 on the first move after it, 0 when none.
     */
    public int getKnockbackCount() {
        return knockbackTicks;
    }

    /**
     * Set on the victim's profile when hit; also stamps getKnockbackTime.
     */
    public void setLastAttackerLocation(Location location) {
        this.knockbackLocation = location == null ? null : location.clone();
        this.knockbackTime = System.currentTimeMillis();
    }

    public Location getKnockbackLocation() {
        return knockbackLocation;
    }

    public long getKnockbackTime() {
        return knockbackTime;
    }

    public void setLastExplosionTime(long time) {
        this.lastExplosionTime = time;
    }

    /**
     * A hit that did move the player (0.1 or more) ends the run counted by getIgnoredKnockback.
     */
    public synchronized void addVelocitySample(Vector v) {
        velocityHistory.add(0, v.clone());
        trim(velocityHistory, SHORT_HISTORY_SIZE);
        if (v.length() >= 0.1) ignoredKnockback = 0;
    }

    public List<Vector> getVelocityHistory() {
        return velocityHistory;
    }

    public synchronized void incrementIgnoredKnockback() {
        ignoredKnockback++;
    }

    public int getIgnoredKnockback() {
        return ignoredKnockback;
    }

    // =========================================================================
    //  Movement simulation and prediction
    // =========================================================================

    /**
     * Moves since the last liquid, boat, wind charge or teleport.
     */
    public int getEnvironmentTicks() {
        int last = Math.max(Math.max(lastWaterTick, lastBoatTick), Math.max(windTick, lastTeleportTick));
        return tick - last;
    }

    /**
     * Folds a simulation residual into the average (weight 0.1). A residual above the tolerance
     * counts as a mismatch and extends the consecutive run; anything else ends it.
     */
    public synchronized void setSimDeviation(double residual) {
        simSamples++;
        simEwma = simEwma * 0.9 + residual * 0.1;
        if (residual > simTolerance) {
            simMismatches++;
            simConsecutive++;
        } else {
            simConsecutive = 0;
        }
    }

    public synchronized int getSimSamples() {
        return simSamples;
    }

    public synchronized double getSimEwma() {
        return simEwma;
    }

    public synchronized int getSimConsecutive() {
        return simConsecutive;
    }

    /**
     * Raises the average by the amount at a sample's weight (0.1), so a scored deviation takes
     * longer to fade, while moves the simulation expects still bring the average back down.
     */
    public synchronized void addSimPenalty(double amount) {
        simEwma += amount * 0.1;
    }

    public synchronized void setSimTolerance(double tolerance) {
        this.simTolerance = tolerance;
    }

    /**
     * Clears the average and the consecutive run.
     */
    public synchronized void resetSim() {
        simEwma = 0.0;
        simConsecutive = 0;
    }

    /**
     * Clears the sample and mismatch counts.
     */
    public synchronized void resetSimCounters() {
        simSamples = 0;
        simMismatches = 0;
    }

    public synchronized SimulationStats getSimulationStats() {
        return new SimulationStats(simSamples == 0 ? 0.0 : simMismatches / (double) simSamples);
    }

    public void setLastResult(MotionPredictor.Prediction result) {
        this.lastResult = result;
    }

    /**
     * Ready from the second move on, outside ignored movement and grace.
     */
    public boolean isPredictionReady() {
        return tick > 1 && !isIgnoringMovement() && !isInGracePeriod();
    }

    public void setPredictedVelocity(double x, double y, double z) {
        this.predictedVelocityX = x;
        this.predictedVelocityY = y;
        this.predictedVelocityZ = z;
    }

    public double getPredictedVelocityX() {
        return predictedVelocityX;
    }

    public double getPredictedVelocityY() {
        return predictedVelocityY;
    }

    public double getPredictedVelocityZ() {
        return predictedVelocityZ;
    }

    public synchronized void advancePrediction() {
        predictionTicks++;
    }

    /**
     * A reset restarts the confidence build-up.
     */
    public synchronized void setPredictionResetTime(long time) {
        this.predictionResetTime = time;
        this.predictionTicks = 0;
    }

    /**
     * 0..1, reaching 1 after 20 predictions in a row.
     */
    public double getConfidence() {
        return Math.min(1.0, predictionTicks / 20.0);
    }

    // =========================================================================
    //  Timer and packet accounting
    // =========================================================================

    public float getTimerBalance() {
        return timerBalance;
    }

    public void setTimerBalance(float balance) {
        this.timerBalance = balance;
    }

    public synchronized void addTimerBalance(float delta) {
        timerBalance += delta;
    }

    /**
     * Intervals between attacks in ms, oldest first.
     */
    public Queue<Long> getTimerSamples() {
        return timerSamples;
    }

    public synchronized void addTimerSample(long interval) {
        timerSamples.add(interval);
        while (timerSamples.size() > HISTORY_SIZE) timerSamples.poll();
    }

    /**
     * Coefficient of variation of the timer samples; 0 with fewer than 5.
     */
    public synchronized double getTimerConsistency() {
        if (timerSamples.size() < 5) return 0.0;
        double mean = 0.0;
        for (long s : timerSamples) mean += s;
        mean /= timerSamples.size();
        if (mean <= 0.0) return 0.0;
        double var = 0.0;
        for (long s : timerSamples) var += (s - mean) * (s - mean);
        return Math.sqrt(var / timerSamples.size()) / mean;
    }

    /**
     * Timer samples within 1 ms of the sample before them.
     */
    public synchronized int getPerfectTimerCount() {
        int count = 0;
        Long previous = null;
        for (Long s : timerSamples) {
            if (previous != null && Math.abs(s - previous) <= 1L) count++;
            previous = s;
        }
        return count;
    }

    public long getLastFlyingTime() {
        return lastFlyingTime;
    }

    public void setLastFlyingTime(long time) {
        this.lastFlyingTime = time;
    }

    public void setLastPacketTime(long time) {
        this.lastPacketTime = time;
    }

    public void setLastTimerPacket(long time) {
        setLastPacketTime(time);
    }

    public int getPacketCount() {
        return packetCount;
    }

    public void setPacketCount(int count) {
        this.packetCount = count;
    }

    public int getFlyingCount() {
        return getPacketCount();
    }

    public void setFlyingCount(int count) {
        setPacketCount(count);
    }

    /**
     * One movement packet: queued for the packet rate (last second kept), and the time is noted
     * while the player flies.
     */
    public void tickMovement() {
        long now = System.currentTimeMillis();
        packetQueue.add(now);
        Long head;
        while ((head = packetQueue.peek()) != null && now - head > 1000L) packetQueue.poll();
        if (player.isFlying()) lastFlyTime = now;
    }

    public void tickFlying() {
        tickMovement();
    }

    public long getLastTimerTick() {
        return lastTimerTick;
    }

    public void setLastTimerTick(long time) {
        this.lastTimerTick = time;
    }

    /**
     * Records a packet time. A time equal to the previous one counts as a duplicate, an earlier
     * one as out of order.
     */
    public synchronized void recordPacketTime(long now) {
        if (!packetTimes.isEmpty()) {
            long previous = packetTimes.get(packetTimes.size() - 1);
            if (now == previous) duplicatePackets++;
            else if (now < previous) outOfOrderPackets++;
        }
        packetTimes.add(now);
        while (packetTimes.size() > HISTORY_SIZE) packetTimes.remove(0);
    }

    /**
     * Recorded packet times, oldest first.
     */
    public List<Long> getPacketTimes() {
        return packetTimes;
    }

    /**
     * Movement packet times of the last second, oldest first.
     */
    public Queue<Long> getPacketQueue() {
        return packetQueue;
    }

    public synchronized int getDuplicatePackets() {
        return duplicatePackets;
    }

    public synchronized int getOutOfOrderPackets() {
        return outOfOrderPackets;
    }

    public synchronized void resetPacketCounters() {
        duplicatePackets = 0;
        outOfOrderPackets = 0;
    }

    /**
     * Inventory opens, closes and clicks in the last second.
     */
    public int getRecentGuiEvents() {
        pruneOlder(guiEvents, System.currentTimeMillis() - GUI_EVENT_WINDOW_MS);
        return guiEvents.size();
    }

    // =========================================================================
    //  Rotation and aim
    // =========================================================================

    /**
     * Called every move. Keeps yaw and pitch histories and, when the rotation changed, the yaw
     * (wrapped to -180..180) and pitch deltas.
     */
    public synchronized void setRotation(float yaw, float pitch) {
        long now = System.currentTimeMillis();
        if (!yawHistory.isEmpty()) {
            float dYaw = wrapDegrees(yaw - yawHistory.get(0));
            float dPitch = pitch - pitchHistory.get(0);
            pitchDelta = Math.abs(dPitch);
            if (dYaw != 0.0f || dPitch != 0.0f) {
                yawDeltas.add(0, dYaw);
                pitchDeltas.add(0, dPitch);
                trim(yawDeltas, ROTATION_HISTORY_SIZE);
                trim(pitchDeltas, ROTATION_HISTORY_SIZE);
                rotationStreak++;
                lastRotationTime = now;
            } else {
                rotationStreak = 0;
            }
        }
        yawHistory.add(0, yaw);
        pitchHistory.add(0, pitch);
        trim(yawHistory, ROTATION_HISTORY_SIZE);
        trim(pitchHistory, ROTATION_HISTORY_SIZE);
        samples.addFirst(new Sample(yaw, pitch, now));
        while (samples.size() > ROTATION_HISTORY_SIZE) samples.pollLast();
    }

    /**
     * Consecutive moves that changed the rotation.
     */
    public int getRotationStreak() {
        return rotationStreak;
    }

    /**
     * Absolute yaw per move, newest first.
     */
    public List<Float> getYawHistory() {
        return yawHistory;
    }

    public List<Float> getPitchHistory() {
        return pitchHistory;
    }

    public List<Float> getRecentYaw() {
        return getYawHistory();
    }

    /**
     * Yaw change per rotating move, newest first.
     */
    public List<Float> getYawDeltas() {
        return yawDeltas;
    }

    public List<Float> getPitchDeltas() {
        return pitchDeltas;
    }

    public List<Float> getYawSamples() {
        return getYawDeltas();
    }

    public List<Float> getPitchSamples() {
        return getPitchDeltas();
    }

    /**
     * Absolute pitch change of the last move.
     */
    public double getPitchDelta() {
        return pitchDelta;
    }

    /**
     * Rotation per move, newest first.
     */
    public Deque<Sample> getSamples() {
        return samples;
    }

    public long getLastRotationTime() {
        return lastRotationTime;
    }

    /**
     * Size of a rotation (yaw and pitch change combined) seen at a hit.
     */
    public synchronized void recordRotationSample(double yaw, double pitch) {
        rotationSamples.add(0, (float) Math.sqrt(yaw * yaw + pitch * pitch));
        trim(rotationSamples, CLICK_HISTORY_SIZE);
    }

    public List<Float> getRotationSamples() {
        return rotationSamples;
    }

    public synchronized void recordAimOffset(double yawOffset, double pitchOffset) {
        yawOffsets.add(0, yawOffset);
        pitchOffsets.add(0, pitchOffset);
        trim(yawOffsets, HISTORY_SIZE);
        trim(pitchOffsets, HISTORY_SIZE);
    }

    public List<Double> getYawOffsets() {
        return yawOffsets;
    }

    public List<Double> getPitchOffsets() {
        return pitchOffsets;
    }

    /**
     * Angle between the look direction and the target at a hit.
     */
    public synchronized void addAimAngle(double angle) {
        aimAngles.add(0, angle);
        trim(aimAngles, HISTORY_SIZE);
    }

    public void setLastAimAngle(double angle) {
        addAimAngle(angle);
    }

    public List<Double> getAimAngles() {
        return aimAngles;
    }

    public Collection<Double> getRecentAimAngles() {
        return getAimAngles();
    }

    public List<Double> getAimSamples() {
        return getAimAngles();
    }

    /**
     * Recomputes the aim statistics from the yaw deltas: snaps (over 20 degrees), smooth steps
     * (turn rate changing by under 0.1 degrees while turning over 1), jitter (small turns
     * reversing direction), stability (1 / (1 + spread / mean) of the turn sizes), the human
     * probability (three times the jitter share, at most 1) and the entropy tolerance (the smooth
     * share). Needs five deltas.
     */
    public synchronized void updateAimStats() {
        int n = yawDeltas.size();
        if (n < 5) return;
        int snaps = 0, smooth = 0, jitters = 0;
        double mean = 0.0;
        for (int i = 0; i < n; i++) {
            float d = yawDeltas.get(i);
            mean += Math.abs(d);
            if (Math.abs(d) > 20.0f) snaps++;
            if (i + 1 < n) {
                float next = yawDeltas.get(i + 1);
                if (Math.abs(d) > 1.0f && Math.abs(d - next) < 0.1f) smooth++;
                if (Math.abs(d) < 2.0f && Math.signum(d) != Math.signum(next) && d != 0.0f && next != 0.0f) jitters++;
            }
        }
        mean /= n;
        double var = 0.0;
        for (float d : yawDeltas) var += (Math.abs(d) - mean) * (Math.abs(d) - mean);
        double std = Math.sqrt(var / n);
        snapCount = snaps;
        smoothCount = smooth;
        jitterCount = jitters;
        aimStability = mean > 0.0 ? 1.0 / (1.0 + std / mean) : 1.0;
        humanProbability = Math.min(1.0, 3.0 * jitters / (n - 1));
        entropyTolerance = smooth / (double) (n - 1);
    }

    public int getSnapCount() {
        return snapCount;
    }

    public int getSmoothCount() {
        return smoothCount;
    }

    public int getJitterCount() {
        return jitterCount;
    }

    public double getAimStability() {
        return aimStability;
    }

    public double getHumanProbability() {
        return humanProbability;
    }

    public double getEntropyTolerance() {
        return entropyTolerance;
    }

    public int getAimSmoothingStreak() {
        return aimSmoothingStreak;
    }

    /**
     * A rise of the streak stamps getLastSmoothingTime.
     */
    public synchronized void setAimSmoothingStreak(int streak) {
        if (streak > aimSmoothingStreak) lastSmoothingTime = System.currentTimeMillis();
        this.aimSmoothingStreak = streak;
    }

    public long getLastSmoothingTime() {
        return lastSmoothingTime;
    }

    public int getSnapStreak() {
        return snapStreak;
    }

    /**
     * A rise of the streak stamps getLastSnapTime.
     */
    public synchronized void setSnapStreak(int streak) {
        if (streak > snapStreak) lastSnapTime = System.currentTimeMillis();
        this.snapStreak = streak;
    }

    public long getLastSnapTime() {
        return lastSnapTime;
    }

    public void setLastAttackRotation(float yaw, float pitch) {
        this.lastAttackRotation = new Rotation(yaw, pitch);
    }

    /**
     * Relative hit heights. The callers lock the queue itself while they use it.
     */
    public Queue<Double> getHitHeights() {
        return hitHeights;
    }

    public int getWideAngleCount() {
        return wideAngleCount;
    }

    public synchronized void incrementWideAngle() {
        wideAngleCount++;
    }

    public void setWideAngleCount(int count) {
        this.wideAngleCount = count;
    }

    public synchronized void setMlScore(double probability, long now) {
        this.lastMlScore = probability;
        this.lastMlScoreTime = now;
    }

    public double getLastMlScore() {
        return lastMlScore;
    }

    public long getLastMlScoreTime() {
        return lastMlScoreTime;
    }

    /**
     * Folds a probability into the average (weight 0.1) and into the baseline mean and spread of
     * all scores seen; returns the new average.
     */
    public synchronized double updateMlEwma(double probability) {
        mlEwma = mlSampleCount == 0 ? probability : mlEwma * 0.9 + probability * 0.1;
        mlSampleCount++;
        double diff = probability - mlBaselineMean;
        mlBaselineMean += diff / mlSampleCount;
        mlBaselineM2 += diff * (probability - mlBaselineMean);
        return mlEwma;
    }

    public synchronized int getMlSampleCount() {
        return mlSampleCount;
    }

    public synchronized int getMlBaselineCount() {
        return mlSampleCount;
    }

    public synchronized double getMlBaselineMean() {
        return mlBaselineMean;
    }

    public synchronized double getMlBaselineStd() {
        return mlSampleCount < 2 ? 0.0 : Math.sqrt(mlBaselineM2 / mlSampleCount);
    }

    // =========================================================================
    //  Clicks and swings
    // =========================================================================

    /**
     * Clicks (recorded swings) in the last second.
     */
    public int getCps() {
        pruneOlder(swingTimes, System.currentTimeMillis() - 1000L);
        return swingTimes.size();
    }

    /**
     * Adds a click interval; the last 50 are kept, oldest first.
     */
    public synchronized void addClickInterval(long intervalMs) {
        clickIntervals.add(intervalMs);
        while (clickIntervals.size() > CLICK_HISTORY_SIZE) clickIntervals.remove(0);
    }

    public List<Long> getClickIntervals() {
        return clickIntervals;
    }

    /**
     * Population variance of the click intervals.
     */
    public double getClickVariance() {
        List<Long> values = new ArrayList<>(clickIntervals);
        if (values.isEmpty()) return 0.0;
        double mean = 0.0;
        for (long v : values) mean += v;
        mean /= values.size();
        double var = 0.0;
        for (long v : values) var += (v - mean) * (v - mean);
        return var / values.size();
    }

    public double getClickIntervalStdDev() {
        return Math.sqrt(getClickVariance());
    }

    public double getClickSkewness() {
        return clickMoment(3);
    }

    /**
     * Excess kurtosis (0 for a normal distribution); NaN, which passes no threshold, under 4 intervals.
     */
    public double getClickKurtosis() {
        List<Long> values = new ArrayList<>(clickIntervals);
        if (values.size() < 4) return Double.NaN;
        return clickMoment(4) - 3.0;
    }

    /**
     * Intervals under 50 ms (double clicks).
     */
    public int getBurstCount() {
        int count = 0;
        for (long v : clickIntervals) if (v < 50L) count++;
        return count;
    }

    /**
     * Consecutive intervals within 5 ms of each other among the last ten.
     */
    public int getConsistentClickCount() {
        List<Long> values = new ArrayList<>(clickIntervals);
        int count = 0;
        for (int i = Math.max(1, values.size() - SHORT_HISTORY_SIZE); i < values.size(); i++) {
            if (Math.abs(values.get(i) - values.get(i - 1)) <= 5L) count++;
        }
        return count;
    }

    public List<Long> getClickTimes() {
        return getPlaceIntervals();
    }

    public long getLastClickTime() {
        return lastClickTime;
    }

    public void setLastClickTime(long time) {
        this.lastClickTime = time;
    }

    /**
     * A swing, counted for getCps and getAccuracy.
     */
    public void recordSwing(long now) {
        swingTimes.addLast(now);
        synchronized (this) {
            swingCount++;
        }
    }

    public void setArmSwung(boolean swung) {
        setSwinging(swung);
    }

    public long getLastSwingTime() {
        return lastSwingTime;
    }

    public void setLastSwingTime(long time) {
        this.lastSwingTime = time;
    }

    public void setLastArmSwing(long time) {
        setLastSwingTime(time);
    }

    public long getLastSwingPacketTime() {
        return getLastSwingTime();
    }

    public long getLastAnimationTime() {
        return lastAnimationTime;
    }

    public void setLastAnimationTime(long time) {
        this.lastAnimationTime = time;
    }

    /**
     * True when a swing arrived since the last attack.
     */
    public boolean isSwinging() {
        return swinging;
    }

    public void setSwinging(boolean swinging) {
        this.swinging = swinging;
    }

    public void setLastAttackPacketTime(long time) {
        this.lastAttackPacketTime = time;
    }

    // =========================================================================
    //  Combat
    // =========================================================================

    public double getPredictionEwma() {
        return predictionEwma;
    }

    public void setPredictionEwma(double value) {
        this.predictionEwma = value;
    }

    public int getPredictiveStreak() {
        return predictiveStreak;
    }

    public void setPredictiveStreak(int streak) {
        this.predictiveStreak = streak;
    }

    public synchronized void addAttackTime(long time) {
        attackTimes.add(time);
        while (attackTimes.size() > SHORT_HISTORY_SIZE) attackTimes.poll();
    }

    /**
     * Attack times, oldest first.
     */
    public Queue<Long> getAttackTimes() {
        return attackTimes;
    }

    /**
     * The live list; the caller prunes and appends to it.
     */
    public List<Long> getHitTimes() {
        return hitTimes;
    }

    /**
     * Intervals between melee hits, newest first.
     */
    public List<Long> getHitIntervals() {
        return hitIntervals;
    }

    /**
     * Counts a melee hit. Hits less than a second apart extend the run of consecutive hits and
     * their interval is kept.
     */
    public synchronized void updateAttackStats() {
        long now = System.currentTimeMillis();
        attackCount++;
        if (lastHitStatTime > 0 && now - lastHitStatTime < 1000L) {
            consecutiveHits++;
            hitIntervals.add(0, now - lastHitStatTime);
            trim(hitIntervals, HISTORY_SIZE);
        } else {
            consecutiveHits = 1;
        }
        lastHitStatTime = now;
    }

    public int getAttackCount() {
        return attackCount;
    }

    public int getConsecutiveHits() {
        return consecutiveHits;
    }

    /**
     * Times sprinting stopped, newest first.
     */
    public List<Long> getSprintResets() {
        return sprintResets;
    }

    public synchronized void setLastSprintStop(long time) {
        sprintResets.add(0, time);
        trim(sprintResets, SHORT_HISTORY_SIZE);
    }

    public long getLastAttackTime() {
        return lastAttackTime;
    }

    public void setLastAttackTime(long time) {
        this.lastAttackTime = time;
    }

    /**
     * Targets hit, newest first. A hit on another entity than the previous one counts as a switch.
     */
    public synchronized void addRecentTarget(Entity target) {
        long now = System.currentTimeMillis();
        if (!recentTargets.isEmpty() && recentTargets.get(0) != target) targetSwitches.addLast(now);
        recentTargets.add(0, target);
        trim(recentTargets, SHORT_HISTORY_SIZE);
        pruneOlder(targetSwitches, now - TARGET_SWITCH_WINDOW_MS);
    }

    public List<Entity> getRecentTargets() {
        return recentTargets;
    }

    /**
     * Target switches in the last 10 s.
     */
    public synchronized int getTargetSwitches() {
        pruneOlder(targetSwitches, System.currentTimeMillis() - TARGET_SWITCH_WINDOW_MS);
        return targetSwitches.size();
    }

    public synchronized void recordTargetHit(int entityId, long now) {
        targetHits.addLast(new long[]{entityId, now});
        while (!targetHits.isEmpty() && now - targetHits.peekFirst()[1] > 2000L) targetHits.pollFirst();
    }

    /**
     * Different entities hit within the last windowMs.
     */
    public synchronized int countUniqueTargets(long now, int windowMs) {
        Set<Long> ids = new HashSet<>();
        for (long[] hit : targetHits) if (now - hit[1] <= windowMs) ids.add(hit[0]);
        return ids.size();
    }

    public synchronized void addReachSample(double distance) {
        reachSamples.add(0, distance);
        trim(reachSamples, HISTORY_SIZE);
    }

    public List<Double> getReachSamples() {
        return reachSamples;
    }

    /**
     * Extra reach granted to the player. Nothing grants any yet, so it stays 0.
     */
    public double getReachBonus() {
        return 0.0;
    }

    public boolean hasReachBonus() {
        return getReachBonus() > 0.0;
    }

    public int getCritCount() {
        return critCount;
    }

    public synchronized void incrementCritCount() {
        critCount++;
    }

    public void resetCritCount() {
        this.critCount = 0;
    }

    public int getInvalidCrits() {
        return invalidCrits;
    }

    public synchronized void incrementInvalidCrits() {
        invalidCrits++;
    }

    public void resetInvalidCrits() {
        this.invalidCrits = 0;
    }

    public int getMicroHopStreak() {
        return microHopStreak;
    }

    public synchronized void incrementMicroHopStreak() {
        microHopStreak++;
    }

    public void resetMicroHopStreak() {
        this.microHopStreak = 0;
    }

    public int getMicroHopCount() {
        return getMicroHopStreak();
    }

    /**
     * Whether the attacker was falling at a hit; the last 20 hits are kept for getAbnormalCritRate.
     */
    public synchronized void setFalling(boolean falling) {
        fallingHits.addLast(falling);
        while (fallingHits.size() > HISTORY_SIZE) fallingHits.pollFirst();
    }

    /**
     * Share of the last 20 hits made while falling.
     */
    public synchronized double getAbnormalCritRate() {
        if (fallingHits.isEmpty()) return 0.0;
        int falling = 0;
        for (boolean f : fallingHits) if (f) falling++;
        return falling / (double) fallingHits.size();
    }

    public void setAttackGrounded(boolean grounded) {
        this.attackGrounded = grounded;
    }

    public void setAttackCharged(boolean charged) {
        this.attackCharged = charged;
    }

    public int getCooldownTick() {
        return cooldownTick;
    }

    public void setCooldownTick(int tick) {
        this.cooldownTick = tick;
    }

    /**
     * Shield state at a hit. Each hit while blocking moves the previous blocking hit's time to
     * getLastBlockTime.
     */
    public synchronized void setBlocking(boolean blocking) {
        if (blocking) {
            lastBlockTime = blockStartTime;
            blockStartTime = System.currentTimeMillis();
        }
        this.blocking = blocking;
    }

    /**
     * Time of the previous hit taken while blocking; 0 if none.
     */
    public long getLastBlockTime() {
        return lastBlockTime;
    }

    /**
     * Intervals between blocking hits; the caller appends and trims.
     */
    public ArrayDeque<Long> getBlockIntervals() {
        return blockIntervals;
    }

    public long getLastAutoBlockFlag() {
        return lastAutoBlockFlag;
    }

    public void setLastAutoBlockFlag(long time) {
        this.lastAutoBlockFlag = time;
    }

    public int getInstantBlocks() {
        return instantBlocks;
    }

    public synchronized void incrementInstantBlocks() {
        instantBlocks++;
    }

    public void resetInstantBlocks() {
        this.instantBlocks = 0;
    }

    public void setLastDamageTime(long time) {
        this.lastHurtTime = time;
    }

    public long getLastHurtTime() {
        return lastHurtTime;
    }

    public long getLastHitTime() {
        return getLastHurtTime();
    }

    // =========================================================================
    //  Entity positions and own position history
    // =========================================================================

    /**
     * Own positions of the last ping ms, oldest first: index 0 is the position ping ms ago (the
     * newest one older than that). Empty before any move.
     */
    public List<Location> getLocationHistory(int pingMs) {
        long cutoff = System.currentTimeMillis() - Math.max(0, pingMs);
        List<Location> result = new ArrayList<>();
        for (MoveSample p : moveSamples) {
            result.add(0, p.location);
            if (p.timestamp <= cutoff) break;
        }
        return result;
    }

    public Collection<Location> getPositionHistory(int ping) {
        return getLocationHistory(ping);
    }

    public void setLastTargetId(int entityId) {
        this.lastTargetId = entityId;
    }

    /**
     * Stores an entity's position and adds it to that entity's history, unless it is the entry
     * already on top.
     */
    public void setTrackedLocation(int entityId, TimedLocation location) {
        trackedLocations.put(entityId, location);
        Deque<TimedLocation> history = entityPositions.computeIfAbsent(entityId, k -> new ConcurrentLinkedDeque<>());
        if (history.peekFirst() != location) {
            history.addFirst(location);
            while (history.size() > HISTORY_SIZE) history.pollLast();
        }
    }

    public void putTargetLocation(int entityId, TimedLocation location) {
        setTrackedLocation(entityId, location);
    }

    public void updateTrackedLocation(int entityId, double x, double y, double z, float yaw, float pitch) {
        setTrackedLocation(entityId, new TimedLocation(entityId, x, y, z, yaw, pitch));
    }

    /**
     * A move without rotation keeps the tracked yaw and pitch.
     */
    public void updateTrackedPosition(int entityId, double x, double y, double z) {
        TimedLocation last = trackedLocations.get(entityId);
        float yaw = last != null ? last.getYaw() : 0.0f;
        float pitch = last != null ? last.getPitch() : 0.0f;
        updateTrackedLocation(entityId, x, y, z, yaw, pitch);
    }

    /**
     * The stored instance, or null when untracked.
     */
    public TimedLocation getTrackedLocation(int entityId) {
        return trackedLocations.get(entityId);
    }

    /**
     * Tracked and updated within the last second.
     */
    public boolean hasValidTracking(int entityId) {
        TimedLocation location = trackedLocations.get(entityId);
        return location != null && System.currentTimeMillis() - location.getTimestamp() <= TRACKING_VALID_MS;
    }

    /**
     * Tracked positions of an entity, newest first; empty when untracked.
     */
    public List<TimedLocation> getRecentPositions(int entityId) {
        Deque<TimedLocation> history = entityPositions.get(entityId);
        return history == null ? new ArrayList<>() : new ArrayList<>(history);
    }

    public Iterable<TimedLocation> getEntityPositions(int entityId) {
        return getRecentPositions(entityId);
    }

    // =========================================================================
    //  Blocks
    // =========================================================================

    public long getLastBreakTime() {
        return lastBreakTime;
    }

    public void updateLastBreakTime() {
        this.lastBreakTime = System.currentTimeMillis();
    }

    public synchronized void addBreakPenalty(long ms) {
        breakPenalty += ms;
    }

    public synchronized double getBreakPenalty() {
        return breakPenalty;
    }

    public synchronized void resetBreakPenalty() {
        breakPenalty = 0.0;
    }

    /**
     * A normal break takes 10% off the accumulated penalty.
     */
    public synchronized void decayBreakPenalty() {
        breakPenalty *= 0.9;
    }

    public synchronized void addBreakDirection(Vector look) {
        breakDirections.add(0, look.clone());
        trim(breakDirections, SHORT_HISTORY_SIZE);
    }

    public List<Vector> getBreakDirections() {
        return breakDirections;
    }

    /**
     * Key "x,y,z" → time broken. The live map; the caller prunes it.
     */
    public void recordBrokenBlock(String key) {
        brokenBlocks.put(key, System.currentTimeMillis());
    }

    public Map<String, Long> getBrokenBlocks() {
        return brokenBlocks;
    }

    public void setBlockInRay(boolean inRay) {
        this.blockInRay = inRay;
    }

    /**
     * A placement: keeps its location and time, and the interval since the previous one.
     */
    public synchronized void setLastPlaceLocation(Location location) {
        long now = System.currentTimeMillis();
        if (lastPlaceTime > 0) {
            placeIntervals.add(0, now - lastPlaceTime);
            trim(placeIntervals, SHORT_HISTORY_SIZE);
        }
        lastPlaceTime = now;
        lastPlacedBlock = location == null ? null : location.clone();
    }

    public Location getLastPlacedBlock() {
        return lastPlacedBlock;
    }

    /**
     * Time of the last placement; 0 before the first.
     */
    public long getLastPlaceTime() {
        return lastPlaceTime;
    }

    /**
     * Placement intervals in ms, newest first.
     */
    public List<Long> getPlaceIntervals() {
        return placeIntervals;
    }

    public long getLastBlockPlaceTime() {
        return lastBlockPlaceTime;
    }

    public void setLastBlockPlaceTime(long time) {
        this.lastBlockPlaceTime = time;
    }

    /**
     * The last block the player changed (placed, or broken to AIR), as the player sees it.
     */
    public void recordBlockChange(Location location, Material type, boolean solid, boolean liquid, boolean climbable) {
        lastBlockChange = new BlockChange(location.clone(), type, solid, liquid, climbable);
    }

    /**
     * Placed a block in the last 500 ms.
     */
    public boolean isPlacing() {
        return System.currentTimeMillis() - lastPlaceTime < RECENT_ACTION_MS;
    }

    public boolean isMining() {
        return isDigging();
    }

    /**
     * True after a start-digging action until the next dig action (cancel or finish).
     */
    public boolean isDigging() {
        return digging;
    }

    /**
     * Any dig action (start, cancel, finish). Ends the current dig; markDigStart starts a new one.
     */
    public void markDigAction() {
        setLastDiggingTime(System.currentTimeMillis());
        this.digging = false;
    }

    public void onDigAction() {
        markDigAction();
    }

    public void markDigStart() {
        this.digging = true;
    }

    public void onStartDigging() {
        markDigStart();
    }

    public void setDigLocation(Location location) {
        this.digLocation = location;
    }

    public void setLastDiggingTime(long time) {
        this.lastDigActionTime = time;
    }

    public boolean hasRecentDigAction() {
        return System.currentTimeMillis() - lastDigActionTime < RECENT_ACTION_MS;
    }

    /**
     * A mined block; hidden target ores also count as ore, with their time.
     */
    public synchronized void recordMinedBlock(Material type, boolean hiddenOre) {
        minedCount++;
        if (hiddenOre) {
            oreCount++;
            long now = System.currentTimeMillis();
            oreTimes.addLast(now);
        }
    }

    public synchronized double getOreRatio() {
        return minedCount == 0 ? 0.0 : oreCount / (double) minedCount;
    }

    public int getOreCount() {
        return oreCount;
    }

    public int getMinedCount() {
        return minedCount;
    }

    /**
     * Ores mined in the last windowMs. Older times are dropped.
     */
    public synchronized int getRecentOres(long windowMs) {
        pruneOlder(oreTimes, System.currentTimeMillis() - windowMs);
        return oreTimes.size();
    }

    // =========================================================================
    //  Inventory and items
    // =========================================================================

    public boolean isInventoryOpen() {
        return inventoryOpen;
    }

    public boolean isGuiOpen() {
        return isInventoryOpen();
    }

    public boolean isInGui() {
        return isInventoryOpen();
    }

    /**
     * Every call counts as a gui event. Opening a closed inventory restarts its move count.
     */
    public void setInventoryOpen(boolean open) {
        long now = System.currentTimeMillis();
        guiEvents.addLast(now);
        pruneOlder(guiEvents, now - GUI_EVENT_WINDOW_MS);
        if (open && !inventoryOpen) inventoryOpenTicks = 0;
        this.inventoryOpen = open;
    }

    /**
     * Moves made since the inventory was opened.
     */
    public int getInventoryOpenTicks() {
        return inventoryOpenTicks;
    }

    public int getGuiTicks() {
        return getInventoryOpenTicks();
    }

    public int getMovesSinceClick() {
        return getInventoryOpenTicks();
    }

    public int getMovingTicks() {
        return getInventoryOpenTicks();
    }

    public long getInventoryOpenTime() {
        return inventoryOpenTime;
    }

    public void setInventoryOpenTime(long time) {
        this.inventoryOpenTime = time;
    }

    /**
     * An armor click; the one before it is kept for recordArmorInterval.
     */
    public void recordArmorClick() {
        this.previousArmorClick = this.lastArmorClick;
        this.lastArmorClick = System.currentTimeMillis();
    }

    /**
     * Keeps the interval between the last two armor clicks; the last 10 are kept.
     */
    public synchronized void recordArmorInterval() {
        if (previousArmorClick == 0) return;
        armorIntervals.addLast(lastArmorClick - previousArmorClick);
        while (armorIntervals.size() > SHORT_HISTORY_SIZE) armorIntervals.pollFirst();
    }

    public ArrayDeque<Long> getArmorIntervals() {
        return armorIntervals;
    }

    public int getArmorStreak() {
        return armorStreak;
    }

    public void setArmorStreak(int streak) {
        this.armorStreak = streak;
    }

    public synchronized void incrementArmorStreak() {
        armorStreak++;
    }

    public long getLastArmorFlag() {
        return lastArmorFlag;
    }

    public void setLastArmorFlag(long time) {
        this.lastArmorFlag = time;
    }

    public long getLastArmorTime() {
        return lastArmorTime;
    }

    public void setLastArmorTime(long time) {
        this.lastArmorTime = time;
    }

    /**
     * Starting an item use stamps getEatStartTime.
     */
    public void setUsingItem(boolean using) {
        if (using && !usingItem) useStartTime = System.currentTimeMillis();
        this.usingItem = using;
    }

    public boolean isUsingItem() {
        return usingItem;
    }

    /**
     * When the latest item use started; 0 if none.
     */
    public long getEatStartTime() {
        return useStartTime;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }

    public void setLastUseItemTime(long time) {
        this.lastUseTime = time;
    }

    public void setLastSlotChange(long time) {
        this.lastSlotChange = time;
    }

    public void setLastSlotChangeTime(long time) {
        setLastSlotChange(time);
    }

    public void setLastItemSwitch(long time) {
        setLastSlotChange(time);
    }

    public long getLastToolSwitchTime() {
        return lastToolSwitchTime;
    }

    public void setLastToolSwitchTime(long time) {
        this.lastToolSwitchTime = time;
    }

    public long getBowDrawStart() {
        return bowDrawStart;
    }

    public void setBowDrawStart(long time) {
        this.bowDrawStart = time;
    }

    public long getLastBowShot() {
        return lastBowShot;
    }

    public void setLastBowShot(long time) {
        this.lastBowShot = time;
    }

    public long getLastEatTime() {
        return lastEatTime;
    }

    public void setLastEatTime(long time) {
        this.lastEatTime = time;
    }

    public long getEdibleSelectTime() {
        return edibleSelectTime;
    }

    public void setEdibleSelectTime(long time) {
        this.edibleSelectTime = time;
    }

    public long getLastSoupTime() {
        return lastSoupTime;
    }

    public void setLastSoupTime(long time) {
        this.lastSoupTime = time;
    }

    /**
     * A totem was used up: its time is kept and a refill is awaited.
     */
    public void setLastResurrectTime(long time) {
        this.lastTotemTime = time;
        this.totemPopped = true;
    }

    public long getLastTotemTime() {
        return lastTotemTime;
    }

    /**
     * A totem went into the offhand: the awaited refill happened.
     */
    public void resetTotemState() {
        this.totemPopped = false;
    }

    public long getLastBedLeaveTime() {
        return lastBedLeaveTime;
    }

    public void setLastBedLeaveTime(long time) {
        this.lastBedLeaveTime = time;
    }

    // =========================================================================
    //  End crystals
    // =========================================================================

    /**
     * The player's rotation at the previous crystal placement; null before the first.
     */
    public Rotation getCrystalRotation() {
        return crystalRotation;
    }

    /**
     * A crystal placement or break: its time goes to the front of the crystal times, and the
     * player's rotation becomes getCrystalRotation.
     */
    public synchronized void recordCrystalPlace(long now) {
        crystalTimes.add(0, now);
        trim(crystalTimes, HISTORY_SIZE);
        Location look = player.getLocation();
        crystalRotation = new Rotation(look.getYaw(), look.getPitch());
    }

    public void recordCrystalPlacement(long now) {
        recordCrystalPlace(now);
    }

    /**
     * Crystal times, newest first.
     */
    public List<Long> getCrystalTimes() {
        return crystalTimes;
    }

    public Collection<Long> getCrystalPlaceTimes() {
        return getCrystalTimes();
    }

    /**
     * The crystal's location, paired by index with the time recordCrystalPlace stored for it.
     */
    public synchronized void recordCrystalLocation(Location location, long now) {
        crystalLocations.add(0, location.clone());
        trim(crystalLocations, HISTORY_SIZE);
    }

    public List<Location> getCrystalLocations() {
        return crystalLocations;
    }

    public long getLastCrystalPlace() {
        return lastCrystalPlace;
    }

    public void setLastCrystalPlace(long time) {
        this.lastCrystalPlace = time;
    }

    public long getLastCrystalFlag() {
        return lastCrystalFlag;
    }

    public void setLastCrystalFlag(long time) {
        this.lastCrystalFlag = time;
    }

    // =========================================================================
    //  Helpers
    // =========================================================================

    private static void trim(List<?> list, int size) {
        while (list.size() > size) list.remove(list.size() - 1);
    }

    /**
     * Drops leading times older than cutoff from a deque kept oldest first.
     */
    private static void pruneOlder(Deque<Long> times, long cutoff) {
        Long head;
        while ((head = times.peekFirst()) != null && head < cutoff) times.pollFirst();
    }

    private void pruneEvidence(long now) {
        while (!evidence.isEmpty() && now - evidence.peekFirst().time > EVIDENCE_WINDOW_MS) evidence.pollFirst();
    }

    private static float wrapDegrees(float angle) {
        angle %= 360.0f;
        if (angle >= 180.0f) angle -= 360.0f;
        if (angle < -180.0f) angle += 360.0f;
        return angle;
    }

    /**
     * Standardized central moment of the click intervals; 0 with fewer than 3 or no spread.
     */
    private double clickMoment(int order) {
        List<Long> values = new ArrayList<>(clickIntervals);
        if (values.size() < 3) return 0.0;
        double mean = 0.0;
        for (long v : values) mean += v;
        mean /= values.size();
        double var = 0.0, moment = 0.0;
        for (long v : values) {
            var += (v - mean) * (v - mean);
            moment += Math.pow(v - mean, order);
        }
        var /= values.size();
        moment /= values.size();
        if (var == 0.0) return 0.0;
        return moment / Math.pow(var, order / 2.0);
    }

    // =========================================================================
    //  Nested types
    // =========================================================================

    /**
     * One warn-log entry. Entries are created as ViolationRecord.
     */
    public static class WarnEntry {
        public final long timestamp;
        public final String check;
        public final int vl;
        public final String details;
        public final String playerName;
        /** Saved permanently: never dropped by the warn-log limit. */
        public volatile boolean permanent;

        public WarnEntry(long timestamp, String check, int vl, String details, String playerName) {
            this.timestamp = timestamp;
            this.check = check;
            this.vl = vl;
            this.details = details;
            this.playerName = playerName;
        }
    }

    /**
     * A warn-log entry as the flag pipeline records it.
     */
    public static class ViolationRecord extends WarnEntry {
        public ViolationRecord(long timestamp, String check, int vl, String details, String playerName) {
            super(timestamp, check, vl, details, playerName);
        }
    }

    public record Rotation(float yaw, float pitch) {
    }

    /**
     * The player's rotation at one move.
     */
    public static class Sample {
        public final float yaw;
        public final float pitch;
        public final long timestamp;

        public Sample(float yaw, float pitch, long timestamp) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.timestamp = timestamp;
        }
    }

    /**
     * Where one move ended.
     */
    public static class MoveSample {
        public final Location location;
        public final long timestamp;

        public MoveSample(Location location, long timestamp) {
            this.location = location;
            this.timestamp = timestamp;
        }
    }

    /**
     * Share of simulated moves whose residual was above the tolerance.
     */
    public static class SimulationStats {
        public final double mismatchRatio;

        public SimulationStats(double mismatchRatio) {
            this.mismatchRatio = mismatchRatio;
        }
    }

    private static class Evidence {
        final String source;
        final double weight;
        final long time;

        Evidence(String source, double weight, long time) {
            this.source = source;
            this.weight = weight;
            this.time = time;
        }
    }

    private static class BlockChange {
        final Location location;
        final Material type;
        final boolean solid;
        final boolean liquid;
        final boolean climbable;

        BlockChange(Location location, Material type, boolean solid, boolean liquid, boolean climbable) {
            this.location = location;
            this.type = type;
            this.solid = solid;
            this.liquid = liquid;
            this.climbable = climbable;
        }
    }
}
