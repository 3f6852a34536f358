package app.epsilon;

import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAttack;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PacketPipelineTest {
    @Test
    void theFirstPacketOpensTheSessionAndEachPacketReachesItsHandler() {
        PlayerTracker tracker = new PlayerTracker(new StateRegistry());
        User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
        PlayerContext session = tracker.openSession(user, 7,
                payload(new WrapperPlayServerDestroyEntities(3, 4), EventType.PLAY_CLIENTBOUND));
        assertSame(session, tracker.openSession(user, 7,
                payload(new WrapperPlayClientAttack(3), EventType.PLAY_SERVERBOUND)));

        assertEquals(List.of(new Jump(3)), session.takeActions());
        // The id list goes out as one batch, then one event per id.
        List<EventBatches.Batch> batches = session.stats().sink.drain();
        assertEquals(List.of(List.of(new Container(new DestroyedEntities(List.of(3, 4)))),
                List.of(new Payload(new IntId(3))), List.of(new Payload(new IntId(4)))),
                batches.stream().map(EventBatches.Batch::elements).toList());
        assertEquals(session.session().id(), batches.get(0).sessionId());

        assertSame(session, tracker.closeSession(user));
        assertNull(tracker.getSession(user));
    }
}
