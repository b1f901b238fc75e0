/*
 * Counts, for each survival player, how many blocks of each material they break, and scores that
 * mix for ore-heavy mining. After 30 breaks, the share of listed rare ores is weighed against the
 * shares of stone and deepslate, and Xray suspicion is added or decayed. Separately, every break
 * within reach runs a diamond test that adds suspicion once diamond ore is both at least five
 * blocks and over half of all breaks. Counts live in a plain HashMap keyed by UUID and are dropped
 * only by removePlayer.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class XrayCheck implements Check, Listener {

    private final Main plugin;

    /**
     * Cumulative break counts per material, never reset or aged, so every ratio reflects all
     * breaks since the entry was created.
     */
    private final Map<UUID, Map<Material, Integer>> blockCounts = new HashMap<>();

    /**
     * Materials counted as rare. Gold, nether gold and nether quartz are included alongside
     * diamond, emerald and ancient debris.
     */
    private final Set<Material> rareOres = new HashSet<>();

    private static final int MIN_SAMPLE = 30;
    private static final double RARE_RATIO_THRESHOLD = 0.4;

    public XrayCheck(Main plugin) {
        this.plugin = plugin;
        initRareOres();
    }

    private void initRareOres() {
        rareOres.add(Material.DIAMOND_ORE);
        rareOres.add(Material.DEEPSLATE_DIAMOND_ORE);
        rareOres.add(Material.EMERALD_ORE);
        rareOres.add(Material.DEEPSLATE_EMERALD_ORE);
        rareOres.add(Material.GOLD_ORE);
        rareOres.add(Material.DEEPSLATE_GOLD_ORE);
        rareOres.add(Material.ANCIENT_DEBRIS);
        rareOres.add(Material.NETHER_GOLD_ORE);
        rareOres.add(Material.NETHER_QUARTZ_ORE);
    }

    @Override
    public String getName() {
        return "Xray";
    }

    @Override
    public String getCategory() {
        return "block";
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent e) {
        if (!plugin.isAlertsEnabled()) return;
        if (!plugin.isCheckEnabled("movement", "xray")) return;

        Player p = e.getPlayer();
        if (p.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getProfile(p);
        if (data == null) return;

        Block block = e.getBlock();
        Material type = block.getType();
        UUID uuid = p.getUniqueId();

        Map<Material, Integer> counts = blockCounts.computeIfAbsent(uuid, k -> new HashMap<>());
        counts.put(type, counts.getOrDefault(type, 0) + 1);

        // Summed over all materials on every break, so the cost grows with the number of distinct
        // materials broken.
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();

        if (total >= MIN_SAMPLE) {
            double rareRatio = rareRatio(counts);

            double stoneRatio = (double) counts.getOrDefault(Material.STONE, 0) / total;
            double deepslateRatio = (double) counts.getOrDefault(Material.DEEPSLATE, 0) / total;

            // High rare ore ratio with low stone/deepslate = suspicious
            if (rareRatio > RARE_RATIO_THRESHOLD && stoneRatio < 0.3 && deepslateRatio < 0.5) {
                // Example: 40 breaks made of 20 rare ores, 10 stone and 10 other blocks give rare
                // 0.5, stone 0.25 and deepslate 0, so this branch adds 1.5.
                data.addSuspicion("Xray", 1.5);

                if (data.getSuspicion("Xray") > 5.0) {
                    plugin.flag(p, "Xray", String.format(
                            "high-rare-ratio (rare=%.2f, stone=%.2f, deepslate=%.2f)",
                            rareRatio, stoneRatio, deepslateRatio), e);
                    data.reduceSuspicion("Xray", 2.0);
                }
            } else if (rareRatio > 0.7) {
                data.addSuspicion("Xray", 2.0);

                if (data.getSuspicion("Xray") > 4.0) {
                    plugin.flag(p, "Xray", String.format(
                            "extreme-rare-ratio (rare=%.2f)", rareRatio), e);
                    data.reduceSuspicion("Xray", 1.5);
                }
            } else {
                // Once the 30-break minimum is met, any break whose mix fails the rare-ore test
                // decays suspicion.
                data.decaySuspicion("Xray", 0.1);
            }
        }

        // Flag players whose breaks are dominated by diamond ore
        checkDiamondFocus(p, block, data, e);
    }

    /**
     * Recomputes the total itself and returns 0 for an empty map.
     */
    private double rareRatio(Map<Material, Integer> counts) {
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        if (total == 0) return 0;

        int rare = 0;
        for (Material mat : rareOres) {
            rare += counts.getOrDefault(mat, 0);
        }

        return (double) rare / total;
    }

    private void checkDiamondFocus(Player p, Block block, PlayerData data, BlockBreakEvent e) {
        Location loc = block.getLocation();
        Location playerLoc = p.getLocation();

        // Ignore breaks farther than 6 blocks from the player
        double distance = playerLoc.distance(loc);
        // The block was already counted above, so this skip affects only the diamond test.
        if (distance > 6) return;

        Map<Material, Integer> counts = blockCounts.get(p.getUniqueId());
        if (counts == null) return;

        int diamonds = counts.getOrDefault(Material.DIAMOND_ORE, 0) +
                counts.getOrDefault(Material.DEEPSLATE_DIAMOND_ORE, 0);

        // Example: 6 diamond ore out of 10 breaks passes (6 > 5.0), while 6 out of 12 does not (6
        // is not above 6.0). This test runs on every break, even before 30 breaks, and has no
        // decay branch.
        if (diamonds >= 5) {
            int total = counts.values().stream().mapToInt(Integer::intValue).sum();

            if (diamonds > total * 0.5) {
                // More than half of all broken blocks are diamond ore
                data.addSuspicion("Xray", 1.0);

                if (data.getSuspicion("Xray") > 6.0) {
                    plugin.flag(p, "Xray", String.format(
                            "diamond-focused (diamonds=%d, total=%d)", diamonds, total), e);
                    data.reduceSuspicion("Xray", 2.0);
                }
            }
        }
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        // Not used for event-based detection
    }

    /**
     * The next break after this call starts a fresh tally for the player.
     */
    public void removePlayer(Player p) {
        blockCounts.remove(p.getUniqueId());
    }
}
