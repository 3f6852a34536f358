package app.epsilon;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in class that plugin.yml names: onEnable creates the plug-in's parts and joins them to
 * the server: its commands, its Bukkit listener and its PacketEvents listener.
 */
public final class Host extends JavaPlugin {
    // Whose per-player setting is on; PlayerCommand toggles it.
    private final ToggleStore toggles = new ToggleStore();
    private final FishingBobberTracker bobbers = new FishingBobberTracker();

    @Override
    public void onEnable() {
        register(new PlayerCommand(toggles));
        getServer().getPluginManager().registerEvents(new Players(), this);
        PacketEvents.getAPI().getEventManager().registerListener(new Packets());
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

    /** The server's events about players. */
    private final class Players implements Listener {
        @EventHandler
        public void onFish(PlayerFishEvent event) {
            bobbers.onPlayerFish(event);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            User user = PacketEvents.getAPI().getPlayerManager().getUser(event.getPlayer());
            if (user != null) {
                bobbers.onUserDisconnect(user);
            }
        }
    }

    /** The packets between the server and each player. */
    private final class Packets implements PacketListener {
        @Override
        public void onPacketSend(PacketSendEvent event) {
            User user = event.getUser();
            // No per-player PlayerState exists before the player's session does (PlayerTracker);
            // the tracker only keeps it.
            for (PacketWrapper<?> packet : bobbers.onPacketSend(user, null, event)) {
                user.sendPacket(packet);
            }
        }
    }
}
