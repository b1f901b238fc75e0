/*
 * Catches bursts of interacts, block breaks and block places by survival players. Each handler
 * compares the event time with the player's previous event of the same kind. A follow-up inside
 * the cooldown (50 ms for interacts, 100 ms for breaks and places) is pushed into a per-player
 * queue of up to 20 timestamps. When that queue's events per second exceed 5.0, RateLimit
 * suspicion rises by 2.0; past 5.0 the event is flagged and cancelled. All three kinds share one
 * suspicion value, and removePlayer clears all six maps for a player.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class RateLimitCheck implements Check, Listener {

    private final Main plugin;

    /**
     * Time of each player's last event of each kind. A missing entry reads as 0, so the first
     * event always falls outside the cooldown.
     */
    private final Map<UUID, Long> lastInteract = new HashMap<>();
    private final Map<UUID, Long> lastBreak = new HashMap<>();
    private final Map<UUID, Long> lastPlace = new HashMap<>();

    /**
     * Burst queues only receive events that arrived inside the cooldown, so they hold rapid
     * follow-ups rather than every event. Old entries leave only when the count passes 20, never
     * by age, so a queue spread over a long time yields a low rate.
     */
    private final Map<UUID, Deque<Long>> interactBursts = new HashMap<>();
    private final Map<UUID, Deque<Long>> breakBursts = new HashMap<>();
    private final Map<UUID, Deque<Long>> placeBursts = new HashMap<>();

    private static final long INTERACT_COOLDOWN = 50;
    private static final long BREAK_COOLDOWN = 100;
    private static final long PLACE_COOLDOWN = 100;

    private static final int BURST_WINDOW = 20;
    /**
     * Events per second across a burst queue above which suspicion is added.
     */
    private static final double BURST_RATE = 5.0;

    public RateLimitCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "AdvancedRateLimit";
    }

    @Override
    public String getCategory() {
        return "misc";
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent e) {
        if (!plugin.isAlertsEnabled()) return;
        if (!plugin.isCheckEnabled("misc", "ratelimit")) return;

        Player p = e.getPlayer();
        if (p.getGameMode() != GameMode.SURVIVAL) return;

        UUID uuid = p.getUniqueId();
        long now = System.currentTimeMillis();

        long last = lastInteract.getOrDefault(uuid, 0L);
        // Example: clicks at 1000, 1030, 1060 and 1090 ms put the last three in the queue, giving
        // a rate of 3 / 0.06 s = 50 per second.
        if (now - last < INTERACT_COOLDOWN) {
            Deque<Long> burst = interactBursts.computeIfAbsent(uuid, k -> new ArrayDeque<>());
            burst.addLast(now);
            while (burst.size() > BURST_WINDOW) {
                burst.removeFirst();
            }

            double rate = calculateRate(burst);
            if (rate > BURST_RATE) {
                PlayerData data = plugin.getProfile(p);
                if (data != null) {
                    data.addSuspicion("RateLimit", 2.0);
                    if (data.getSuspicion("RateLimit") > 5.0) {
                        plugin.flag(p, "RateLimit", String.format("interact-burst (rate=%.2f)", rate), e);
                        data.reduceSuspicion("RateLimit", 2.0);
                        // Only the event that triggers the flag is cancelled; earlier burst events
                        // go through.
                        e.setCancelled(true);
                    }
                }
            }
        } else {
            // Slow interactions are the only path that decays the shared RateLimit suspicion.
            // Breaks and places outside their cooldown leave it unchanged.
            PlayerData data = plugin.getProfile(p);
            if (data != null) {
                data.decaySuspicion("RateLimit", 0.1);
            }
        }

        // Recorded for every event that passed the early returns, cancelled ones included, so the
        // next comparison is always against the latest attempt.
        lastInteract.put(uuid, now);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent e) {
        if (!plugin.isAlertsEnabled()) return;
        if (!plugin.isCheckEnabled("misc", "ratelimit")) return;

        Player p = e.getPlayer();
        if (p.getGameMode() != GameMode.SURVIVAL) return;

        UUID uuid = p.getUniqueId();
        long now = System.currentTimeMillis();

        long last = lastBreak.getOrDefault(uuid, 0L);
        // Same flow as interactions, with a 100 ms cooldown and no decay branch.
        if (now - last < BREAK_COOLDOWN) {
            Deque<Long> burst = breakBursts.computeIfAbsent(uuid, k -> new ArrayDeque<>());
            burst.addLast(now);
            while (burst.size() > BURST_WINDOW) {
                burst.removeFirst();
            }

            double rate = calculateRate(burst);
            if (rate > BURST_RATE) {
                PlayerData data = plugin.getProfile(p);
                if (data != null) {
                    data.addSuspicion("RateLimit", 2.0);
                    if (data.getSuspicion("RateLimit") > 5.0) {
                        plugin.flag(p, "RateLimit", String.format("break-burst (rate=%.2f)", rate), e);
                        data.reduceSuspicion("RateLimit", 2.0);
                        e.setCancelled(true);
                    }
                }
            }
        }

        lastBreak.put(uuid, now);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        if (!plugin.isAlertsEnabled()) return;
        if (!plugin.isCheckEnabled("misc", "ratelimit")) return;

        Player p = e.getPlayer();
        if (p.getGameMode() != GameMode.SURVIVAL) return;

        UUID uuid = p.getUniqueId();
        long now = System.currentTimeMillis();

        long last = lastPlace.getOrDefault(uuid, 0L);
        if (now - last < PLACE_COOLDOWN) {
            Deque<Long> burst = placeBursts.computeIfAbsent(uuid, k -> new ArrayDeque<>());
            burst.addLast(now);
            while (burst.size() > BURST_WINDOW) {
                burst.removeFirst();
            }

            double rate = calculateRate(burst);
            if (rate > BURST_RATE) {
                PlayerData data = plugin.getProfile(p);
                if (data != null) {
                    data.addSuspicion("RateLimit", 2.0);
                    if (data.getSuspicion("RateLimit") > 5.0) {
                        plugin.flag(p, "RateLimit", String.format("place-burst (rate=%.2f)", rate), e);
                        data.reduceSuspicion("RateLimit", 2.0);
                        e.setCancelled(true);
                    }
                }
            }
        }

        lastPlace.put(uuid, now);
    }

    /**
     * Returns the count divided by the span from the first to the last timestamp. Timestamps are
     * appended in time order, so those two are the oldest and newest. Both endpoints count, so 3
     * events over 0.5 s give 6.0, just over the limit. Fewer than three timestamps, or a zero
     * span, give 0.
     */
    private double calculateRate(Deque<Long> timestamps) {
        if (timestamps.size() < 3) return 0;

        List<Long> sorted = new ArrayList<>(timestamps);
        long duration = sorted.get(sorted.size() - 1) - sorted.get(0);

        if (duration == 0) return 0;

        double seconds = duration / 1000.0;
        return sorted.size() / seconds;
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        // Not used for event-based detection
    }

    /**
     * Without this call each HashMap keeps an entry for every player seen.
     */
    public void removePlayer(Player p) {
        UUID uuid = p.getUniqueId();
        lastInteract.remove(uuid);
        lastBreak.remove(uuid);
        lastPlace.remove(uuid);
        interactBursts.remove(uuid);
        breakBursts.remove(uuid);
        placeBursts.remove(uuid);
    }
}
