/*
 * Estimates server ticks per second by running itself every tick and timing the gap between runs.
 * Each gap becomes a TPS reading capped at 20, and the average of the newest 20 readings is
 * published in a volatile field. getLagMultiplier and isLagging turn that average into allowances
 * for other code. Sampling begins only once start schedules the task.
 */
package unnamed;

import java.util.LinkedList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class TpsMonitor implements Runnable {

    private static final int MAX_SAMPLES = 20;
    private static final long TICK_INTERVAL = 50L;

    private final JavaPlugin plugin;
    private final LinkedList<Double> tpsSamples = new LinkedList<>();
    private volatile double currentTps = 20.0;
    /**
     * Set at construction, so the first reading covers the whole wait until the first scheduled
     * run and can be low.
     */
    private long lastTickTime = System.currentTimeMillis();

    public TpsMonitor(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        Bukkit.getScheduler().runTaskTimer(plugin, this, 1L, 1L);
    }

    @Override
    public void run() {
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastTickTime;
        lastTickTime = currentTime;

        // A 50 ms gap gives 20.0 and a 100 ms gap gives 10.0. Shorter gaps are capped at 20, and a
        // zero gap counts as 20.
        double tps = timeDiff > 0 ? Math.min(20.0, 1000.0 / timeDiff) : 20.0;

        synchronized (tpsSamples) {
            tpsSamples.addFirst(tps);
            if (tpsSamples.size() > MAX_SAMPLES) {
                tpsSamples.removeLast();
            }

            double sum = 0;
            for (double sample : tpsSamples) {
                sum += sample;
            }
            this.currentTps = sum / tpsSamples.size();
        }
    }

    public double getTps() {
        return currentTps;
    }

    public double getTpsRaw() {
        return currentTps;
    }

    /**
     * Steps up as the average drops: 18.0 TPS gives 1.15, 11.0 gives 2.0, and anything below 10
     * gives 2.5.
     */
    public double getLagMultiplier() {
        double tps = currentTps;
        if (tps >= 19.0) return 1.0;
        if (tps >= 17.0) return 1.15;
        if (tps >= 15.0) return 1.35;
        if (tps >= 12.0) return 1.65;
        if (tps >= 10.0) return 2.0;
        return 2.5;
    }

    public boolean isLagging() {
        return currentTps < 17.0;
    }
}
