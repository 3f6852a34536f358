package app.epsilon;

import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientTickEnd;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPosition;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class MovementPacketsTest {
    private final User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
    private final PlayerTracker tracker = new PlayerTracker(new StateRegistry());

    /** Hands the packet to Alex's session as Host does; returns the session. */
    private PlayerContext send(PacketWrapper<?> wrapper, boolean serverbound) {
        return tracker.openSession(user, 7, payload(wrapper,
                serverbound ? EventType.PLAY_SERVERBOUND : EventType.PLAY_CLIENTBOUND));
    }

    @Test
    void eachClientTickIsSimulatedWithItsMoveAfterTheWorldUpdatesBeforeIt() {
        PlayerContext session = send(new WrapperPlayServerBlockChange(new Vector3i(1, 2, 3), 9), false);
        send(new WrapperPlayClientPlayerPositionAndRotation(new Location(1.5, 64, -2, 90, 10), true), true);
        MovementHandler moves = session.movementHandler();
        assertNull(moves.lastTick());
        send(new WrapperPlayClientClientTickEnd(), true);
        TeleportBatch first = moves.lastTick();
        assertEquals(new Vec3(1.5, 64, -2), session.position().current());
        assertTrue(first.hasPosition() && first.hasRotation() && first.isOnGround() && first.isFlying());
        // The tracked block change went to the tick that ended; the tick is sealed.
        assertTrue(session.tracker().handlers.take().isEmpty());
        assertTrue(session.movement().timeline.get(0).isSealed());

        // A rotation keeps the position, a position keeps the rotation.
        send(new WrapperPlayClientPlayerRotation(45, -5, false), true);
        send(new WrapperPlayClientClientTickEnd(), true);
        assertEquals(1.5, moves.lastTick().x());
        assertEquals(45, moves.lastTick().yaw());
        assertFalse(moves.lastTick().hasPosition() || moves.lastTick().isOnGround());
        send(new WrapperPlayClientPlayerPosition(new Vector3d(2, 65, -2), true), true);
        send(new WrapperPlayClientClientTickEnd(), true);
        assertEquals(-5, moves.lastTick().pitch());
        assertEquals(new Vec3(2, 65, -2), session.position().current());
        // A tick without a movement packet keeps all, and came with none.
        send(new WrapperPlayClientClientTickEnd(), true);
        assertEquals(65, moves.lastTick().y());
        assertTrue(moves.lastTick().isOnGround());
        assertFalse(moves.lastTick().isFlying() || moves.lastTick().hasPosition() || moves.lastTick().hasRotation());
    }
}
