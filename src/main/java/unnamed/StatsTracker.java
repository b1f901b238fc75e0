package unnamed;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Per-player packet statistics: how many movement packets and attacks arrived, and the time since
 * the previous movement packet and attack.
 */
public class StatsTracker {
    private final Main plugin;
    private final Map<UUID, Stats> stats = new ConcurrentHashMap<>();

    public StatsTracker(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Called for every movement packet after the first, with the time of the previous one.
     */
    public void recordMovement(Player player, PlayerData data, long now, long lastPacket) {
        Stats s = stats.computeIfAbsent(player.getUniqueId(), id -> new Stats());
        s.movementPackets++;
        s.lastMovementInterval = now - lastPacket;
    }

    /**
     * Called for every attack on a valid entity, a tick after the packet. By then the combat
     * listener may have overwritten the profile's attack time for this hit, so lastAttack need not
     * be the previous attack; the interval is therefore measured from the attack this tracker
     * recorded before.
     */
    public void recordAttack(Player player, PlayerData data, long now, long lastAttack) {
        Stats s = stats.computeIfAbsent(player.getUniqueId(), id -> new Stats());
        s.attacks++;
        if (s.lastAttack != 0L) s.lastAttackInterval = now - s.lastAttack;
        s.lastAttack = now;
    }

    public void removePlayer(UUID uuid) {
        stats.remove(uuid);
    }

    private static class Stats {
        long movementPackets;
        long lastMovementInterval;
        long attacks;
        long lastAttack;
        long lastAttackInterval;
    }
}
