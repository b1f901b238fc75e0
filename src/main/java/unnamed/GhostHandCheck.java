/*
 * Runs two tests on each block interaction and adds both results to one "GhostHand" score. A reach
 * test compares the player's location with the block's location against 5.0, and only this test
 * can flag or decay. A line-of-sight test for full, view-blocking blocks adds 1.5 when the block
 * is hidden, so it can bring forward the next reach flag. The plugin instance comes from
 * JavaPlugin.getPlugin, not from a constructor.
 */
package unnamed;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;

public class GhostHandCheck implements Check {
    private static final double MAX_REACH = 5.0;

    @Override
    public String getName() {
        return "GhostHand";
    }

    @Override
    public String getCategory() {
        return "block";
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerInteractEvent)) return;
        PlayerInteractEvent e = (PlayerInteractEvent) event;
        Block b = e.getClickedBlock();
        if (b == null) return;

        // Both points are the player's foot position and the block's corner, not the eye and the
        // block centre, so reach is measured from the feet to the corner.
        double dist = player.getLocation().distance(b.getLocation());
        if (dist > MAX_REACH) {
            data.increaseViolation(getName(), 2.0);
            // From zero, at 2.0 per far click, two give 4.0 and the third gives 6.0 and flags;
            // earlier line-of-sight additions can make this happen sooner.
            if (data.getViolationScore(getName()) > 5.0) {
                JavaPlugin.getPlugin(Main.class).flag(player, getName(), String.format("reach (dist=%.2f)", dist), e);
                data.reduceViolation(getName(), 2.0);
            }
        } else {
            // Decay depends only on reach, so an in-reach click still decays even if the
            // line-of-sight test below then adds 1.5.
            data.decayViolation(getName(), 0.1);
        }

        // Only full, view-blocking blocks get the line-of-sight test. The ray runs from the eye
        // toward the block centre, as far as the centre. No hit, or a different block hit first,
        // counts as clicking through a block.
        if (isSolidOccluding(b)) {
            Location centre = b.getLocation().add(0.5, 0.5, 0.5);
            RayTraceResult rt = player.getWorld().rayTraceBlocks(
                    player.getEyeLocation(),
                    centre.toVector().subtract(player.getEyeLocation().toVector()).normalize(),
                    player.getEyeLocation().distance(centre)
            );
            if (rt == null || rt.getHitBlock() == null || !rt.getHitBlock().equals(b)) {
                data.increaseViolation(getName(), 1.5);
            }
        }
    }

    /**
     * Both tests must hold, so solid but see-through blocks such as glass skip the line-of-sight
     * test.
     */
    private boolean isSolidOccluding(Block b) {
        Material m = b.getType();
        return m.isSolid() && m.isOccluding();
    }
}
