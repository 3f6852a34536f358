package app.epsilon;

import java.util.List;
import org.bukkit.command.CommandSender;

/**
 * A command of the plug-in: its names and help, and what it does when run. execute returns
 * whether the command was handled.
 */
public interface CommandDefinition {
    String name();

    List aliases();

    String description();

    String usage();

    boolean execute(CommandSender sender, String[] args);
}
