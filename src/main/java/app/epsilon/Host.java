package app.epsilon;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in class that plugin.yml names: onEnable creates the plug-in's parts and joins them to
 * the server, onDisable closes them.
 */
public final class Host extends JavaPlugin {
    // Whose per-player setting is on; PlayerCommand toggles it.
    private final ToggleStore toggles = new ToggleStore();

    @Override
    public void onEnable() {
        register(new PlayerCommand(toggles));
    }

    /**
     * Registers a command in the server's command map under its name and aliases, and under
     * "plugin-name:name".
     */
    private void register(Command2 command) {
        List<String> aliases = new ArrayList<>();
        for (Object alias : command.aliases()) {
            aliases.add((String) alias);
        }
        getServer().getCommandMap().register(getName(),
                new Command(command.name(), command.description(), command.usage(), aliases) {
                    @Override
                    public boolean execute(CommandSender sender, String label, String[] args) {
                        return command.execute(sender, args);
                    }
                });
    }
}
