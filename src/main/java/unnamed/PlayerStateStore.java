package unnamed;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Player state store built and held by Main (getPlayerStateStore): one PlayerMoveState per online
 * player, kept up to date by the movement listener and dropped on quit.
 */
public class PlayerStateStore {
    private final Main plugin;
    private final Map<UUID, PlayerMoveState> states = new ConcurrentHashMap<>();

    public PlayerStateStore(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * The player's state, created on first use and reset to the player's current position.
     */
    public PlayerMoveState get(Player player) {
        return states.computeIfAbsent(player.getUniqueId(), uuid -> {
            PlayerMoveState state = new PlayerMoveState(uuid);
            Location l = player.getLocation();
            state.reset(l.getWorld(), l.getX(), l.getY(), l.getZ());
            return state;
        });
    }

    public void remove(UUID uuid) {
        states.remove(uuid);
    }
}
