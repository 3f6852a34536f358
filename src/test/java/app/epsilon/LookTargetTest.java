package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.LogRecord;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What a branch's look hits in a client tick (AttackRangeSolver over SessionWorldView.targetOf). */
class LookTargetTest {
    private final StandInServer server = new StandInServer(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * Alex's session at (0.5, 64, 0.5) looking south at a zombie (id 3) at the given z, after one
     * client tick (it stops at the collider's hidden constants; its first branch as the tick caught
     * it up is kept).
     */
    private PlayerContext facingZombieAt(double z) throws Exception {
        server.start();
        for (String line : List.of("join Alex", "server Alex JOIN_GAME entityId=1",
                "server Alex SPAWN_ENTITY entityId=3 uuid=00000000-0000-0000-0000-000000000003 entityType=zombie"
                        + " position=0.5,64," + z,
                "client Alex PLAYER_POSITION_AND_ROTATION location=0.5,64,0.5,0,0 onGround=true",
                "client Alex CLIENT_TICK_END")) {
            server.handle(line);
        }
        return TestSupport.session(server, "Alex");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void anAttackAndADigTickTakeABranchWithAPlacementToItsLookAtTheEntities() throws Exception {
        PlayerContext session = facingZombieAt(2.5);
        // A branch that carries a placement (with no segments) takes the next tick's look target.
        PredictionPlayer branch = session.movement().caughtUp;
        branch.physics.placement = Placement.fromSource(new SortedPointSet(new double[] {0.5}, new double[] {64},
                new double[] {0.5}, null, null));
        session.movement().players = Pipeline.from(new BranchCodec(), List.of(branch));
        List<LogRecord> logged = new ArrayList<>();
        TestSupport.logging(MovementHandler.class.getName(), logged, () -> {
            server.handle("client Alex ATTACK entityId=3");
            server.handle("client Alex PLAYER_DIGGING action=START_DIGGING blockPosition=3,64,-2 blockFaceId=1 sequence=5");
            return server.handle("client Alex CLIENT_TICK_END");
        });
        // The solver asks the world view what the look hits; the walk over the block cells
        // (RayTraversal) stops at its arrays, which hidden zeros size.
        List<String> calls = Arrays.stream(logged.get(0).getThrown().getStackTrace())
                .map(frame -> frame.getClassName() + "." + frame.getMethodName()).toList();
        assertEquals("app.epsilon.RayTraversal.traverse", calls.get(0));
        assertTrue(calls.contains("app.epsilon.SessionWorldView.targetOf"));
        assertTrue(calls.contains("app.epsilon.AttackRangeSolver.solve"));
    }

    @Test
    void anInteractionPointLiesOnTheTargetsBoxInFloats() throws Exception {
        PlayerContext session = facingZombieAt(3.2);
        PredictionPlayer near = session.movement().caughtUp;
        EntityHit zombie = new EntityHit(3, null);
        assertTrue(near.triggerHandler.isCompatible(near, zombie, new Vec3((float) 0.3, 1.95f, (float) -0.3)));
        assertFalse(near.triggerHandler.isCompatible(near, zombie, new Vec3(0.31f, 1, 0)));
        assertFalse(near.triggerHandler.isCompatible(near, new EntityHit(4, null), new Vec3(0, 1, 0)));
    }
}
