package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Detects invalid yaw values.
 *
 * Normal yaw range: -180 to 180 (or 0-360 depending on calculation)
 */
public class InvalidYawCheck implements Check {

    private static final float minYaw = -180.0f;
    private static final float maxYaw = 180.0f;

    @Override
    public String getCheckName() { return "InvalidYaw"; }

    @Override
    public String getCategory() { return "movement"; }

    @Override
    public void check(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerMoveEvent)) return;

        float yaw = ((PlayerMoveEvent) event).getTo().getYaw();
        // Normalize to -180 to 180 range
        yaw = yaw % 360.0f;
        // Java's % keeps the sign of the dividend, so -450 % 360 is -90, and adding 360 gives 270.
        if (yaw < 0) yaw += 360.0f;
        // Values above 180 fold to negative: 270 becomes -90, leaving the yaw in (-180, 180].
        if (yaw > 180.0f) yaw -= 360.0f;

        // Any number folds into the range, so only a yaw that is no number (NaN, infinite) is outside it.
        if (!(yaw >= minYaw && yaw <= maxYaw)) {
            data.addBuffer("InvalidYaw", 2.0);

            if (data.getBuffer("InvalidYaw") > 5.0) {
                JavaPlugin.getPlugin(Main.class).flag(player, getCheckName(), String.format("yaw=%.1f", yaw), (PlayerMoveEvent) event);
                data.resetBuffer("InvalidYaw", 2.0);
            }
        } else {
            data.decayBuffer("InvalidYaw", 0.1);
        }
    }
}
