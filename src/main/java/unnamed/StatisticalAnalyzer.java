/*
 * Keeps a rolling window of each player's values per named sample type and alerts on two patterns:
 * values repeatedly far from their window's mean, and pairs of types whose windows move almost in
 * lockstep. recordSample updates the window and scores the value, and on every tenth sample of a
 * type it also runs the correlation pass over all of that player's types. Per-type counters and
 * alert times live in each player's PlayerStats, which removePlayer discards.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class StatisticalAnalyzer {
   private final ConcurrentHashMap<UUID, PlayerStats> playerStats;
   private final Main plugin;

   public StatisticalAnalyzer(Main plugin) {
      this.plugin = plugin;
      this.playerStats = new ConcurrentHashMap<>();
   }

   public void recordSample(Player player, String type, double value) {
      // Nothing is recorded while alerts are disabled.
      if (this.plugin.isAlertsEnabled()) {
         UUID uuid = player.getUniqueId();
         PlayerStats stats = this.playerStats.computeIfAbsent(uuid, (k) -> new PlayerStats());
         List<Double> samples = stats.samples.computeIfAbsent(type, (k) -> new ArrayList<>());
         samples.add(value);
         if (samples.size() > 100) {
            samples.remove(0);
         }

         // Scoring starts at 30 samples; the mean and deviation include the value just added.
         if (samples.size() >= 30) {
            double mean = samples.stream().mapToDouble(Double::doubleValue).average().orElse(0.0D);
            double variance = samples.stream().mapToDouble((v) -> {
               return Math.pow(v - mean, 2.0D);
            }).average().orElse(0.0D);
            double stddev = Math.sqrt(variance);
            // The 0.001 keeps a constant window from dividing by zero; only a value more than 10
            // deviations away counts as an anomaly.
            double zScore = Math.abs((value - mean) / (stddev + 0.001D));
            if (zScore > 10.0D) {
               stats.anomalyCounts.compute(type, (k, v) -> {
                  return v == null ? 1 : v + 1;
               });
               // The 26th anomaly for a type triggers, and the counter resets to 0 whether or not
               // the 30-second cooldown lets an alert through.
               if (stats.anomalyCounts.get(type) > 25) {
                  long now = System.currentTimeMillis();
                  // The cooldown time is recorded even when there is no profile to flag.
                  if (now - stats.lastAlertTimes.getOrDefault(type, 0L) > 30000L) {
                     if (this.plugin.getProfile(player) != null) {
                        this.plugin.flag(player, "StatisticalAnomaly", String.format("Anomaly in %s (z=%.2f)", type, zScore), null);
                     }

                     stats.lastAlertTimes.put(type, now);
                  }

                  stats.anomalyCounts.put(type, 0);
               }
            }
         }

         // Needs at least three types. Once a window is full its size stays 100, so from then on
         // every sample of that type runs the correlation pass.
         if (stats.samples.size() >= 3 && samples.size() % 10 == 0) {
            this.checkCorrelations(player);
         }

      }
   }

   // Flags pairs of sample types that are almost perfectly correlated
   public void checkCorrelations(Player player) {
      UUID uuid = player.getUniqueId();
      PlayerStats stats = this.playerStats.get(uuid);
      if (stats != null && stats.samples.size() >= 3) {
         // Every unordered pair of types is compared once, in the map's iteration order.
         String[] types = stats.samples.keySet().toArray(new String[0]);

         for(int i = 0; i < types.length; ++i) {
            for(int j = i + 1; j < types.length; ++j) {
               List<Double> aSamples = stats.samples.get(types[i]);
               List<Double> bSamples = stats.samples.get(types[j]);
               double correlation = this.correlation(aSamples, bSamples);
               // A pair can score only when both windows have the same length of at least 10; each
               // pair has its own 60-second cooldown key.
               if (Math.abs(correlation) > 0.95D) {
                  String correlationKey = "corr_" + types[i] + "_" + types[j];
                  long now = System.currentTimeMillis();
                  if (now - stats.lastAlertTimes.getOrDefault(correlationKey, 0L) > 60000L) {
                     if (this.plugin.getProfile(player) != null) {
                        this.plugin.flag(player, "StatisticalAnomaly", String.format("Suspicious correlation between %s and %s (%.2f)", types[i], types[j], correlation), null);
                     }

                     stats.lastAlertTimes.put(correlationKey, now);
                  }
               }
            }
         }

      }
   }

   // Pearson correlation; 0 when the lists differ in size or are too short
   private double correlation(List<Double> a, List<Double> b) {
      if (a.size() == b.size() && a.size() >= 10) {
         double meanA = a.stream().mapToDouble(Double::doubleValue).average().orElse(0.0D);
         double meanB = b.stream().mapToDouble(Double::doubleValue).average().orElse(0.0D);
         double numerator = 0.0D;
         double varianceA = 0.0D;
         double varianceB = 0.0D;

         for(int i = 0; i < a.size(); ++i) {
            double diffA = a.get(i) - meanA;
            double diffB = b.get(i) - meanB;
            numerator += diffA * diffB;
            varianceA += diffA * diffA;
            varianceB += diffB * diffB;
         }

         // The 0.001 keeps the result finite when one list is constant; then the numerator is 0
         // and so is the correlation.
         return numerator / Math.sqrt(varianceA * varianceB + 0.001D);
      } else {
         return 0.0D;
      }
   }

   public void removePlayer(UUID uuid) {
      this.playerStats.remove(uuid);
   }

   /**
    * samples holds each type's window, anomalyCounts the anomalies since the last trigger, and
    * lastAlertTimes the last alert time per type or per correlation pair.
    */
   static class PlayerStats {
      Map<String, List<Double>> samples = new HashMap<>();
      Map<String, Integer> anomalyCounts = new HashMap<>();
      Map<String, Long> lastAlertTimes = new HashMap<>();
   }
}
