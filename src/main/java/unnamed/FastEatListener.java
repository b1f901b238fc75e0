/*
 * Detects items being consumed faster than a minimum duration. onItemHeld records when an edible
 * item is switched into the hand. onItemConsume measures from the stored eat start time, or, when
 * that is 0, from the selection time, and then clears the selection time. Potions, milk and any
 * material whose name contains BOTTLE must take 1200 ms, and all other listed items 1400 ms. Haste
 * lowers these limits.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public class FastEatListener implements Listener {
    private final Main plugin;
    /**
     * The set of materials both handlers treat as consumable. Items outside it are ignored.
     */
    private final Set<Material> edibleItems;

    // Minimum eating durations in milliseconds based on item type
    private static final long normalEatMillis = 1400;
    private static final long potionEatMillis = 1200;

    public FastEatListener(Main plugin) {
        this.plugin = plugin;
        this.edibleItems = new HashSet<>();
        populateEdibles();
    }

    private void populateEdibles() {
        edibleItems.add(Material.APPLE);
        edibleItems.add(Material.BREAD);
        edibleItems.add(Material.COOKED_PORKCHOP);
        edibleItems.add(Material.PORKCHOP);
        edibleItems.add(Material.COOKED_BEEF);
        edibleItems.add(Material.BEEF);
        edibleItems.add(Material.COOKED_CHICKEN);
        edibleItems.add(Material.CHICKEN);
        edibleItems.add(Material.COOKED_MUTTON);
        edibleItems.add(Material.MUTTON);
        edibleItems.add(Material.COOKED_RABBIT);
        edibleItems.add(Material.RABBIT);
        edibleItems.add(Material.COOKED_COD);
        edibleItems.add(Material.COD);
        edibleItems.add(Material.COOKED_SALMON);
        edibleItems.add(Material.SALMON);
        edibleItems.add(Material.TROPICAL_FISH);
        edibleItems.add(Material.PUFFERFISH);
        edibleItems.add(Material.MUSHROOM_STEW);
        edibleItems.add(Material.RABBIT_STEW);
        edibleItems.add(Material.BEETROOT_SOUP);
        edibleItems.add(Material.SUSPICIOUS_STEW);
        edibleItems.add(Material.CAKE);
        edibleItems.add(Material.PUMPKIN_PIE);
        edibleItems.add(Material.ROTTEN_FLESH);
        edibleItems.add(Material.SPIDER_EYE);
        edibleItems.add(Material.POISONOUS_POTATO);
        edibleItems.add(Material.CHORUS_FRUIT);
        edibleItems.add(Material.DRIED_KELP);
        edibleItems.add(Material.SWEET_BERRIES);
        edibleItems.add(Material.GLOW_BERRIES);
        edibleItems.add(Material.HONEY_BOTTLE);
        edibleItems.add(Material.OMINOUS_BOTTLE);
        edibleItems.add(Material.POTION);
        edibleItems.add(Material.MILK_BUCKET);
        edibleItems.add(Material.GOLDEN_APPLE);
        edibleItems.add(Material.ENCHANTED_GOLDEN_APPLE);
        edibleItems.add(Material.GOLDEN_CARROT);
        edibleItems.add(Material.CARROT);
        edibleItems.add(Material.POTATO);
        edibleItems.add(Material.BAKED_POTATO);
        edibleItems.add(Material.BEETROOT);
        edibleItems.add(Material.MELON_SLICE);
        edibleItems.add(Material.COOKIE);
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getProfile(player);
        if (data == null) return;

        // Selecting a non-edible item leaves any earlier selection time in place.
        ItemStack item = player.getInventory().getItem(event.getNewSlot());
        if (item != null && isEdible(item.getType())) {
            data.setEdibleSelectTime(System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        // When the check is disabled, the selection time is not cleared either.
        if (!plugin.isCheckEnabled("combat", "fasteat")) return;

        Player player = event.getPlayer();
        PlayerData data = plugin.getProfile(player);
        if (data == null) return;

        Material type = event.getItem().getType();
        if (!isEdible(type)) return;

        long now = System.currentTimeMillis();
        long startTime = data.getEatStartTime();
        
        // Fall back to the time an edible item was selected
        if (startTime == 0) {
            startTime = data.getEdibleSelectTime();
        }

        // If both stored times are 0, diff equals the current clock and is never flagged.
        long diff = now - startTime;
        long minTime = (type == Material.POTION || type == Material.MILK_BUCKET || type.name().contains("BOTTLE")) 
                ? potionEatMillis : normalEatMillis;

        // Haste shortens the expected consumption time
        if (player.hasPotionEffect(PotionEffectType.HASTE)) {
            int amplifier = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier();
            minTime = (long) (minTime / (1.0 + ((amplifier + 1) * 0.2)));
        }

        // A diff of 0 or less is excluded. Consuming in under half the limit weighs 2.0, so 500 ms
        // against 1400 is a ratio of 0.36 and counts double.
        if (diff < minTime && diff > 0) {
            // violation
            double severity = (diff / (double) minTime < 0.5) ? 2.0 : 1.0;
            data.increaseViolation("FastEat", severity);
            data.recordEvent("fast-eat", severity, now);

            if (data.getViolation("FastEat") > 4.0) {
                plugin.flag(player, "FastEat", String.format("consume too fast (%dms < %dms, item=%s)", diff, minTime, type.name()), null);
                data.reduceViolation("FastEat", 2.0);
            }
        } else {
            data.decayViolation("FastEat", 0.5);
        }

        // Reset select time
        data.setEdibleSelectTime(0);
    }
    private boolean isEdible(Material m) {
        return edibleItems.contains(m);
    }
}
