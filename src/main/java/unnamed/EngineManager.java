package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Movement physics engine: predicts each move with MovementPredictor and returns how far the
 * reported move is from the prediction.
 */
public class EngineManager {
    private final MovementPredictor predictor;

    public EngineManager(Main plugin) {
        this.predictor = new MovementPredictor(plugin);
    }

    /**
     * The physics residual of the move from → to: 0 when it matches the prediction, higher when it
     * departs from it.
     */
    public double simulateMovement(Player player, Location from, Location to, PlayerData data) {
        return predictor.simulateMovementError(player, from, to, data);
    }
}
