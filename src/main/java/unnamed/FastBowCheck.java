/*
 * Handles only bow-shot events and scores shots that follow the previous counted shot within 200
 * ms. Shots with force under 0.2 are ignored completely and do not move the last-shot time. Each
 * fast shot adds 2.0, and a score above 5.0 flags with the event attached and drops by 2.0. Any
 * other counted shot decays the score by 0.1.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class FastBowCheck implements Check {
    private static final long thresholdMillis = 200;

    private static final long hitLimit = 4;

    @Override
    public String getName() { return "FastBow"; }
    @Override
    public String getCategory() { return "combat"; }

    @Override
    public void check(Player player, PlayerData data, Object event) {
        if (!(event instanceof EntityShootBowEvent shootEvent)) return;

        long now = System.currentTimeMillis();
        float force = shootEvent.getForce();

        if (force < 0.2) return;

        long lastShot = data.getLastBowShot();

        // A stored time of 0 counts as no earlier shot.
        if (lastShot > 0 && now - lastShot < thresholdMillis) {
            data.increaseViolation("FastBow", 2.0);
            if (data.getViolation("FastBow") > 5.0) {
                JavaPlugin.getPlugin(Main.class).flag(player, "FastBow", String.format("fast-shots (delay=%dms)", now - lastShot), shootEvent);
                data.reduceViolation("FastBow", 2.0);
            }
        } else {
            data.decayViolation("FastBow", 0.1);
        }

        // Updated after scoring, so the next shot is measured from this one.
        data.setLastBowShot(now);
    }
}
