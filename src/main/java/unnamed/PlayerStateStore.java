package unnamed;

import com.alpha.alphaac.Main;

/**
 * Player state store built and held by Main (getPlayerStateStore). No caller uses any member of
 * it, so it holds nothing beyond the plugin.
 */
public class PlayerStateStore {
    private final Main plugin;

    public PlayerStateStore(Main plugin) {
        this.plugin = plugin;
    }
}
