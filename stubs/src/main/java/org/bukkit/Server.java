// Stand-in for the Bukkit server API: the running server.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    CommandMap getCommandMap();

    Collection<? extends Player> getOnlinePlayers();
}
