// Stand-in for the Bukkit server API: whoever types a command (a player or the console). As on
// Paper, it is an Adventure Audience, so it takes Components as well as plain text.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);
}
