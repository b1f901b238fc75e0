/*
 * Builds a long-term statistical profile of each player's clicking, rotation, movement and
 * accuracy, and flags sessions that stray far from it. While a player is online their values
 * collect in a bounded SampleCollector; on quit, on removal or every minute from an async task, a
 * collector with enough samples is folded into the player's Baseline by a count-weighted average
 * and written to a YAML file keyed by UUID. Click rates and accuracy are also scored against the
 * stored baseline as they arrive. Loading runs before the save task starts because it sets the
 * config that saves write into.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class BehavioralBaseline {
   private final Main plugin;
   /**
    * Persisted profiles by player UUID, read by the main thread and replaced by merges that may
    * run on the async task.
    */
   private final Map<UUID, BehavioralBaseline.Baseline> baselines;
   /**
    * The current session's collector per online player; a player without one here has nothing
    * recorded.
    */
   private final Map<UUID, BehavioralBaseline.SampleCollector> samplers;
   private final File baselineFile;
   /**
    * Set by loadBaselines and shared by every save, so it holds every player's section and each
    * save rewrites the whole file.
    */
   private FileConfiguration config;
   /**
    * Values more than three standard deviations from the stored mean count as a shift.
    */
   private static final double Z_THRESHOLD = 3.0;
   /**
    * Used both for a baseline to count as reliable and for a collector to be worth merging.
    */
   private static final int MIN_SAMPLES = 10;
   private static final long SAVE_INTERVAL_MS = 60000L;

   public BehavioralBaseline(Main plugin) {
      this.plugin = plugin;
      this.baselines = new ConcurrentHashMap<>();
      this.samplers = new ConcurrentHashMap<>();
      this.baselineFile = new File(plugin.getDataFolder(), "behavioral_baseline.yml");
      this.loadBaselines();
      this.startSaveTask();
   }

   public void onPlayerJoin(Player player) {
      UUID uuid = player.getUniqueId();
      // A rejoin replaces any collector still in the map with an empty one.
      this.samplers.put(uuid, new BehavioralBaseline.SampleCollector());
      BehavioralBaseline.Baseline baseline = this.baselines.get(uuid);
      if (baseline != null && baseline.isReliable()) {
         this.plugin.getLogger().info("Loaded behavioral baseline for " + player.getName());
      }

   }

   public void onPlayerQuit(Player player) {
      UUID uuid = player.getUniqueId();
      // Removing first means the save task can no longer swap this collector out, so it is merged
      // at most once; with fewer than MIN_SAMPLES click and rotation samples it is discarded.
      BehavioralBaseline.SampleCollector sampler = this.samplers.remove(uuid);
      if (sampler != null && sampler.hasEnoughSamples()) {
         this.mergeSamples(uuid, sampler);
      }

   }

   public void recordCps(Player player, int cps) {
      BehavioralBaseline.SampleCollector sampler = this.samplers.get(player.getUniqueId());
      if (sampler != null) {
         sampler.addCps(cps);
         // Scored against the baseline as it stands now; the new value affects the baseline only
         // at the next merge.
         this.checkShift(player, "cps", cps);
      }

   }

   public void recordRotation(Player player, float yaw, float pitch) {
      BehavioralBaseline.SampleCollector sampler = this.samplers.get(player.getUniqueId());
      if (sampler != null) {
         // Rotation values are only collected, never scored on arrival.
         sampler.addRotation(yaw, pitch);
      }

   }

   public void recordMovement(Player player, double speed) {
      BehavioralBaseline.SampleCollector sampler = this.samplers.get(player.getUniqueId());
      if (sampler != null) {
         sampler.addMovement(speed);
      }

   }

   public void recordAccuracy(Player player, double accuracy) {
      BehavioralBaseline.SampleCollector sampler = this.samplers.get(player.getUniqueId());
      if (sampler != null) {
         sampler.addAccuracy(accuracy);
         this.checkShift(player, "accuracy", accuracy);
      }

   }

   // Flags a player whose current value deviates strongly from their stored baseline
   private void checkShift(Player player, String metric, double value) {
      UUID uuid = player.getUniqueId();
      BehavioralBaseline.Baseline baseline = this.baselines.get(uuid);
      // Nothing is scored until the player has a reliable stored baseline, so a new player is only
      // sampled.
      if (baseline != null && baseline.isReliable()) {
         PlayerData data = this.plugin.getProfile(player);
         if (data != null && !data.isBypassed() && !data.isExempt()) {
            // Example: a baseline mean of 6 cps with variance 4 has standard deviation 2, so 13
            // cps scores 3.5 and adds to the flag, while 11 cps scores 2.5 and does not.
            double zScore = this.zScore(value, baseline, metric);
            if (zScore > Z_THRESHOLD) {
               String flagKey = "ProfileShift_" + metric;
               data.addFlag(flagKey, 1.0);
               // Flag levels are kept per metric, so a click shift and an accuracy shift build up
               // separately.
               if (data.getFlagLevel(flagKey) > 5.0) {
                  double mean = this.getBaselineMean(baseline, metric);
                  this.plugin.flag(player, "ProfileShift", String.format("suspected behavior change: %s (current=%.1f baseline=%.1f z=%.1f)", metric, value, mean, zScore), null);
                  data.reduceFlag(flagKey, 2.0);
               }
            }

         }
      }
   }

   private double zScore(double value, BehavioralBaseline.Baseline baseline, String metric) {
      double mean = this.getBaselineMean(baseline, metric);
      double stddev = this.getBaselineStdDev(baseline, metric);
      // Floors the deviation so a zero-variance baseline does not divide by zero; with the floor,
      // a difference of 0.004 already scores 4.
      if (stddev < 0.001D) {
         stddev = 0.001D;
      }

      return Math.abs(value - mean) / stddev;
   }

   private double getBaselineMean(BehavioralBaseline.Baseline baseline, String metric) {
      String name = metric;
      byte index = -1;
      // A string switch written as a hash lookup followed by an equals test; cps, rotation and
      // accuracy map to 0, 1 and 2.
      switch(metric.hashCode()) {
      case -2131707655:
         if (name.equals("accuracy")) {
            index = 2;
         }
         break;
      case -40300674:
         if (name.equals("rotation")) {
            index = 1;
         }
         break;
      case 98726:
         if (name.equals("cps")) {
            index = 0;
         }
      }

      // The rotation mean is the combined yaw and pitch average; any other metric name gives 0.
      return switch(index) {
      case 0 -> baseline.getAvgCps();
      case 1 -> baseline.getAvgRotation();
      case 2 -> baseline.getAvgAccuracy();
      default -> 0.0D;
      };
   }

   private double getBaselineStdDev(BehavioralBaseline.Baseline baseline, String metric) {
      String name = metric;
      byte index = -1;
      switch(metric.hashCode()) {
      case -2131707655:
         if (name.equals("accuracy")) {
            index = 2;
         }
         break;
      case -40300674:
         if (name.equals("rotation")) {
            index = 1;
         }
         break;
      case 98726:
         if (name.equals("cps")) {
            index = 0;
         }
      }

      // The deviation is the square root of the stored variance; an unrecognised metric gives 1.
      return switch(index) {
      case 0 -> Math.sqrt(baseline.getCpsVariance());
      case 1 -> Math.sqrt(baseline.getRotationVariance());
      case 2 -> Math.sqrt(baseline.getAccuracyVariance());
      default -> 1.0D;
      };
   }

   /**
    * The caller decides whether there are enough samples. The merged result is written to disk
    * right away. The save task and a quit may merge at the same time, so merges take turns, and the
    * sampler is read under its lock while the main thread may still add to it.
    */
   private synchronized void mergeSamples(UUID uuid, BehavioralBaseline.SampleCollector sampler) {
      BehavioralBaseline.Baseline existing = this.baselines.get(uuid);
      BehavioralBaseline.Baseline merged;
      synchronized(sampler) {
         if (existing != null) {
            merged = BehavioralBaseline.Baseline.merge(existing, sampler);
         } else {
            merged = BehavioralBaseline.Baseline.fromSampler(sampler);
         }
      }

      // The map is updated before the save, so scoring uses the new baseline even if writing the
      // file fails.
      this.baselines.put(uuid, merged);
      this.saveBaseline(uuid, merged);
   }

   private void loadBaselines() {
      if (!this.baselineFile.exists()) {
         try {
            // Built before anything else has created the data folder on a first start.
            this.baselineFile.getParentFile().mkdirs();
            this.baselineFile.createNewFile();
         } catch (IOException e) {
            this.plugin.getLogger().warning("Failed to create behavioral baseline file");
            return;
         }
      }

      // An empty or freshly created file yields no keys.
      this.config = YamlConfiguration.loadConfiguration(this.baselineFile);
      Iterator<String> keys = this.config.getKeys(false).iterator();

      while(keys.hasNext()) {
         String key = keys.next();

         try {
            UUID uuid = UUID.fromString(key);
            // Missing fields fall back to the defaults in Baseline.load; a missing sample count
            // reads as 0, which makes the entry unreliable.
            BehavioralBaseline.Baseline baseline = BehavioralBaseline.Baseline.load(this.config, key);
            // Entries below MIN_SAMPLES stay in the config, and so in the file on later saves, but
            // are not used for scoring.
            if (baseline.isReliable()) {
               this.baselines.put(uuid, baseline);
            }
         } catch (IllegalArgumentException e) {
            // keys that are not UUIDs are skipped
         }
      }

   }

   private void saveBaseline(UUID uuid, BehavioralBaseline.Baseline baseline) {
      String key = uuid.toString();
      // Written into the shared config under the player's UUID section, overwriting that player's
      // previous values.
      this.config.set(key + ".avgCps", baseline.getAvgCps());
      this.config.set(key + ".cpsVariance", baseline.getCpsVariance());
      this.config.set(key + ".avgRotation", baseline.getAvgRotation());
      this.config.set(key + ".rotationVariance", baseline.getRotationVariance());
      this.config.set(key + ".moveVariance", baseline.getMoveVariance());
      this.config.set(key + ".avgAccuracy", baseline.getAvgAccuracy());
      this.config.set(key + ".accuracyVariance", baseline.getAccuracyVariance());
      this.config.set(key + ".samples", baseline.getSamples());
      this.config.set(key + ".lastUpdate", System.currentTimeMillis());

      try {
         // Saves the whole configuration, including every other player's section, on each merge.
         this.config.save(this.baselineFile);
      } catch (IOException e) {
         this.plugin.getLogger().warning("Failed to save behavioral baseline");
      }

   }

   private void startSaveTask() {
      // Runs every 1200 ticks (60 s at the nominal 20 ticks per second). Each active sampler it
      // merges is replaced by an empty one, so no sample is merged twice.
      this.plugin.getServer().getScheduler().runTaskTimerAsynchronously(this.plugin, () -> {
         Iterator<Entry<UUID, BehavioralBaseline.SampleCollector>> iterator = this.samplers.entrySet().iterator();

         while(iterator.hasNext()) {
            Entry<UUID, BehavioralBaseline.SampleCollector> entry = iterator.next();
            BehavioralBaseline.SampleCollector sampler = entry.getValue();
            // replace succeeds only if the map still holds this same collector; if the player quit
            // or rejoined meanwhile, the swap fails and the collector is left to whoever removed
            // it, so it is never merged twice.
            if (sampler.hasEnoughSamples() && this.samplers.replace(entry.getKey(), sampler, new BehavioralBaseline.SampleCollector())) {
               this.mergeSamples(entry.getKey(), sampler);
            }
         }

      }, 1200L, 1200L);
   }

   public BehavioralBaseline.Baseline getBaseline(UUID uuid) {
      return this.baselines.get(uuid);
   }

   public BehavioralBaseline.SampleCollector getSampler(UUID uuid) {
      return this.samplers.get(uuid);
   }

   /**
    * Does the same as a quit, for callers that have only the UUID.
    */
   public void removeSampler(UUID uuid) {
      BehavioralBaseline.SampleCollector sampler = this.samplers.remove(uuid);
      if (sampler != null && sampler.hasEnoughSamples()) {
         this.mergeSamples(uuid, sampler);
      }

   }

   /**
    * Rolling windows of a player's recent values; each add drops the oldest entry once a window is
    * full, so memory per player stays bounded. Adds and merges lock the collector itself.
    */
   public static class SampleCollector {
      private final List<Integer> cpsSamples = new ArrayList<>();
      private final List<Double> yawSamples = new ArrayList<>();
      private final List<Double> pitchSamples = new ArrayList<>();
      private final List<Double> moveSamples = new ArrayList<>();
      private final List<Double> accuracySamples = new ArrayList<>();

      public synchronized void addCps(int cps) {
         this.cpsSamples.add(cps);
         // Keeps the latest 100 click rates; removing index 0 drops the oldest.
         if (this.cpsSamples.size() > 100) {
            this.cpsSamples.remove(0);
         }

      }

      public synchronized void addRotation(float yaw, float pitch) {
         this.yawSamples.add((double)yaw);
         this.pitchSamples.add((double)pitch);
         // Yaw and pitch are added and dropped together, so both lists keep the same length and
         // stay paired.
         if (this.yawSamples.size() > 100) {
            this.yawSamples.remove(0);
            this.pitchSamples.remove(0);
         }

      }

      public synchronized void addMovement(double speed) {
         this.moveSamples.add(speed);
         if (this.moveSamples.size() > 100) {
            this.moveSamples.remove(0);
         }

      }

      public synchronized void addAccuracy(double accuracy) {
         this.accuracySamples.add(accuracy);
         // Accuracy keeps a shorter window of 50.
         if (this.accuracySamples.size() > 50) {
            this.accuracySamples.remove(0);
         }

      }

      /**
       * Only click and rotation counts decide; movement and accuracy samples alone never make a
       * collector mergeable.
       */
      public boolean hasEnoughSamples() {
         return this.cpsSamples.size() >= MIN_SAMPLES || this.yawSamples.size() >= MIN_SAMPLES;
      }

      public double getAvgCps() {
         // An empty window reports 6 cps, the same default that Baseline.load uses.
         return this.cpsSamples.stream().mapToInt(Integer::intValue).average().orElse(6.0D);
      }

      public double getCpsVariance() {
         return this.variance(this.cpsSamples.stream().mapToDouble(Integer::doubleValue).toArray());
      }

      public double getAvgRotation() {
         double avgYaw = this.yawSamples.stream().mapToDouble(Double::doubleValue).average().orElse(0.0D);
         double avgPitch = this.pitchSamples.stream().mapToDouble(Double::doubleValue).average().orElse(0.0D);
         // Averages the mean yaw and the mean pitch into one number; with no samples it is 0.
         return (avgYaw + avgPitch) / 2.0D;
      }

      public double getRotationVariance() {
         double yawVar = this.variance(this.yawSamples.stream().mapToDouble(Double::doubleValue).toArray());
         double pitchVar = this.variance(this.pitchSamples.stream().mapToDouble(Double::doubleValue).toArray());
         return (yawVar + pitchVar) / 2.0D;
      }

      public double getMoveVariance() {
         return this.variance(this.moveSamples.stream().mapToDouble(Double::doubleValue).toArray());
      }

      public double getAvgAccuracy() {
         // An empty window reports 0.7.
         return this.accuracySamples.stream().mapToDouble(Double::doubleValue).average().orElse(0.7D);
      }

      public double getAccuracyVariance() {
         return this.variance(this.accuracySamples.stream().mapToDouble(Double::doubleValue).toArray());
      }

      public int getSampleCount() {
         // Pitch is not counted separately, as it pairs with yaw; with full windows this is 100 +
         // 100 + 100 + 50 = 350.
         return this.cpsSamples.size() + this.yawSamples.size() + this.moveSamples.size() + this.accuracySamples.size();
      }

      /**
       * Population variance, dividing by the count: for 4, 6 and 8 the mean is 6 and the variance
       * is (4 + 0 + 4) / 3, about 2.67. Fewer than two values gives 1.0 rather than 0.
       */
      private double variance(double[] values) {
         if (values.length < 2) {
            return 1.0D;
         } else {
            double mean = Arrays.stream(values).average().orElse(0.0D);
            return Arrays.stream(values).map((v) -> {
               return Math.pow(v - mean, 2.0D);
            }).average().orElse(1.0D);
         }
      }
   }

   /**
    * An immutable snapshot of one player's profile; a merge builds a new one instead of changing
    * it.
    */
   public static class Baseline {
      private final double avgCps;
      private final double cpsVariance;
      private final double avgRotation;
      private final double rotationVariance;
      private final double moveVariance;
      private final double avgAccuracy;
      private final double accuracyVariance;
      private final int samples;

      public Baseline(double avgCps, double cpsVariance, double avgRotation, double rotationVariance, double moveVariance, double avgAccuracy, double accuracyVariance, int samples) {
         this.avgCps = avgCps;
         this.cpsVariance = cpsVariance;
         this.avgRotation = avgRotation;
         this.rotationVariance = rotationVariance;
         this.moveVariance = moveVariance;
         this.avgAccuracy = avgAccuracy;
         this.accuracyVariance = accuracyVariance;
         this.samples = samples;
      }

      /**
       * samples is the combined count from getSampleCount, summed over all merges.
       */
      public boolean isReliable() {
         return this.samples >= MIN_SAMPLES;
      }

      public static BehavioralBaseline.Baseline fromSampler(BehavioralBaseline.SampleCollector sampler) {
         return new BehavioralBaseline.Baseline(sampler.getAvgCps(), sampler.getCpsVariance(), sampler.getAvgRotation(), sampler.getRotationVariance(), sampler.getMoveVariance(), sampler.getAvgAccuracy(), sampler.getAccuracyVariance(), sampler.getSampleCount());
      }

      // Weighted average of the stored baseline and the new samples, weighted by sample counts
      public static BehavioralBaseline.Baseline merge(BehavioralBaseline.Baseline existing, BehavioralBaseline.SampleCollector sampler) {
         int newSamples = sampler.getSampleCount();
         int totalSamples = existing.samples + newSamples;
         // Example: a baseline of 40 samples averaging 6 cps merged with 10 new samples averaging
         // 10 gives weights 0.8 and 0.2, a mean of 6.8 and 50 samples. Because the total keeps
         // growing, each later session weighs less.
         double oldWeight = (double)existing.samples / (double)totalSamples;
         double newWeight = (double)newSamples / (double)totalSamples;
         double avgCps = existing.avgCps * oldWeight + sampler.getAvgCps() * newWeight;
         // Variances are blended with the same weights, without a term for the gap between the two
         // means.
         double cpsVar = existing.cpsVariance * oldWeight + sampler.getCpsVariance() * newWeight;
         double avgRot = existing.avgRotation * oldWeight + sampler.getAvgRotation() * newWeight;
         double rotVar = existing.rotationVariance * oldWeight + sampler.getRotationVariance() * newWeight;
         double moveVar = existing.moveVariance * oldWeight + sampler.getMoveVariance() * newWeight;
         double avgAcc = existing.avgAccuracy * oldWeight + sampler.getAvgAccuracy() * newWeight;
         double accVar = existing.accuracyVariance * oldWeight + sampler.getAccuracyVariance() * newWeight;
         return new BehavioralBaseline.Baseline(avgCps, cpsVar, avgRot, rotVar, moveVar, avgAcc, accVar, totalSamples);
      }

      public static BehavioralBaseline.Baseline load(FileConfiguration config, String key) {
         // Defaults apply field by field when an entry lacks a value.
         return new BehavioralBaseline.Baseline(config.getDouble(key + ".avgCps", 6.0D), config.getDouble(key + ".cpsVariance", 4.0D), config.getDouble(key + ".avgRotation", 15.0D), config.getDouble(key + ".rotationVariance", 25.0D), config.getDouble(key + ".moveVariance", 0.1D), config.getDouble(key + ".avgAccuracy", 0.7D), config.getDouble(key + ".accuracyVariance", 0.05D), config.getInt(key + ".samples", 0));
      }

      public double getAvgCps() {
         return this.avgCps;
      }

      public double getCpsVariance() {
         return this.cpsVariance;
      }

      public double getAvgRotation() {
         return this.avgRotation;
      }

      public double getRotationVariance() {
         return this.rotationVariance;
      }

      public double getMoveVariance() {
         return this.moveVariance;
      }

      public double getAvgAccuracy() {
         return this.avgAccuracy;
      }

      public double getAccuracyVariance() {
         return this.accuracyVariance;
      }

      public int getSamples() {
         return this.samples;
      }
   }
}
