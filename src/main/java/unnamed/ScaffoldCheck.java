package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;

/**
 * Scaffold check - detects bridging/placing blocks too quickly.
 *
 * Detects:
 * 1. Timing abuse (placements close together while not looking at the block)
 * 2. Looking direction abuse (pitch while placing)
 */
public class ScaffoldCheck implements Check, org.bukkit.event.Listener {
    private final Main plugin;

    public ScaffoldCheck(Main plugin) { this.plugin = plugin; }

    @Override
    public String getCheckName() { return "Scaffold"; }

    @Override
    public String getCategory() { return "movement"; }

    @org.bukkit.event.EventHandler
    public void onBlockPlace(org.bukkit.event.block.BlockPlaceEvent event) {
        if (!plugin.isAlertsEnabled()) return;
        if (!plugin.isCheckEnabled("movement", "scaffold")) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != org.bukkit.GameMode.SURVIVAL) return;

        PlayerData data = plugin.getProfile(player);
        if (data == null) return;

        // Track block placement timing
        long now = System.currentTimeMillis();
        org.bukkit.Location blockLoc = event.getBlock().getLocation();
        org.bukkit.Location playerLoc = player.getLocation();

        // Check if block is placed near player (bridging position)
        double distance = blockLoc.distance(playerLoc);
        // A block's location is its minimum corner, so the distance is measured from that corner
        // to the player's feet.
        if (distance > 5) return; // Not nearby - ignore

        // Compare direction to the block with the looking direction
        org.bukkit.util.Vector dirToBlock = blockLoc.toVector().subtract(playerLoc.toVector()).normalize();
        org.bukkit.util.Vector lookDir = playerLoc.getDirection().normalize();
        // Both vectors have unit length, so the dot product is the cosine of the angle; below 0.3
        // means the block is more than about 72.5 degrees off the look direction.
        double lookCosine = dirToBlock.dot(lookDir);

        if (lookCosine < 0.3 && distance < 2) {
            // Block is close and player is NOT looking at it = potential scaffold
            long timeSinceLast = now - data.getLastBlockPlaceTime();
            float pitch = playerLoc.getPitch();

            // 85 ms is less than two 50 ms ticks.
            if (timeSinceLast < 85) { // Less than 85ms since the last placement
                data.addBuffer("Scaffold", 1.2);

                // Bonus: if pitch is very steep (>70 degrees down)
                if (pitch > 70) {
                    // A steep quick placement adds 1.7 in total, so from zero three in a row reach
                    // 5.1 and cross the threshold.
                    data.addBuffer("Scaffold", 0.5);
                }

                if (data.getBuffer("Scaffold") > 5) {
                    plugin.flag(player, "Scaffold",
                        String.format("rapid-place (time=%dms, pitch=%.1f)", timeSinceLast, pitch),
                        event);
                    data.resetBuffer("Scaffold", 2.0);
                }
            } else {
                data.decayBuffer("Scaffold", 0.15);
            }
        }

        // Update last place time
        data.setLastBlockPlaceTime(System.currentTimeMillis());
    }

    @Override
    public void check(Player player, PlayerData data, Object event) {}
}
