package unnamed;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class ReducedDebugListener implements Listener {
    final Main plugin;
    /**
     * These are concurrent because the delayed task and the quit handler both touch them. A
     * player's flag is removed on quit; the hit count is kept across sessions.
     */
    final Set<UUID> flaggedPlayers = ConcurrentHashMap.newKeySet();
    final Map<UUID, Integer> hitCounts = new ConcurrentHashMap<>();

    public ReducedDebugListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("alphaac.bypass.debug")) return;
        checkPlayer(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        flaggedPlayers.remove(uuid);
    }

    private void checkPlayer(Player player) {
        // Defensive programming: wrap everything in try-catch
        try {
            if (player.isOp() || player.hasPermission("alphaac.bypass.debug")) {
                return;
            }

            PlayerData data = plugin.getProfile(player);
            if (data == null) {
                return;
            }

            // This runs 40 ticks (about two seconds) after join, so a player who has left by then
            // is skipped by the online test.
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Additional safety - check if player is still online
                    if (!player.isOnline()) return;

                    try {
                        if (isSuspicious(player)) {
                            flaggedPlayers.add(player.getUniqueId());
                            // The count is kept per UUID, across quits. It is reset to 0 by a
                            // non-suspicious result.
                            int hits = hitCounts.getOrDefault(player.getUniqueId(), 0) + 1;
                            hitCounts.put(player.getUniqueId(), hits);

                            // Only flag if thresholds are met multiple times
                            if (hits > 3) {
                                data.increaseViolation("ReducedDebug", 2.0);
                                data.recordEvidence("reduced-debug-info", 1.5, System.currentTimeMillis());

                                // At 2.0 per qualifying run, the score starting from zero passes
                                // 6.0 on the fourth run. Flagging takes 3.0 back off.
                                if (data.getViolationScore("ReducedDebug") > 6.0) {
                                    plugin.flag(player, "ReducedDebug", "Player may have hitboxes disabled (reducedDebugInfo=true)", null);
                                    data.reduceViolation("ReducedDebug", 3.0);
                                }
                            }
                        } else {
                            hitCounts.put(player.getUniqueId(), 0);
                            data.decayViolation("ReducedDebug", 0.5);
                        }
                    } catch (Exception e) {
                        // Silently ignore errors during the delayed check
                    }
                }
            }.runTaskLater(plugin, 40L);
        } catch (Exception e) {
            // Silently ignore
        }
    }

    /**
     * Suspicious means fewer than 5 joins and under 100 ticks online. A missing profile or any
     * exception counts as not suspicious.
     */
    boolean isSuspicious(Player player) {
        try {
            PlayerData data = plugin.getProfile(player);
            if (data == null) return false;
            if (data.getJoinCount() < 5 && data.getTicksOnline() < 100) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A UUID stays in this set after a later clean result. Only quitting removes it.
     */
    public boolean isFlagged(UUID uuid) {
        return flaggedPlayers.contains(uuid);
    }
}
