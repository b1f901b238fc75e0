package unnamed;

import com.alpha.alphaac.Main;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Drops a player's state from the components that keep per-player state, when the player quits.
 */
public class PlayerDataCleaner {
    private final Main plugin;

    public PlayerDataCleaner(Main plugin) {
        this.plugin = plugin;
    }

    public void removePlayer(UUID uuid) {
        // The behavioural sampler is merged into the stored baseline as it is removed.
        plugin.getBehavioralBaseline().removeSampler(uuid);
        plugin.getStatisticalAnalyzer().removePlayer(uuid);
        plugin.getMotionPredictor().reset(uuid);
        plugin.getStatsTracker().removePlayer(uuid);
        plugin.getPunishmentManager().removePlayer(uuid);
        plugin.getBlockChecks().removePlayer(uuid);
        plugin.getPlayerStateStore().remove(uuid);
        // These are keyed by the player; during the quit event the player is still online.
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            plugin.getClientDetector().removePlayer(player);
            plugin.getPathingCheck().removePlayer(player);
            plugin.getRateLimitCheck().removePlayer(player);
            plugin.getXrayCheck().removePlayer(player);
        }
    }
}
