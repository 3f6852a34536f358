// Stand-in for the Bukkit server API: the particles that the plug-in spawns.
package org.bukkit;

public enum Particle {
    CRIT,
    ENCHANTED_HIT
}
