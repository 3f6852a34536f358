package app.epsilon;

import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateHealth;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PacketTranslatorTest {
    @Test
    void healthIsTrackedAndAClientUseBecomesAnAction() {
        PlayerTracker tracker = new PlayerTracker(new StateRegistry());
        User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
        PlayerContext session = tracker.openSession(user, 7,
                payload(new WrapperPlayServerUpdateHealth(6.5f, 12, 1.5f), EventType.PLAY_CLIENTBOUND));

        assertEquals(6.5f, session.health().value());
        List<TrackedHandlers.Entry> tracked = session.tracker().handlers.take();
        assertEquals(List.of(new Item(new Spacing(6.5f, 12, 1.5f))),
                tracked.stream().map(TrackedHandlers.Entry::item).toList());

        tracker.openSession(user, 7, payload(
                new WrapperPlayClientUseItem(InteractionHand.OFF_HAND, 4, 90f, -10f), EventType.PLAY_SERVERBOUND));
        assertEquals(List.of(new UseItemAction(InteractionHand.OFF_HAND, 4, 90f, -10f)), session.takeActions());
    }
}
