// Stand-in for the Bukkit server API: a command registered in the server's command map.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = List.copyOf(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usageMessage;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
