/*
 * Keeps a per-player ClientData record, keyed by UUID, that labels a player's client from two
 * sources: the brand string the client reports, and rotation and timing values already gathered on
 * the player's PlayerData profile. recordBrand replaces the record with a fresh one, while
 * processMovementSamples and processAttackDelay create a record if none exists and add flags to
 * it. After each of these three entry points, classifyClient recomputes a verdict and confidence
 * from the stored client name and flags and copies the verdict onto the profile. Flags are only
 * ever added, so they accumulate until recordBrand or removePlayer discards the record.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class ClientDetector {
    private final Main plugin;
    /**
     * Concurrent map keyed by player UUID; an entry stays until removePlayer drops it or
     * recordBrand replaces it.
     */
    private final Map<UUID, ClientData> clientData = new ConcurrentHashMap<>();
    /**
     * Each keyword set is matched as substrings of the lower-cased brand. 'mixin' appears in both
     * this set and the next one, so a brand containing it receives both tags, and short entries
     * such as 'lb' or 'laby' also match inside longer words.
     */
    private static final Set<String> forgeKeywords = new HashSet<>(Arrays.asList(
        "forge", "fml", "mixin", "mixinbootstrap", "tweakermixin", "tweaker"
    ));
    private static final Set<String> fabricKeywords = new HashSet<>(Arrays.asList(
        "fabric", "fabricloader", "fabric-api", "mixin", "fabric-kotlin"
    ));
    private static final Set<String> lunarKeywords = new HashSet<>(Arrays.asList(
        "lunar", "lunarclient", "lunar-client", "lunarclient-cn"
    ));
    private static final Set<String> badlionKeywords = new HashSet<>(Arrays.asList(
        "badlion", "badlionclient", "badlion-client", "badlionclient-mod"
    ));
    private static final Set<String> featherKeywords = new HashSet<>(Arrays.asList(
        "feather", "featherclient", "feather-client"
    ));
    private static final Set<String> labyKeywords = new HashSet<>(Arrays.asList(
        "labymod", "labymodclient", "labymod-client", "laby"
    ));
    private static final Set<String> liquidKeywords = new HashSet<>(Arrays.asList(
        "liquidbounce", "liquid", "lb", "liquidbounce-client"
    ));

    public ClientDetector(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Replaces any earlier record, so flags from the movement and attack checks are dropped
     * whenever a brand is recorded.
     */
    public void recordBrand(Player player, String brand) {
        ClientData data = new ClientData();
        data.setBrand(brand.toLowerCase());
        
        matchClientKeywords(data, brand);
        clientData.put(player.getUniqueId(), data);
        classifyClient(player);
    }

    /**
     * Each set stops at its first hit, but the later sets still run, so the tags collect every
     * matching set while clientName keeps the label of the last match. For example, a brand
     * 'fabric-lunar' is tagged by the second and third sets and named with the third set's label.
     */
    private void matchClientKeywords(ClientData data, String brand) {
        String lower = brand.toLowerCase();
        
        for (String keyword : forgeKeywords) {
            if (lower.contains(keyword)) {
                data.addClientTag("Forge");
                data.setClientName("Forge");
                break;
            }
        }

        for (String keyword : fabricKeywords) {
            if (lower.contains(keyword)) {
                data.addClientTag("Fabric");
                data.setClientName("Fabric");
                break;
            }
        }

        for (String keyword : lunarKeywords) {
            if (lower.contains(keyword)) {
                data.addClientTag("LunarClient");
                data.setClientName("LunarClient");
                break;
            }
        }

        for (String keyword : badlionKeywords) {
            if (lower.contains(keyword)) {
                data.addClientTag("BadlionClient");
                data.setClientName("BadlionClient");
                break;
            }
        }

        for (String keyword : featherKeywords) {
            if (lower.contains(keyword)) {
                data.addClientTag("FeatherClient");
                data.setClientName("FeatherClient");
                break;
            }
        }

        for (String keyword : labyKeywords) {
            if (lower.contains(keyword)) {
                data.addClientTag("LabyMod");
                data.setClientName("LabyMod");
                break;
            }
        }

        for (String keyword : liquidKeywords) {
            if (lower.contains(keyword)) {
                data.addClientTag("LiquidBounce");
                data.setClientName("LiquidBounce");
                break;
            }
        }
    }

    /**
     * Does nothing beyond creating the record until both sample lists hold at least 10 values.
     * Samples are widened from float to double so computeGcd and variance work on one type.
     */
    public void processMovementSamples(Player player, PlayerData profile) {
        ClientData data = clientData.get(player.getUniqueId());
        if (data == null) {
            data = new ClientData();
            clientData.put(player.getUniqueId(), data);
        }

        List<Float> yawSamples = profile.getYawSamples();
        List<Float> pitchSamples = profile.getPitchSamples();

        List<Double> yawDoubles = new ArrayList<>();
        List<Double> pitchDoubles = new ArrayList<>();

        for (Float f : yawSamples) yawDoubles.add((double) f);
        for (Float f : pitchSamples) pitchDoubles.add((double) f);

        if (yawDoubles.size() < 10 || pitchDoubles.size() < 10) {
            return;
        }

        double yawGcd = computeGcd(yawDoubles);
        double pitchGcd = computeGcd(pitchDoubles);
        double yawVariance = variance(yawDoubles);
        double pitchVariance = variance(pitchDoubles);

        data.setYawGcd(yawGcd);
        data.setPitchGcd(pitchGcd);
        data.setYawVariance(yawVariance);
        data.setPitchVariance(pitchVariance);

        // The > 0 test excludes a GCD of exactly zero, which all-zero samples produce, so those
        // samples raise no flag.
        if (yawGcd < 0.0001 && yawGcd > 0) {
            data.addFlag("robotic-yaw-gcd");
        }

        if (pitchGcd < 0.0001 && pitchGcd > 0) {
            data.addFlag("robotic-pitch-gcd");
        }

        // Only yaw variance is tested here; pitch variance is stored on the record but no flag
        // reads it.
        if (yawVariance < 0.00005 && yawVariance > 0) {
            data.addFlag("perfect-smoothness");
        }

        applySnapCounts(player, profile, data);
        classifyClient(player);
    }

    /**
     * Reads the profile's counts as they stand without resetting them; a count above 5 of either
     * kind adds the matching flag.
     */
    private void applySnapCounts(Player player, PlayerData profile, ClientData data) {
        int snapCount = profile.getSnapCount();
        int smoothCount = profile.getSmoothCount();

        if (snapCount > 5) {
            data.addFlag("high-snap-count");
        }

        if (smoothCount > 5) {
            data.addFlag("high-smooth-count");
        }
    }

    /**
     * Compares the absolute gap between the profile's last move and last attack times, skipping
     * the test while either time is still 0. For example, a move at 1000 and an attack at 1003
     * give a gap of 3, which adds the instant-move-attack flag.
     */
    public void processAttackDelay(Player player, PlayerData profile) {
        ClientData data = clientData.get(player.getUniqueId());
        if (data == null) {
            data = new ClientData();
            clientData.put(player.getUniqueId(), data);
        }

        long moveTime = profile.getLastMoveTime();
        long attackTime = profile.getLastAttackTime();

        if (moveTime > 0 && attackTime > 0) {
            long delay = Math.abs(moveTime - attackTime);
            data.setAttackDelay(delay);

            if (delay < 5) {
                data.addFlag("instant-move-attack");
            }
        }
        
        classifyClient(player);
    }

    /**
     * Later rules overwrite earlier labels, while confidence only rises through Math.max, so the
     * last matching rule chooses the label even when its own confidence is lower. A record with
     * both GCD flags (0.98) and instant-move-attack ends as 'PvP Client' with confidence 0.98.
     */
    private void classifyClient(Player player) {
        ClientData data = clientData.get(player.getUniqueId());
        if (data == null) return;

        String client = "Vanilla";
        double confidence = 0.0;

        if (data.getClientName() != null && !data.getClientName().isEmpty()) {
            client = data.getClientName();
            confidence = 0.8;
        }

        if (data.hasFlag("robotic-yaw-gcd") && data.hasFlag("robotic-pitch-gcd")) {
            client = "Hacked Client";
            confidence = Math.max(confidence, 0.98);
        } else if (data.hasFlag("robotic-yaw-gcd") || data.hasFlag("robotic-pitch-gcd")) {
            client = "Suspicious Client";
            confidence = Math.max(confidence, 0.85);
        }

        if (data.hasFlag("perfect-smoothness")) {
            // The label depends on the confidence reached so far: both GCD flags (0.98) give
            // 'Hacked Client', while a single GCD flag (0.85) or a brand match alone (0.8) gives
            // 'Aimbot/Modded'.
            client = confidence > 0.9 ? "Hacked Client" : "Aimbot/Modded";
            confidence = Math.max(confidence, 0.92);
        }

        if (data.hasFlag("high-snap-count")) {
            client = "Hacked Client (KillAura)";
            confidence = Math.max(confidence, 0.97);
        }
        
        if (data.hasFlag("instant-move-attack")) {
            client = "PvP Client";
            confidence = Math.max(confidence, 0.7);
        }

        data.setVerdict(client);
        data.setConfidence(confidence);

        // Only the verdict is copied onto the profile; the confidence stays on ClientData.
        PlayerData profile = plugin.getProfile(player);
        if (profile != null) {
            profile.setClientVerdict(client);
        }
    }

    /**
     * Folds gcd across the list and returns as soon as the running value drops below 0.001.
     * Without that return, the next step would hand back the other operand, because gcd stops once
     * its second argument is 0.001 or less; for example, gcd(0.0005, 5) yields 5.
     */
    private double computeGcd(List<Double> list) {
        if (list.size() < 2) return 0.0;

        double result = list.get(0);
        for (int i = 1; i < list.size(); i++) {
            result = gcd(result, list.get(i));
            if (result < 0.001) return result;
        }
        return result;
    }

    /**
     * Euclid's algorithm on doubles, treating anything at or below 0.001 as zero, so the result is
     * an approximate common step. For gcd(0.3, 0.2), 0.3 % 0.2 is about 0.1, then 0.2 % 0.1 is
     * nearly 0, so the result is about 0.1.
     */
    private double gcd(double a, double b) {
        a = Math.abs(a);
        b = Math.abs(b);

        while (b > 0.001) {
            double temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }

    /**
     * Population variance, dividing by the count rather than count minus one; an empty list gives
     * 0.
     */
    private double variance(List<Double> list) {
        if (list.isEmpty()) return 0.0;

        double mean = list.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        return list.stream()
            .mapToDouble(v -> Math.pow(v - mean, 2))
            .average()
            .orElse(0.0);
    }

    /**
     * Returns null for a player with no record yet.
     */
    public ClientData getData(Player player) {
        return clientData.get(player.getUniqueId());
    }

    /**
     * After removal, a later recordBrand or process call starts a new record.
     */
    public void removePlayer(Player player) {
        clientData.remove(player.getUniqueId());
    }

    /**
     * Mutable per-player result record; getClientTags and getFlags return the record's own sets,
     * so changes made through them alter the record.
     */
    public static class ClientData {
        private String brand;
        private String clientName;
        private final Set<String> clientTags = new HashSet<>();
        private final Set<String> flags = new HashSet<>();
        private double yawGcd;
        private double pitchGcd;
        private double yawVariance;
        private double pitchVariance;
        private long attackDelay;
        private String verdict;
        private double confidence;

        public void setBrand(String brand) { this.brand = brand; }
        public String getBrand() { return brand; }
        public void setClientName(String clientName) { this.clientName = clientName; }
        public String getClientName() { return clientName; }
        public void addClientTag(String tag) { clientTags.add(tag); }
        public Set<String> getClientTags() { return clientTags; }
        public void addFlag(String flag) { flags.add(flag); }
        public boolean hasFlag(String flag) { return flags.contains(flag); }
        public Set<String> getFlags() { return flags; }
        public void setYawGcd(double gcd) { this.yawGcd = gcd; }
        public double getYawGcd() { return yawGcd; }
        public void setPitchGcd(double gcd) { this.pitchGcd = gcd; }
        public double getPitchGcd() { return pitchGcd; }
        public void setYawVariance(double variance) { this.yawVariance = variance; }
        public double getYawVariance() { return yawVariance; }
        public void setPitchVariance(double variance) { this.pitchVariance = variance; }
        public double getPitchVariance() { return pitchVariance; }
        public void setAttackDelay(long delay) { this.attackDelay = delay; }
        public long getAttackDelay() { return attackDelay; }
        public void setVerdict(String verdict) { this.verdict = verdict; }
        public String getVerdict() { return verdict; }
        public void setConfidence(double confidence) { this.confidence = confidence; }
        public double getConfidence() { return confidence; }
    }
}
