// Stand-in for Bukkit's scheduler: sync tasks run when the host calls tick(); async tasks on daemon threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task implements BukkitTask {
        final JavaPlugin plugin;
        final Runnable body;
        final long period;          // 0 = run once
        long nextRun;               // guarded by the scheduler's lock
        volatile boolean cancelled;

        Task(JavaPlugin plugin, Runnable body, long nextRun, long period) {
            this.plugin = plugin;
            this.body = body;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }
    }

    private final Object lock = new Object();
    private final List<Task> tasks = new ArrayList<>();    // in scheduling order
    private final List<Task> asyncTasks = new ArrayList<>();
    private long currentTick;
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in async worker");
        t.setDaemon(true);
        return t;
    });

    /** Runs on the next tick. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    /** First run at tick current + max(1, delay), then every max(1, period) ticks until cancelled. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, Math.max(1, delay), Math.max(1, period));
    }

    /** Starts at once on a worker thread. */
    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, 0);
        if (refused(t)) return t;
        synchronized (lock) {
            asyncTasks.add(t);
        }
        async.execute(() -> {
            try {
                if (!t.cancelled) run(t);
            } finally {
                synchronized (lock) {
                    asyncTasks.remove(t);
                }
            }
        });
        return t;
    }

    private BukkitTask schedule(JavaPlugin plugin, Runnable body, long delay, long period) {
        synchronized (lock) {
            Task t = new Task(plugin, body, currentTick + delay, period);
            if (!refused(t)) tasks.add(t);
            return t;
        }
    }

    /** A plugin that was loaded and then disabled may not schedule any more (its task is returned cancelled). */
    private static boolean refused(Task t) {
        if (t.plugin != null && t.plugin.getServer() != null && !t.plugin.isEnabled()) {
            t.cancelled = true;
        }
        return t.cancelled;
    }

    /** Host: advances one tick and runs every task due, in scheduling order, on the calling thread. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (lock) {
            currentTick++;
            for (Task t : tasks) if (t.nextRun <= currentTick) due.add(t);
        }
        for (Task t : due) {
            if (!t.cancelled) run(t);
            synchronized (lock) {
                if (t.period > 0 && !t.cancelled) t.nextRun = currentTick + t.period;
                else tasks.remove(t);
            }
        }
    }

    /** Host: true when no async task is running or queued and no run-once task is waiting (timers don't count). */
    public boolean isIdle() {
        synchronized (lock) {
            return asyncTasks.isEmpty() && tasks.stream().allMatch(t -> t.period > 0 || t.cancelled);
        }
    }

    /** Host: cancels every pending, repeating or not yet started task of the plugin. */
    public void cancelTasks(JavaPlugin plugin) {
        synchronized (lock) {
            for (Task t : tasks) if (t.plugin == plugin) t.cancel();
            tasks.removeIf(Task::isCancelled);
            for (Task t : asyncTasks) if (t.plugin == plugin) t.cancel();
        }
    }

    private static void run(Task t) {
        try {
            t.body.run();
        } catch (Throwable e) {
            System.err.println("Task of plugin " + (t.plugin == null ? null : t.plugin.getName()) + " threw:");
            e.printStackTrace();
        }
    }
}
