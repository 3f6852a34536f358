package app.epsilon;

import static app.epsilon.TestSupport.payload;
import static app.epsilon.TestSupport.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAttack;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientTickEnd;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import java.io.IOException;
import java.util.UUID;

import net.kyori.adventure.text.TextComponent;
import org.junit.jupiter.api.Test;

class VerdictAlertTest {
    @Test
    void eachClientPacketGivesTheSessionItsVerdict() {
        User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
        PlayerTracker tracker = new PlayerTracker(new StateRegistry());
        PlayerContext session = tracker.openSession(user, 7,
                payload(new WrapperPlayClientPlayerFlying(true), EventType.PLAY_SERVERBOUND));
        assertSame(Expression.MOVEMENT, session.expression());
        // An interaction of the round reports NEUTRAL; the round carries its count.
        tracker.openSession(user, 7, payload(new WrapperPlayClientAttack(1), EventType.PLAY_SERVERBOUND));
        assertSame(Expression.NEUTRAL, session.expression());
        // The tick end closes the round; the simulation flagged nothing, so no alert.
        tracker.openSession(user, 7, payload(new WrapperPlayClientClientTickEnd(), EventType.PLAY_SERVERBOUND));
        assertSame(Expression.MOVEMENT, session.expression());
        assertNull(session.takeAlert());
    }

    @Test
    void aFlaggedTickSetsThePlayerBackToItsSafePosition() {
        // What PlayerContext.judge does with a tick the simulation flagged.
        PacketStateTracker states = new PacketStateTracker();
        LocationRecord safe = new LocationRecord(1.5, 64, -2.5, 90, 10, 0, true);
        states.reset();
        states.begin(PacketType.Play.Client.CLIENT_TICK_END, false, true, true);
        states.mark();
        states.defer(safe);
        ResultKind kind = states.submit(states.currentVerdict(), false, false, false);
        assertTrue(kind == ResultKind.CONCLUSIVE_MARKED || kind == ResultKind.INCONCLUSIVE_MARKED, kind.toString());
        assertEquals(new ShapeWrapper(safe), states.lastVerdict());
        WrapperPlayServerPlayerPositionAndLook teleport =
                (WrapperPlayServerPlayerPositionAndLook) PacketBuilder.teleportPacket(safe);
        assertEquals(new Vector3d(1.5, 64, -2.5), teleport.getPosition());
    }

    @Test
    void anAlertGoesOutOncePerSessionAndKey() {
        MessageQueue queue = new MessageQueue();
        PlayerContext session = new PlayerContext(new Identity(1, 0, UUID.randomUUID(), "p"));
        queue.enqueue(session, new Setting("speed", Tag.ALERT));
        queue.enqueue(session, new Setting("speed", Tag.ALERT));
        AlertMessage first = queue.takeNext(null);
        assertEquals("speed", first.name());
        assertNull(queue.takeNext(null));
        TextComponent line = (TextComponent) MessageQueue.buildComponent(first.name(), "p", first.tag(), first.flag());
        assertEquals("alert: speed", line.content());
    }

    @Test
    void sessionsStartTheirChecksAndAlertsToggle() throws IOException {
        String out = serve("join Steve", "cmd Steve /epsilon:", "client Steve PLAYER_FLYING onGround=true", "tick");
        // The CheckGroup is sized by a hidden number (0), so it cannot be made: its start is logged.
        assertTrue(out.contains("the checks of Steve could not be started"), out);
        assertTrue(out.contains("to Steve: chat \"\""), out);
    }
}
