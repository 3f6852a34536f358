// Stand-in for the Bukkit server API: the static access point to the running server.
package org.bukkit;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Set by the server that starts, as the real one does at start-up. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }
}
