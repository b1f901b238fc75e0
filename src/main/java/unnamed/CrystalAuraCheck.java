/*
 * Records the time of each crystal action in PlayerData and scores how tightly the latest five are
 * packed. When the check is disabled it returns before recording anything. With index 0 taken as
 * the newest, five actions spanning under 150 ms add 2.0, and the entries 1000, 1030, …, 1120 give
 * a diff of 120, which counts. Exempt players and slower spans decay the score by 0.5.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.List;

import org.bukkit.entity.Player;

public class CrystalAuraCheck {

    private final Main plugin;

    public CrystalAuraCheck(Main plugin) {
        this.plugin = plugin;
    }

    public void check(Player player, PlayerData data, long currentTime) {
        if (!plugin.isCheckEnabled("combat", "crystalaura")) return;

        data.recordCrystalPlacement(currentTime);
        List<Long> crystalTimes = data.getCrystalTimes();

        if (crystalTimes.size() >= 5) {
            long newest = crystalTimes.get(0);
            long fifthNewest = crystalTimes.get(4);
            long diff = newest - fifthNewest;
            
            // Five recorded crystal actions within 150ms
            if (diff < 150 && !data.isExempt()) {
                data.increaseViolation("CrystalAura", 2.0);
                // Above 5.0 the check flags and drops the score by 3.0.
                if (data.getViolation("CrystalAura") > 5.0) {
                    plugin.flag(player, "CrystalAura", "Inhuman placement/break speed (diff=" + diff + "ms)", null);
                    data.reduceViolation("CrystalAura", 3.0);
                }
            } else {
                data.decayViolation("CrystalAura", 0.5);
            }
        }
    }
}
