package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.BoundingBox;

/**
 * Detects clipping through solid blocks.
 *
 * Flags sustained movement with the player's hitbox inside solid blocks.
 */
public class NoClipCheck implements Check, Listener {
    private final Main plugin;

    public NoClipCheck(Main plugin) { this.plugin = plugin; }

    @Override
    public String getCheckName() { return "NoClip"; }

    @Override
    public String getCategory() { return "movement"; }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAlertsEnabled()) return;
        if (!plugin.isCheckEnabled("movement", "noclip")) return;

        Player player = event.getPlayer();
        // Only survival mode is checked; creative, adventure and spectator players return here.
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getProfile(player);
        if (data == null) return;

        Location to = event.getTo();
        Location from = event.getFrom();
        // Location.equals also compares yaw and pitch, so a move that only turns the head still
        // passes this line.
        if (from.equals(to)) return;

        // Skip check while gliding, swimming or riding
        if (player.isGliding() || player.isSwimming() || player.isInsideVehicle()) return;

        // Check if destination is inside a solid block
        // During the event the player still stands at the start, so the box is moved to the destination.
        BoundingBox playerBox = player.getBoundingBox().clone().shift(to.toVector().subtract(player.getLocation().toVector()));
        // Inset slightly to avoid false positives near edges
        playerBox.expand(-0.01, -0.01, -0.01);

        if (collidesWithSolid(playerBox, to)) {
            if (!data.hasNoClipExemption() && !data.isInNoClipGrace()) {
                // The count grows on each colliding move and is cleared only by a non-colliding
                // one, so it counts consecutive moves inside blocks.
                data.incrementPhaseCount();
                // The fourth consecutive colliding move is the first to add to the buffer; exempt
                // or grace moves leave both count and buffer unchanged.
                if (data.getPhaseCount() > 3) {
                    // Only flag if sustained phase-through (multiple consecutive moves)
                    data.addBuffer(getCheckName(), 2.0);

                    if (data.getBuffer(getCheckName()) > 5.0) {
                        plugin.flag(player, getCheckName(),
                            String.format("phase-through (count=%d)", data.getPhaseCount()), event);
                        data.resetBuffer(getCheckName(), 2.0);
                        // Prevent the player from moving further into the block
                        event.setTo(from);
                    }
                }
            }
        } else {
            // Player is in free space — clear any phase-through state
            data.resetPhaseCount();
            data.decayBuffer(getCheckName(), 0.1);
        }
    }

    /**
     * Check if a bounding box collides with any solid block at the given location.
     */
    private boolean collidesWithSolid(BoundingBox box, Location loc) {
        int minX = (int) Math.floor(box.getMinX());
        // ceil plus the inclusive loops can scan one extra layer of cells; BoundingBox.overlaps is
        // strict, so blocks the box only touches are not counted.
        int maxX = (int) Math.ceil(box.getMaxX());
        int minY = (int) Math.floor(box.getMinY());
        int maxY = (int) Math.ceil(box.getMaxY());
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.ceil(box.getMaxZ());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Location blockLoc = new Location(loc.getWorld(), x, y, z);
                    Material type = blockLoc.getBlock().getType();
                    // Names are matched by substring, so every material whose name contains AIR,
                    // WATER, LAVA, LEAVES or GLASS is skipped even if solid.
                    if (type.isSolid() && !type.name().contains("AIR")
                        && !type.name().contains("WATER")
                        && !type.name().contains("LAVA")
                        && !type.name().contains("LEAVES")
                        && !type.name().contains("GLASS")) {
                        // Each box of the block's collision shape (relative to its corner) is
                        // tested, so slabs, stairs and other partial blocks count only where they are.
                        for (BoundingBox blockBox : blockLoc.getBlock().getCollisionShape().getBoundingBoxes()) {
                            if (box.overlaps(blockBox.clone().shift(blockLoc.toVector()))) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void check(Player player, PlayerData data, Object event) {}
}
