// Stand-in for the Bukkit server API: the base class of a plug-in's main class (the one
// plugin.yml names under "main").
package org.bukkit.plugin.java;

import java.io.File;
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

    /**
     * The plug-in's own folder, plugins/NAME as on a server, here under the system's temporary
     * directory so that a run leaves nothing in the working directory. Nothing makes it.
     */
    public final File getDataFolder() {
        return new File(new File(System.getProperty("java.io.tmpdir"), "plugins"), name);
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
