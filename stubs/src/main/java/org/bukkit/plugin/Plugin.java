// Stand-in for the Bukkit server API: a plug-in loaded by the server.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
