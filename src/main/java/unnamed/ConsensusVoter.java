package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Last gate before a flag becomes an alert. Every flag that reaches it is a vote against the
 * player, weighted by its suspicion score. Consensus is reached once the player's votes of the
 * last 10 seconds, from any check, add up to at least 2.0: a strong flag carries on its own, a
 * weak one needs another flag to back it.
 */
public class ConsensusVoter {
    private static final long VOTE_WINDOW_MS = 10_000L;
    private static final double CONSENSUS_WEIGHT = 2.0;

    private final Map<UUID, Deque<Vote>> votes = new ConcurrentHashMap<>();

    public Verdict evaluate(Player player, String checkKey, double rawScore, String details) {
        long now = System.currentTimeMillis();
        // Votes older than the window are dropped first; a player whose votes have all expired is
        // forgotten, so players who left leave nothing behind.
        votes.values().removeIf(playerVotes -> {
            while (!playerVotes.isEmpty() && now - playerVotes.peekFirst().time > VOTE_WINDOW_MS) {
                playerVotes.pollFirst();
            }
            return playerVotes.isEmpty();
        });

        Deque<Vote> playerVotes = votes.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>());
        playerVotes.addLast(new Vote(now, rawScore));
        double weight = 0.0;
        for (Vote vote : playerVotes) weight += vote.weight;

        if (weight >= CONSENSUS_WEIGHT) return new Verdict(true, "consensus reached");
        return new Verdict(false, "consensus not reached");
    }

    private static class Vote {
        final long time;
        final double weight;

        Vote(long time, double weight) {
            this.time = time;
            this.weight = weight;
        }
    }

    public static class Verdict {
        private final boolean approved;
        private final String reason;

        public Verdict(boolean approved, String reason) {
            this.approved = approved;
            this.reason = reason;
        }

        public boolean isApproved() {
            return approved;
        }

        public String getReason() {
            return reason;
        }
    }
}
