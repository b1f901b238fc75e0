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
        plugin.getCombatChecks().removeSampler(uuid);
        plugin.getFeatureCollector().removePlayer(uuid);
        plugin.getAlertManager2().reset(uuid);
        plugin.getStatsTracker().removePlayer(uuid);
        plugin.getPunishmentManager2().removePlayer(uuid);
        plugin.getBlockChecks().removePlayer(uuid);
        plugin.getPlayerStateStore().remove(uuid);
        // These are keyed by the player; during the quit event the player is still online.
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            plugin.getBanManager().removePlayer(player);
            plugin.getDamageListener().removePlayer(player);
            plugin.getDebugListener().removePlayer(player);
            plugin.getBlockListener().removePlayer(player);
        }
    }
}
