// Stand-in for the Bukkit server API: the server's table of commands by label.
package org.bukkit.command;

public interface CommandMap {
    /** Registers the command under its name, its aliases and "prefix:name". */
    boolean register(String fallbackPrefix, Command command);

    /** The command for a label, or null. */
    Command getCommand(String label);
}
