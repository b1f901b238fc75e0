// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitScheduler (stubs/): tasks counted in server ticks
// (20 a second); sync tasks run on the server thread, async ones on a small pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;

/**
 * Stands in for Bukkit's scheduler interface as a class driven by its own tick(). Async work runs
 * on four daemon threads rather than a growing pool.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1);
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, true, task, 0L, -1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, true, task, delay, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period of zero or below becomes 1, so a negative period repeats every tick. Bukkit
        // turns only 0 into 1 and runs a negative period once.
        return schedule(plugin, true, task, delay, period <= 0L ? 1L : period);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, false, task, 0L, -1L);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, false, task, delay, period <= 0L ? 1L : period);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Consumer<BukkitTask> task, long delay, long period) {
        BukkitTask[] holder = new BukkitTask[1];
        synchronized (this) {
            holder[0] = schedule(plugin, false, () -> task.accept(holder[0]), delay, period <= 0L ? 1L : period);
        }
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) {
            if (t.getOwner() == plugin) t.cancel();
        }
    }

    private synchronized BukkitTask schedule(Plugin plugin, boolean sync, Runnable body, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask t = new BukkitTask(ids.getAndIncrement(), plugin, sync, body, currentTick + Math.max(1L, delay), period);
        tasks.add(t);
        return t;
    }

    // One server tick (server thread): runs the sync tasks that are due and hands due async ones to the pool.
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) {
                if (t.nextRun <= currentTick) due.add(t);
            }
            for (BukkitTask t : due) {
                if (t.period > 0) t.nextRun = currentTick + t.period;
                else tasks.remove(t);
            }
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.isSync()) {
                run(t);
            } else {
                pool.execute(() -> {
                    if (!t.isCancelled()) run(t);
                });
            }
        }
    }

    private static void run(BukkitTask t) {
        try {
            t.body.run();
        } catch (Throwable ex) {
            StandInServer.printException("Task #" + t.getTaskId() + " for " + t.getOwner().getName() + " generated an exception", ex);
        }
    }

    public void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
