/*
 * Keeps a trust value per player UUID in a concurrent map. The map is loaded from trust.yml in the
 * plugin data folder at construction and written back by save. Values set through setTrust,
 * boostTrust and lowerTrust are clamped to the range 0.1 to 2.0. getTrustMultiplier maps high
 * trust to a smaller factor and low trust to a larger one, and a player with no entry reads as
 * 1.0.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class TrustManager {

    private final Main plugin;
    private final Map<UUID, Double> trustLevels = new ConcurrentHashMap<>();

    public TrustManager(Main plugin) {
        this.plugin = plugin;
        load();
    }

    public double getTrust(Player player) {
        return trustLevels.getOrDefault(player.getUniqueId(), 1.0);
    }

    public void setTrust(Player player, double amount) {
        // Boosting 1.9 by 0.5 stores 2.0; lowering 0.3 by 0.5 stores 0.1.
        double clamped = Math.max(0.1, Math.min(2.0, amount));
        trustLevels.put(player.getUniqueId(), clamped);
    }

    public void boostTrust(Player player, double amount) {
        setTrust(player, getTrust(player) + amount);
    }

    public void lowerTrust(Player player, double amount) {
        setTrust(player, getTrust(player) - amount);
    }

    public double getTrustMultiplier(Player player) {
        double trust = getTrust(player);

        // Checked from the top: 1.6 gives 0.5, 1.3 gives 0.8, 0.15 gives 2.0, 0.5 gives 1.5, and
        // trust above 0.5 and below 1.2 gives 1.0.
        if (trust >= 1.5) return 0.5;
        if (trust >= 1.2) return 0.8;
        if (trust <= 0.2) return 2.0;
        if (trust <= 0.5) return 1.5;

        return 1.0;
    }

    public void initTrust(Player player) {
        if (!trustLevels.containsKey(player.getUniqueId())) {
            trustLevels.put(player.getUniqueId(), 1.0);
        }
    }

    /**
     * Writes every entry as a top-level UUID key into a fresh configuration, so the file holds
     * exactly the current map. A failed write only prints the stack trace.
     */
    public void save() {
        FileConfiguration config = new YamlConfiguration();

        for (Map.Entry<UUID, Double> entry : trustLevels.entrySet()) {
            config.set(entry.getKey().toString(), entry.getValue());
        }

        try {
            config.save(new File(plugin.getDataFolder(), "trust.yml"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void load() {
        File file = new File(plugin.getDataFolder(), "trust.yml");
        if (!file.exists()) return;

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        for (String key : config.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                double value = config.getDouble(key);
                // Loaded values are not clamped, and keys that do not parse as UUIDs are skipped.
                trustLevels.put(uuid, value);
            } catch (Exception ignored) {}
        }
    }
}
