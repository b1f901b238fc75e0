package unnamed;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Any move that rises counts as a jump; two within 100 ms add 2.0 suspicion, slower ones decay it
 * by 0.1.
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

        // Every rising move updates lastJump, not just the start of a jump.
        if (move.getTo().getY() <= move.getFrom().getY()) return;

        long now = System.currentTimeMillis();
        long lastJump = data.getLastJump();

        // A lastJump of 0 means no earlier jump, so only the time is stored.
        if (lastJump > 0) {
            long diff = now - lastJump;
            if (diff < JUMP_WINDOW) {
                data.addSuspicion("AutoJump", 2.0);
                if (data.getSuspicion("AutoJump") > 5.0) {
                    data.reduceSuspicion("AutoJump", 2.0);
                }
            } else {
                data.decaySuspicion("AutoJump", 0.1);
            }
        }

        data.setLastJump(now);
    }
}
