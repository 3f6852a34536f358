// Stand-in for the Bukkit server API: the running server.
package org.bukkit;

import org.bukkit.command.CommandMap;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    CommandMap getCommandMap();
}
