// Stand-in for the Bukkit server API: the base class of a plug-in's main class (the one
// plugin.yml names under "main").
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private Logger logger;

    /** Called once by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, String name, Logger logger) {
        this.server = server;
        this.name = name;
        this.logger = logger;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
