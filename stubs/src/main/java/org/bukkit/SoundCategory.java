// Stand-in for the Bukkit server API: the sound categories that the plug-in uses.
package org.bukkit;

public enum SoundCategory {
    PLAYERS
}
