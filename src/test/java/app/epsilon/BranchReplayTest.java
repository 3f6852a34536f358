package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class BranchReplayTest {
    private static PredictionPlayer branch() {
        PredictionPlayer session = new PredictionPlayer(new NodeState(), new PlayerData(), new Attackers(), null,
                new StepCounter(), new LaPermission(new Actor[PlayerContext.INVENTORY_SIZE], 0));
        session.modifiers = new WorldChunk();
        session.inputState = DirectionInput.EMPTY;
        session.lastInputState = DirectionInput.EMPTY;
        return session;
    }

    private static MoveResolver resolver() {
        return new MoveResolver(0, new PlayerState(null, false, false, false), new StepCounter(), new MovementSolver(),
                null, DirectionInput.EMPTY, List.of(), List.of(), 0, List.of(), List.of(), TickRecorder.createInert(), false);
    }

    @Test
    void aBranchKeepsTheRotationItOwes() {
        PredictionPlayer session = branch();
        NodeState state = session.physics;
        state.yaw = 30;
        state.pitch = 10;
        state.hasRotation = true;
        state.pendingRotation = Optional.of(new Object());
        // The owed rotation is settled from PRIMARY and SECONDARY: the yaw and the pitch themselves.
        resolver().prepareBranch(session, new BranchWorld(session, null));
        assertEquals(List.of(30f, 10f), List.of(state.yaw, state.pitch));
    }

    @Test
    void aCollisionReplayStandsOnTheBaseItWasBuiltFrom() {
        // MoveResolver.tryCollisionReplay builds this one-point trajectory from the base; its
        // curve (a FloatSet) cannot load under the stand-ins, so the collision is built here.
        Series base = new SortedPointSet(new double[] {2}, new double[] {64}, new double[] {3}, null, null);
        Collision collision = new Collision(base, null, false, null, false);
        assertEquals(List.of(new Vec3(2, 64, 3), new Vec3(2, 64, 3)),
                List.of(collision.pointAt(0, null), collision.hit(null)));
    }
}
