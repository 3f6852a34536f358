package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Client;
import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Server;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.Set;

/**
 * What the client tells the server of itself and what it asks outside the game's moves: its
 * settings, its brand (in the configuration phase), the debug features it subscribes to, the last
 * chat text or command it sent, whether the last chat message the server passed on to it was
 * signed. An edit of a command, structure, jigsaw or test block goes to the checks as a BlockEdit.
 */
final class ClientInfo {
    private ClientSettingsWrapper settings;
    private String brand;
    private Set<?> debugSubscriptions = Set.of();
    private String lastText;
    private boolean lastChatSigned;

    /** Reads the packet when it is one of these; other packets pass. */
    void handle(PlayerContext context, PacketTypeCommon type, PacketPayload payload) {
        ByteInput input = context.connection();
        if (type == Client.CLIENT_SETTINGS) {
            settings = PacketUtil.readPacket(new ClientSettingsWrapper(), input, payload);
        } else if (type == PacketType.Configuration.Client.PLUGIN_MESSAGE) {
            // Only the brand channel carries a payload that the wrapper reads.
            String payloadText = PacketUtil.readPacket(new ConfigPluginMessage(), input, payload).payload;
            if (payloadText != null) {
                brand = payloadText;
            }
        } else if (type == Client.DEBUG_SUBSCRIPTION_REQUEST) {
            debugSubscriptions = Set.copyOf(
                    PacketUtil.readPacket(new DebugSubscriptionRequest(), input, payload).subscriptions);
        } else if (type == Client.CHAT_MESSAGE || type == Client.CHAT_COMMAND || type == Client.CHAT_COMMAND_UNSIGNED) {
            // Each of them starts with its text.
            lastText = PacketUtil.readPacket(new StringPayloadWrapper(type), input, payload).payload;
        } else if (type == Server.CHAT_MESSAGE) {
            lastChatSigned = PacketUtil.readPacket(new ChatMessageWrapper(), input, payload).signed;
        } else if (CommandBlockPacket.isCommandBlockPacket(type)) {
            CommandBlockPacket edit = PacketUtil.readPacket(new CommandBlockPacket(type), input, payload);
            context.handle(new BlockEdit(edit.getBlockData(), edit.isEnabled()));
        }
    }

    /** The client's last settings; null before it sent any. */
    ClientSettingsWrapper settings() {
        return settings;
    }

    /** The brand the client named in the configuration phase; null before. */
    String brand() {
        return brand;
    }

    Set<?> debugSubscriptions() {
        return debugSubscriptions;
    }

    /** The text of the last chat message or command the client sent; null before. */
    String lastText() {
        return lastText;
    }

    boolean lastChatSigned() {
        return lastChatSigned;
    }

    /** A block (or a command block minecart) the client edits, and the test block's enabled flag. */
    record BlockEdit(EditTarget block, boolean enabled) implements Event {
    }
}
