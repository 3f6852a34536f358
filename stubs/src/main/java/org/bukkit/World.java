// Stand-in for the Bukkit server API: a world of the server.
package org.bukkit;

public interface World {
    String getName();
}
