package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MovementPartsTest {
    @Test
    void climbRegionsSitAtTheTargetAndOneLookStepOn() {
        // move x, move z, forward, strafe, x, z, speed, half width, look x, look z
        double[] motion = {0.3, -0.4, 1, 0, 10.0, 20.0, 0.1, 0.3, 1.0, 0.0};
        double[] out = new double[ClimbBoxSlot.COUNT];
        ClimbBoxSlot.compute(motion, out);
        assertEquals(0.5, out[ClimbBoxSlot.CLEARANCE.ordinal()], 1e-12);
        assertEquals(10.3, out[ClimbBoxSlot.TARGET_X], 1e-12);
        assertEquals(19.6, out[ClimbBoxSlot.TARGET_Z], 1e-12);
        assertEquals(10.0, out[ClimbBoxSlot.FIRST_MIN_X.ordinal()], 1e-12);
        assertEquals(19.9, out[ClimbBoxSlot.FIRST_MAX_Z.ordinal()], 1e-12);
        assertEquals(11.6, out[ClimbBoxSlot.SECOND_MAX_X.ordinal()], 1e-12);
    }

    @Test
    void pushesAreHeldToTheLimitAndFallsClearOnLanding() {
        NodeState entity = new NodeState();
        entity.addMotion(new Vec3(2.0, -3.0, 0.1), new Vec3(0.5, 1.0, 1.0));
        assertArrayEquals(new double[] {0.5, -1.0, 0.1}, new double[] {entity.motionX, entity.motionY, entity.motionZ});
        entity.handleFall(-1.5);
        entity.handleFall(0.5);
        assertEquals(1.5F, entity.fallDistance);
        entity.onGround = true;
        entity.handleFall(-0.2);
        assertEquals(0.0F, entity.fallDistance);
        assertEquals(1.5F, entity.prevFallDistance);
    }

    @Test
    void routeBufferGrowsPastItsFirstArrays() {
        RouteBuffer buffer = new RouteBuffer();
        for (int i = 0; i < 20; i++) {
            buffer.add(i, Vec3.ORIGIN, i, -i, 2 * i);
        }
        assertEquals(20, buffer.size());
        assertEquals(19, buffer.keys[19]);
        assertEquals(-19, buffer.heights[19]);
        assertEquals(38, buffer.flags[19]);
    }

    @Test
    void exclusiveGridLeavesOutTheBlockBeyondAFace() {
        assertEquals(2, BlockGrid.INSTANCE.maxBlock(2.0));
        assertEquals(1, new BlockGrid(false).maxBlock(2.0));
        assertEquals(-1, new BlockGrid(false).minBlock(-0.5));
        assertEquals(1, BlockGrid.of(MoveType.WALKING).maxBlock(2.0));
        assertEquals(2, BlockGrid.of(MoveType.SWIMMING).maxBlock(2.0));
    }
}
