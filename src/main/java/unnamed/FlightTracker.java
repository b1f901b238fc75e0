package unnamed;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * False-positive filter in front of a check's alert. A check hands it each alert candidate; the
 * candidates of one player and check form a streak until the check calls reset (the behaviour
 * stopped). The first candidate of a streak is held back as a possible false positive, later ones
 * in the same streak go through.
 */
public class FlightTracker {

    private final Map<UUID, Map<String, Integer>> streaks = new ConcurrentHashMap<>();

    public FlightResult evaluate(Player player, String check, double amount, String details) {
        Map<String, Integer> perCheck = streaks.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>());
        int candidates = perCheck.merge(check, 1, Integer::sum);

        FlightResult result = new FlightResult();
        result.suppressed = candidates == 1;
        result.flagged = result.suppressed;
        // Share of this streak's candidates held back: 1 of 1, then 1 of 2, 1 of 3, ...
        result.ratio = 1.0 / candidates;
        return result;
    }

    public void reset(Player player, String check) {
        Map<String, Integer> perCheck = streaks.get(player.getUniqueId());
        if (perCheck == null) return;
        perCheck.remove(check);
        if (perCheck.isEmpty()) streaks.remove(player.getUniqueId());
    }

    /**
     * The filter's answer for one candidate. suppressed and flagged carry the same value: the
     * candidate is flagged as a possible false positive and its alert is suppressed.
     */
    public static class FlightResult {
        public boolean suppressed;
        public boolean flagged;
        public double ratio;
    }
}
