package app.epsilon;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in class that plugin.yml names: onEnable creates the plug-in's parts and joins them to
 * the server (its command, its Bukkit listener, its PacketEvents listeners), onDisable closes them.
 */
public final class Host extends JavaPlugin {
    // Whose per-player setting is on; PlayerCommand toggles it.
    private final ToggleStore toggles = new ToggleStore();
    private final FishingBobberTracker bobbers = new FishingBobberTracker();
    // Each player's session, fed with every packet of the player's connection.
    private final PlayerTracker sessions = new PlayerTracker(new StateRegistry());
    // Each player's pings and the pongs that answer them.
    private final Map<User, TransactionTracker> transactions = new ConcurrentHashMap<>();
    // The alerts of flagged rounds, sent each tick to the players who have alerts on.
    private final MessageQueue alerts = new MessageQueue();
    // The PacketEvents listeners registered in onEnable, unregistered in onDisable.
    private final List<PacketListener> packetListeners = new ArrayList<>();

    @Override
    public void onEnable() {
        // What the plug-in's own classes log goes out through the plug-in's logger.
        Logger.getLogger("app.epsilon").setParent(getLogger());
        register(new PlayerCommand(toggles));
        getServer().getPluginManager().registerEvents(new Players(), this);
        packetListeners.add(PacketEvents.getAPI().getEventManager().registerListener(new Bobbers()));
        packetListeners.add(PacketEvents.getAPI().getEventManager().registerListener(new Sessions()));
        // The entity events of each session go to the entities its branches copy.
        sessions.addListener(new SessionEntities());
        getServer().getScheduler().runTaskTimer(this, this::tickTransactions, 1, 1);
        // Each session's CheckGroup starts when it opens and stops when it closes.
        sessions.addListener(new SessionChecks(alerts));
        getServer().getScheduler().runTaskTimer(this, this::sendAlerts, 1, 1);
        // Each session is recorded into an event log in the data folder; the tracker closes it on disable.
        SessionRecorder recorder = SessionRecorder.open(getDataFolder().toPath());
        if (recorder != null) {
            sessions.addListener(recorder);
        }
    }

    /** Each tick: the queued alerts, each once per session and key, go to the players with alerts on. */
    private void sendAlerts() {
        AlertMessage next;
        while ((next = alerts.takeNext(null)) != null) {
            Component line = MessageQueue.buildComponent(next.name(), next.context().identity().name(), next.tag(), next.flag());
            for (Player player : toggles.enabledPlayers()) {
                player.sendMessage(line);
            }
        }
    }

    /** Each tick: a ping left unanswered too long times out, and what waited for the last pong runs. */
    private void tickTransactions() {
        long now = System.currentTimeMillis();
        for (TransactionTracker tracker : transactions.values()) {
            tracker.checkTimeout(now);
            tracker.runDeferred();
        }
    }

    @Override
    public void onDisable() {
        for (PacketListener listener : packetListeners) {
            PacketEvents.getAPI().getEventManager().unregisterListener(listener);
        }
        packetListeners.clear();
        sessions.close();
    }

