package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A move that rises off the ground counts as a jump; two within 100 ms add 2.0 suspicion, slower
 * ones decay it by 0.1.
 */
public class AutoJumpCheck implements Check {

    private static final long JUMP_WINDOW = 100;

    @Override
    public String getName() {
        return "AutoJump";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handle(Player p, PlayerData data, Object event) {
        if (!(event instanceof PlayerMoveEvent move)) return;

        // Only the start of a jump counts: the move must rise from where the last move stood on
        // the ground (run before the movement listener updates the ground state).
        if (move.getTo().getY() <= move.getFrom().getY() || !data.isOnGround()) return;

        long now = System.currentTimeMillis();
        long lastJump = data.getLastJump();

        // A lastJump of 0 means no earlier jump, so only the time is stored.
        if (lastJump > 0) {
            long diff = now - lastJump;
            if (diff < JUMP_WINDOW) {
                data.addSuspicion("AutoJump", 2.0);
                if (data.getSuspicion("AutoJump") > 5.0) {
                    JavaPlugin.getPlugin(Main.class).flag(p, getName(), String.format("fast-jump (delay=%dms)", diff), move);
                    data.reduceSuspicion("AutoJump", 2.0);
                }
            } else {
                data.decaySuspicion("AutoJump", 0.1);
            }
        }

        data.setLastJump(now);
    }
}
