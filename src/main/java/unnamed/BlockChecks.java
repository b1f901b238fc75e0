package unnamed;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Packet-side state for the block checks: the time of each player's last movement (flying),
 * arm swing, entity interaction and block placement packet. The packet listener updates it on
 * every such packet, before any check gate, so it stays current.
 */
public class BlockChecks {
    private final Main plugin;
    private final Map<UUID, PacketTimes> times = new ConcurrentHashMap<>();

    public BlockChecks(Main plugin) {
        this.plugin = plugin;
    }

    public void handleFlying(Player player, long now) {
        get(player).lastFlying = now;
    }

    public void handleSwing(Player player, long now) {
        get(player).lastSwing = now;
    }

    public void handleInteract(Player player, long now) {
        get(player).lastInteract = now;
    }

    public void handlePlace(Player player, long now) {
        get(player).lastPlace = now;
    }

    public void removePlayer(UUID uuid) {
        times.remove(uuid);
    }

    private PacketTimes get(Player player) {
        return times.computeIfAbsent(player.getUniqueId(), id -> new PacketTimes());
    }

    private static class PacketTimes {
        long lastFlying;
        long lastSwing;
        long lastInteract;
        long lastPlace;
    }
}
