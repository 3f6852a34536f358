package app.epsilon;

import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ClientActionTickTest {
    @Test
    void digAndPlacementGoIntoTheTickAndTheBranchReplaysThem() {
        User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
        PlayerTracker tracker = new PlayerTracker(new StateRegistry());
        PlayerContext session = tracker.openSession(user, 7, payload(new WrapperPlayClientPlayerDigging(
                DiggingAction.START_DIGGING, new Vector3i(3, 64, -2), BlockFace.DOWN, 5), EventType.PLAY_SERVERBOUND));
        tracker.openSession(user, 7, payload(new WrapperPlayClientPlayerBlockPlacement(InteractionHand.MAIN_HAND,
                new Vector3i(3, 64, -2), BlockFace.UP, new Vector3f(0.5f, 1f, 0.5f), null, false, false, 6),
                EventType.PLAY_SERVERBOUND));

        // A dropped item makes no frame: only the translator's action (an ReplayedAction) goes into the tick.
        tracker.openSession(user, 7, payload(new WrapperPlayClientPlayerDigging(
                DiggingAction.DROP_ITEM, new Vector3i(0, 0, 0), BlockFace.DOWN, 0), EventType.PLAY_SERVERBOUND));

        BlockEntry tick = session.movement().timeline.open();
        List<?> entries = tick.getEntries();
        assertEquals(3, entries.size(), entries::toString);
        assertEquals(new RecordedAction(new Frame(AttackKind.START, 3, 64, -2, 0, 5), false), entries.get(0));
        assertTrue(entries.get(1) instanceof RecordedAction placed && placed.action() instanceof BlockDigAction);
        assertEquals(new RecordedAction(new PositionDelta(0, 0, 0, 0, 0), false), entries.get(2));

        // The branch replays the tick: the dig start loads the block into its data, the placement
        // then marks it stale.
        PredictionPlayer branch = new PredictionPlayer(null, new PlayerData(), null, null, null, null);
        branch.replay(tick, 1);
        assertTrue(branch.entityData.active);
        assertEquals(List.of(3, 64, -2), List.of(branch.entityData.airTicks, branch.entityData.health,
                branch.entityData.absorption));
        branch.replay(tick, 2);
        assertFalse(branch.entityData.active);
    }
}
