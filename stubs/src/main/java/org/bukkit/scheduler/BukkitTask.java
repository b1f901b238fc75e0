// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitTask (stubs/): a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Cancel only sets a flag that the scheduler's tick reads, while Bukkit's task cancels through the
 * scheduler.
 */
public class BukkitTask {
    private final int taskId;
    private final Plugin owner;
    private final boolean sync;
    final Runnable body;
    final long period;
    long nextRun;
    private volatile boolean cancelled;

    BukkitTask(int taskId, Plugin owner, boolean sync, Runnable body, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.sync = sync;
        this.body = body;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isSync() {
        return sync;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
