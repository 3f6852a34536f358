// Stand-in for the Bukkit server API: runs tasks on the server thread, tick by tick.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task after delay ticks, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
