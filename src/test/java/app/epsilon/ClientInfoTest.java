package app.epsilon;

import static app.epsilon.TestSupport.logging;
import static app.epsilon.TestSupport.payload;
import static app.epsilon.TestSupport.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientChatCommandUnsigned;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientDebugSubscriptionRequest;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSettings;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateCommandBlock;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateCommandBlockMinecart;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChatMessage;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class ClientInfoTest {
    private final User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
    private final PlayerTracker tracker = new PlayerTracker(new StateRegistry());

    private PlayerContext send(PacketWrapper<?> wrapper, EventType source) {
        return tracker.openSession(user, 7, payload(wrapper, source));
    }

    @Test
    void theTypedLinesReachTheSessionWithoutAnError() throws Exception {
        List<LogRecord> failures = new ArrayList<>();
        // A packet listener's exception is logged there.
        String out = logging("PacketEvents", failures, () -> serve("join Alex",
                "client Alex CLIENT_SETTINGS locale=en_us viewDistance=12",
                "client Alex DEBUG_SUBSCRIPTION_REQUEST subscriptions=1,2",
                "client Alex UPDATE_COMMAND_BLOCK position=1,2,3 command=say",
                "client Alex UPDATE_COMMAND_BLOCK_MINECART entityId=9", "client Alex CHAT_COMMAND_UNSIGNED command=spawn",
                "client Alex CHAT_COMMAND command=home", "client Alex CHAT_MESSAGE message=hello",
                "server Alex CHAT_MESSAGE signature=1,2 message=hi"));
        assertEquals(List.of(), failures, out);
        assertTrue(out.contains("to Alex: packet CHAT_MESSAGE"), out);
        assertFalse(out.contains("[SEVERE]") || out.contains("[WARNING]") || out.contains("Exception"), out);
    }

    @Test
    void theSessionKeepsWhatTheClientToldOfItself() {
        PlayerContext session = send(new WrapperPlayClientSettings("en_us", 12, 1, true, 127, 0, false, true, 2),
                EventType.PLAY_SERVERBOUND);
        assertEquals(12, session.client().settings().viewDistance);
        assertEquals(127, session.client().settings().displayedSkinParts);
        assertEquals(2, session.client().settings().particleStatus);
        send(new WrapperPlayClientDebugSubscriptionRequest(List.of(4, 4, 5)), EventType.PLAY_SERVERBOUND);
        assertEquals(Set.of(4, 5), session.client().debugSubscriptions());
        send(new WrapperPlayClientChatCommandUnsigned("spawn"), EventType.PLAY_SERVERBOUND);
        assertEquals("spawn", session.client().lastText());
        send(new WrapperPlayServerChatMessage(0, UUID.randomUUID(), 0, new byte[] {1}, "hi"), EventType.PLAY_CLIENTBOUND);
        assertTrue(session.client().lastChatSigned());
        send(new WrapperPlayServerChatMessage(1, UUID.randomUUID(), 0, new byte[0], "hi"), EventType.PLAY_CLIENTBOUND);
        assertFalse(session.client().lastChatSigned());
    }

    @Test
    void theBrandComesFromTheConfigurationPluginMessageOfItsChannel() {
        // The brand channel is a hidden string, which reads "".
        PlayerContext session = send(pluginMessage("other"), EventType.CONFIGURATION_SERVERBOUND);
        assertNull(session.client().brand());
        send(pluginMessage(""), EventType.CONFIGURATION_SERVERBOUND);
        assertEquals("vanilla", session.client().brand());
    }

    @SuppressWarnings("rawtypes")
    private static PacketWrapper<?> pluginMessage(String channel) {
        return new PacketWrapper(PacketType.Configuration.Client.PLUGIN_MESSAGE) {
            @Override
            public void write() {
                writeString(channel);
                writeString("vanilla");
            }
        };
    }

    @Test
    void blockEditsGoToTheChecks() {
        PlayerContext session = send(new WrapperPlayClientUpdateCommandBlock(new Vector3i(1, 2, 3), "say", 0, (byte) 0),
                EventType.PLAY_SERVERBOUND);
        send(new WrapperPlayClientUpdateCommandBlockMinecart(9, "say", false), EventType.PLAY_SERVERBOUND);
        assertEquals(List.of(new ClientInfo.BlockEdit(new EditedBlock(BlockKind.COMMAND, 1, 2, 3), false),
                new ClientInfo.BlockEdit(new Square(9), false)), session.takeActions());
    }

    @Test
    void aBobberKeepsEachMetadataEntryAsLastSet() {
        EntityTracker entities = new EntityTracker(1, null);
        entities.spawnEntity(100, Optional.empty(), 2);
        EntityData<?> hooked = new EntityData<>(8, EntityDataTypes.INT, 3);
        EntityData<?> biting = new EntityData<>(9, EntityDataTypes.BOOLEAN, true);
        entities.updateMetadata(100, List.of(biting));
        entities.updateMetadata(100, List.of(hooked));
        entities.updatePosition(100, new Vector3d(1, 2, 3));
        List<PacketWrapper<?>> packets = entities.buildMoveUpdates(100);
        // Entries that later packets leave out stay, in the order of their index.
        assertEquals(List.of(hooked, biting), ((WrapperPlayServerEntityMetadata) packets.get(2)).getEntityMetadata());
    }
}
