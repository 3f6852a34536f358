package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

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
    void anAttackAndADigTickGiveABranchWithAPlacementTheEntityItsLookHits() throws Exception {
        PlayerContext session = facingZombieAt(2.5);
        // A branch that carries a placement (with no segments) takes the next tick's look target.
        PredictionPlayer branch = session.movement().caughtUp;
        branch.physics.placement = Placement.fromSource(new SortedPointSet(new double[] {0.5}, new double[] {64},
                new double[] {0.5}, null, null));
        session.movement().players = Pipeline.from(new BranchCodec(), List.of(branch));
        server.handle("client Alex ATTACK entityId=3");
        server.handle("client Alex PLAYER_DIGGING action=START_DIGGING blockPosition=3,64,-2 blockFaceId=1 sequence=5");
        server.handle("client Alex CLIENT_TICK_END");
        // The look from the eyes (64 + 1.62) meets the zombie's box (0.6 wide) at z 2.2.
        Binding7 target = (Binding7) branch.entityData.lastPacket;
        assertEquals(3, target.slot());
        assertEquals(2.2, target.source().z(), 1e-9);
    }

    @Test
    void aLookReachesEntitiesWithinTheEntityRangeAndAPointOnTheirBoxInFloats() throws Exception {
        PlayerContext session = facingZombieAt(3.2);
        PredictionPlayer near = session.movement().caughtUp;
        assertEquals(3, ((Binding7) near.triggerHandler.targetOf(near)).slot());
        // 3.6 away: within the block reach (4.5), past the entity reach (3); the next tick's branches see it.
        server.handle("server Alex ENTITY_TELEPORT entityId=3 position=0.5,64,3.9");
        server.handle("client Alex CLIENT_TICK_END");
        PredictionPlayer far = session.movement().caughtUp;
        assertNull(far.triggerHandler.targetOf(far));
        Binding7 zombie = new Binding7(3, null);
        assertTrue(near.triggerHandler.isCompatible(near, zombie, new Vec3((float) 0.3, 1.95f, (float) -0.3)));
        assertFalse(near.triggerHandler.isCompatible(near, zombie, new Vec3(0.31f, 1, 0)));
        assertFalse(near.triggerHandler.isCompatible(near, new Binding7(4, null), new Vec3(0, 1, 0)));
    }
}
