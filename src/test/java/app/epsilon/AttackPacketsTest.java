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
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAttack;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AttackPacketsTest {
    @Test
    void attackAndInteractGoIntoTheTickAndAnAttackEndsTheDig() {
        User user = new User(null, UUID.randomUUID(), "Steve", ClientVersion.LATEST);
        PlayerTracker tracker = new PlayerTracker(new StateRegistry());
        PlayerContext session = tracker.openSession(user, 2, payload(new WrapperPlayClientPlayerDigging(
                DiggingAction.START_DIGGING, new Vector3i(3, 64, -2), BlockFace.DOWN, 0), EventType.PLAY_SERVERBOUND));
        tracker.openSession(user, 2, payload(new WrapperPlayClientAttack(5), EventType.PLAY_SERVERBOUND));
        tracker.openSession(user, 2, payload(new WrapperPlayClientInteractEntity(5, InteractionHand.OFF_HAND,
                new Vector3d(0.5, 1, 0.25), true), EventType.PLAY_SERVERBOUND));

        BlockEntry tick = session.movement().timeline.open();
        List<?> actions = tick.getEntries().stream().filter(RecordedAction.class::isInstance).toList();
        assertEquals(List.of(new RecordedAction(new Frame(AttackKind.START, 3, 64, -2, 0, 0), false),
                new RecordedAction(new Jump(5), false),
                new RecordedAction(new PlaceBlockAction(5, InteractionHand.OFF_HAND, new Vec3(0.5, 1, 0.25), true), false)),
                actions);

        // A branch replays the tick: the dig starts, and the attack that follows ends it.
        NodeState physics = new NodeState();
        physics.attributes = new AttributeMap(new PlayerState(ClientVersion.LATEST, false, false, true));
        PredictionPlayer branch = new PredictionPlayer(physics, new PlayerData(), null, null, null,
                new LaPermission(new Actor[41], 0));
        int dig = tick.getEntries().indexOf(actions.get(0));
        branch.replay(tick, dig + 1);
        assertTrue(branch.entityData.active);
        branch.replay(tick, tick.getEntries().indexOf(actions.get(1)) + 1);
        assertFalse(branch.entityData.active);
    }
}