    /**
     * Registers a command in the server's command map under its name and aliases, and under
     * "plugin-name:name".
     */
    private void register(CommandDefinition command) {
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
                sessions.closeSession(user);
                transactions.remove(user);
                toggles.remove(event.getPlayer());
            }
        }
    }

    /** The packets sent to each player, for the fishing bobbers. */
    private final class Bobbers implements PacketListener {
        @Override
        public void onPacketSend(PacketSendEvent event) {
            User user = event.getUser();
            PlayerState state = new ByteInput(user, event.getServerVersion()).playerState();
            for (PacketWrapper<?> packet : bobbers.onPacketSend(user, state, event)) {
                user.sendPacket(packet);
            }
        }
    }

    /** The packets between the server and each player, for the player's session. */
    private final class Sessions implements PacketListener {
        @Override
        public void onPacketReceive(PacketReceiveEvent event) {
            PacketPayload payload = record(event, true);
            if (payload != null && event.getPacketType() == PacketType.Play.Client.PONG) {
                TransactionTracker tracker = transactions.get(event.getUser());
                if (tracker != null) {
                    ByteInput input = new ByteInput(event.getUser(), event.getServerVersion());
                    tracker.onReply(TransactionTracker.readPongId(input, payload), payload.timestamp());
                }
            }
        }

        @Override
        public void onPacketSend(PacketSendEvent event) {
            PacketPayload payload = record(event, false);
            if (payload != null && event.getPacketType() == PacketType.Play.Server.PING) {
                ByteInput input = new ByteInput(event.getUser(), event.getServerVersion());
                int id = PacketUtil.readPacket(new WrapperPlayServerPing(0), input, payload).getId();
                transactions.computeIfAbsent(event.getUser(), user -> new TransactionTracker())
                        .recordSent(id, payload.timestamp(), false);
            }
        }
    }

    /**
     * Hands a packet of the configuration or play phase to the player's session as a payload (the
     * packet id, then the body), then hands the events its packet handlers made to the tracker's
     * listeners. While the session is not open yet, the tracker keeps the payload until it opens.
     * Returns the payload, or null for a packet of another phase.
     */
    private PacketPayload record(ProtocolPacketEvent event, boolean serverbound) {
        User user = event.getUser();
        ConnectionState phase = serverbound ? user.getDecoderState() : user.getEncoderState();
        EventType type;
        if (phase == ConnectionState.PLAY) {
            type = serverbound ? EventType.PLAY_SERVERBOUND : EventType.PLAY_CLIENTBOUND;
        } else if (phase == ConnectionState.CONFIGURATION) {
            type = serverbound ? EventType.CONFIGURATION_SERVERBOUND : EventType.CONFIGURATION_CLIENTBOUND;
        } else {
            return null;
        }
        ByteBuf body = (ByteBuf) event.getByteBuf();
        byte[] id = varInt(event.getPacketId());
        byte[] data = new byte[id.length + body.readableBytes()];
        System.arraycopy(id, 0, data, 0, id.length);
        body.getBytes(body.readerIndex(), data, id.length, body.readableBytes());
        // The version is that of the side that wrote the packet.
        int version = serverbound ? user.getClientVersion().getProtocolVersion()
                : event.getServerVersion().getProtocolVersion();
        PacketPayload payload = PacketPayload.of(System.currentTimeMillis(), type, version, data);
        PlayerContext session = sessions.openSession(user, user.getEntityId(), payload);
        if (session != null) {
            for (EventBatches.Batch batch : session.stats().sink.drain()) {
                sessions.dispatchBatch(session, batch.elements());
            }
            // The session records the client actions into its ticks as they come; here they are only logged.
            for (Object action : session.takeActions()) {
                getLogger().fine(() -> user.getName() + ": " + action);
            }
            // The tick-rate clock's verdict on the client's pace.
            String verdict = session.takeVerdict();
            if (verdict != null) {
                getLogger().warning(user.getName() + ": " + verdict);
            }
            // A flagged round of the player's client packets becomes an alert.
            String alert = session.takeAlert();
            if (alert != null) {
                alerts.enqueue(session, new Setting(alert, Tag.ALERT));
            }
            // ... and its safe position, a teleport that sets the player back.
            LocationRecord setback = session.takeSetback();
            if (setback != null) {
                user.sendPacket(PacketBuilder.teleportPacket(setback));
            }
            // A riding player's vehicle goes back: its move and its velocity.
            AimCandidate vehicle = session.takeVehicleSetback();
            if (vehicle != null) {
                for (Object packet : PacketBuilder.vehiclePackets(vehicle)) {
                    user.sendPacket((PacketWrapper<?>) packet);
                }
            }
            // A resolved round's attack targets: their feedback goes to the attacker on the server thread.
            List<Integer> attacked = session.takeAttacked();
            if (!attacked.isEmpty()) {
                Player attacker = event.getPlayer();
                getServer().getScheduler().runTask(this, () -> AttackEffects.playAttackEffectsForIds(attacker, attacked));
            }
        }
        return payload;
    }

    private static byte[] varInt(int value) {
        byte[] bytes = new byte[5];
        int length = 0;
        while ((value & ~0x7F) != 0) {
            bytes[length++] = (byte) (value & 0x7F | 0x80);
            value >>>= 7;
        }
        bytes[length++] = (byte) value;
        return Arrays.copyOf(bytes, length);
    }
}
