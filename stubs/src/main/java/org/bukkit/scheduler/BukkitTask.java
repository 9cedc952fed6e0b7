// Stand-in for Bukkit's BukkitTask: a handle to cancel a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();
}
