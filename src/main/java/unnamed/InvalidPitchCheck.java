/*
 * Flags move events whose destination pitch lies outside -90 to 90 degrees, using the same
 * per-player buffer in PlayerData: 2.0 added per out-of-range move, 0.1 decayed per valid one, and
 * a flag above 5.0.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Detects invalid pitch values.
 *
 * Minecraft pitch range is -90 to 90 degrees.
 */
public class InvalidPitchCheck implements Check {

    private static final float minPitch = -90.0f;
    private static final float maxPitch = 90.0f;

    @Override
    public String getCheckName() { return "InvalidPitch"; }

    @Override
    public String getCategory() { return "movement"; }

    @Override
    public void check(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerMoveEvent)) return;

        // Only the destination pitch is tested; the starting pitch is ignored.
        float pitch = ((PlayerMoveEvent) event).getTo().getPitch();

        if (pitch < minPitch || pitch > maxPitch) {
            data.addBuffer("InvalidPitch", 2.0);

            // From an empty buffer, three invalid moves in a row give 6.0 and flag.
            if (data.getBuffer("InvalidPitch") > 5.0) {
                JavaPlugin.getPlugin(Main.class).flag(player, getCheckName(), String.format("pitch=%.1f", pitch), (PlayerMoveEvent) event);
                data.resetBuffer("InvalidPitch", 2.0);
            }
        } else {
            data.decayBuffer("InvalidPitch", 0.1);
        }
    }
}
