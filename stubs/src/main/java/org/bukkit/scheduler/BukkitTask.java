// Stand-in for the Bukkit server API: a task the scheduler runs.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
