package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PredictionHubTest {
    private static PredictionPlayer branch(Trigger tag) {
        NodeState state = new NodeState();
        state.posX = 1.0;
        PlayerData data = new PlayerData();
        data.chatSettings = tag;
        return new PredictionPlayer(state, data, null, null, new StepCounter(), null);
    }

    @Test
    void branchesThatBrushingToldApartDoNotMerge() {
        // BrushInteraction tags the original and its copy so the two stay apart.
        List<SpriteState> states = List.of(new SpriteState(null, List.of(), null, branch(Trigger.ORIGINAL)),
                new SpriteState(null, List.of(), null, branch(Trigger.COPY)));
        assertFalse(PathMatcher.matchesAll(states, List.of(new BranchStep(branch(Trigger.ORIGINAL), true))));
    }

    @Test
    void theBlockCheckSweepsTheMovesOfTheTick() throws Exception {
        NodeState state = new NodeState();
        state.setPosition(0, 64, 0);
        state.beginTick();
        // The collider's move records itself (onMoved); the block check sweeps the recorded moves.
        state.onMoved(new Vec3(0, 64, 0), new Vec3(2, 64, 0), new Vec3(2, 0, 0));
        state.setPosition(2, 64, 0);
        assertEquals(List.of(new PathSegment(new Vec3(0, 64, 0), new Vec3(2, 64, 0))), state.pathSegments);
        Method check = ConstantLinker.class.getDeclaredMethod("checkObstructed", NodeState.class);
        check.setAccessible(true);
        check.invoke(new ConstantLinker(new Collider(new WorldChunk(), null), null, null), state);
    }

    @Test
    void theColliderRaysTestTheTriggerState() {
        Collider collider = new Collider(new WorldChunk(), null).configure(new NodeState(), false, false, null);
        // The ray takes the trigger state as its mask and walks on, up to the traversal's hidden
        // dimension count (0 under the stand-in).
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> collider.collidesWith(new Vec3(0, 64, 0), new Vec3(0, 60, 0)));
    }

    @Test
    void theMoveSnapshotKeepsTheSpinCountdown() throws Exception {
        NodeState state = new NodeState();
        state.pendingTicks = 3;
        ConstantLinker linker = new ConstantLinker(new Collider(new WorldChunk(), null), null, null);
        Method move = ConstantLinker.class.getDeclaredMethod("resolveMovement", NodeState.class, AttributeMap.class,
                java.util.Map.class, DirectionInput.class, float.class, float.class, World.class);
        move.setAccessible(true);
        // The snapshot is taken before the move, which stops at the collider's hidden constants.
        assertThrows(InvocationTargetException.class,
                () -> move.invoke(linker, state, null, new HashMap<>(), DirectionInput.EMPTY, 0f, 0f, null));
        Field saved = ConstantLinker.class.getDeclaredField("savedTicks");
        saved.setAccessible(true);
        assertEquals(3, saved.getInt(linker));
    }

    @Test
    void flyingWithTheAbilitiesKeepsTheStandingPose() throws Exception {
        NodeState state = new NodeState();
        state.setPosition(0.5, 64, 0.5);
        state.flying = true;
        Method pose = ConstantLinker.class.getDeclaredMethod("updatePose", NodeState.class, boolean.class);
        pose.setAccessible(true);
        pose.invoke(new ConstantLinker(new Collider(new WorldChunk(), null), null, null), state, false);
        // Only gliding (fallFlying) takes the gliding pose.
        assertEquals(EntityPose.STANDING, state.pose);
    }

    // One tick of the movement step with the flag that the step takes for the jump key held.
    private static NodeState tickWithJumpFlag(int jumpDelay) {
        NodeState state = new NodeState();
        state.setPosition(0.5, 64, 0.5);
        state.jumpDelay = jumpDelay;
        DirectionInput held = new DirectionInput(false, false, false, false, true, false, false);
        ConstantLinker linker = new ConstantLinker(new Collider(new WorldChunk(), null), null, null);
        // The tick stops later, at the movement input (no attribute values here).
        assertThrows(NullPointerException.class, () -> linker.simulateTick(state, held, held, null, 0, 1,
                new HashMap<>(), false, () -> false, null));
        return state;
    }

    @Test
    void thePlayersOwnInputMovesIt() {
        assertTrue(tickWithJumpFlag(0).jumping);
    }

    @Test
    void aTickCountsTheJumpDelayDownOnce() {
        assertEquals(1, tickWithJumpFlag(2).jumpDelay);
    }

    private static boolean fliesAfter(boolean mayFly, DirectionInput before, DirectionInput now) {
        NodeState state = new NodeState();
        state.mayFly = mayFly;
        ConstantLinker linker = new ConstantLinker(new Collider(new WorldChunk(), null), null, null);
        // The movement step passes the tick before first; the tick stops later (no attributes here).
        assertThrows(NullPointerException.class, () -> linker.simulateTick(state, before, now, null, 0, 1,
                new HashMap<>(), false, () -> false, null));
        return state.flying;
    }

    @Test
    void onlyAPlayerThatMayFlyTogglesFlightAsItPressesTheKey() {
        DirectionInput held = new DirectionInput(false, false, false, false, true, false, false);
        assertTrue(fliesAfter(true, DirectionInput.EMPTY, held));
        assertFalse(fliesAfter(true, held, DirectionInput.EMPTY));
        assertFalse(fliesAfter(false, DirectionInput.EMPTY, held));
    }

    @Test
    void aRidingPlayerStaysRidingThroughTheRefresh() {
        NodeState state = new NodeState();
        // As MoveResolver sets them: the player rides (not isControlled) and its entity is there.
        state.airborne = true;
        state.grounded = true;
        state.refreshAll();
        assertEquals(List.of(true, true), List.of(state.airborne, state.passenger));
    }

    @Test
    void theTimelinesPlayerDataChangesReachTheBranchesData() {
        PredictionPlayer branch = new PredictionPlayer(new NodeState(), new PlayerData(), new Attackers(), null, new StepCounter(), null);
        branch.entityData.id = 5;
        BlockEntry tick = new BlockEntry(0);
        tick.add(new Item(new Spacing(7, 3, 2)), 0);
        // An effect of the player's own entity is the player's; one of another entity is not.
        tick.add(new Group(5, List.of(new Item(new Countdown("minecraft:speed", 100, 1, false, true, true))), List.of()), 0);
        tick.add(new Group(6, List.of(new Item(new Countdown("minecraft:slowness", 100, 1, false, true, true))), List.of()), 0);
        branch.replay(tick, 3);
        assertEquals(7, branch.entityData.fallDistance);
        assertEquals(Set.of("minecraft:speed"), branch.entityData.attributes.keySet());
    }
}
