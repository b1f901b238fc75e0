package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;

/**
 * Decides whether a player is to be checked at all for a given check.
 */
public class AlertManager {
    private final Main plugin;

    public AlertManager(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * False for players holding the bypass permission and for players exempt from this check (the
     * exemption is looked up by the full check name, as the flag pipeline does).
     */
    public boolean shouldCheck(Player player, String check) {
        if (plugin.isBypassing(player)) return false;
        PlayerData data = plugin.getProfile(player);
        return data == null || !data.isCheckExempt(check);
    }
}
