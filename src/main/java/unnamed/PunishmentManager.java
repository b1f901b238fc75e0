package unnamed;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Keeps the latest value of each named metric per player (for example "horizontal_speed", the
 * distance of the last move).
 */
public class PunishmentManager {
    private final Main plugin;
    private final Map<UUID, Map<String, Double>> metrics = new ConcurrentHashMap<>();

    public PunishmentManager(Main plugin) {
        this.plugin = plugin;
    }

    public void recordMetric(Player player, String metric, double value) {
        metrics.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>()).put(metric, value);
    }

    public void removePlayer(UUID uuid) {
        metrics.remove(uuid);
    }
}
