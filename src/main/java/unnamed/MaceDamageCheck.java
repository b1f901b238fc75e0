/*
 * Compares the damage of hits made with a mace in the main hand against an allowance that grows
 * with fall distance. Below 3 blocks the expected damage is 1.0, and from there it is 1 + 0.5 ×
 * fall. Damage above 1.5 times that adds 2.0 to the score, which flags above 5.0 and then drops by
 * 2.0. For example, a 10-block fall expects 6.0, so damage of 12 counts against the limit of 9.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class MaceDamageCheck implements Check {
    private static final double minFallDistance = 3.0;

    private static final double maceMultiplier = 1.5;

    @Override
    public String getName() { return "MaceDMG"; }
    @Override
    public String getCategory() { return "combat"; }

    @Override
    public void check(Player player, PlayerData data, Object event) {
        if (!(event instanceof EntityDamageByEntityEvent hitEvent)) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() != Material.MACE) return;

        double damage = hitEvent.getDamage();
        double baseExpected = expectedDamage(player);

        if (damage > baseExpected * maceMultiplier) {
            data.increaseViolation("MaceDMG", 2.0);
            if (data.getViolation("MaceDMG") > 5.0) {
                JavaPlugin.getPlugin(Main.class).flag(player, "MaceDMG", String.format("damage=%.1f expected=%.1f", damage, baseExpected), hitEvent);
                data.reduceViolation("MaceDMG", 2.0);
            }
        } else {
            // Hits within the allowance decay the score by 0.1.
            data.decayViolation("MaceDMG", 0.1);
        }
    }

    private double expectedDamage(Player player) {
        double distFell = player.getFallDistance();

        if (distFell < minFallDistance) return 1.0;
        return 1.0 + (distFell * 0.5);
    }
}
