package app.epsilon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class TrackedPathTest {
    private static Path2 node(float length) {
        return new Path2(List.of(), Vec3.ORIGIN, 0, 0, 0, length, 1);
    }

    @Test
    void nodesAreTakenInOrderAndFilteredOutOfThePlan() {
        Path2 a = node(1), b = node(2), c = node(3);
        TrackedPath path = new TrackedPath(List.of(a, b, c));
        path.retain(n -> n != b);
        assertEquals(List.of(a, c), path.plan().nodes());
        assertSame(a, path.copy().nextNode());
        assertSame(a, path.nextNode());
        assertEquals(1, path.plan().nodes().size());
        assertSame(c, path.nextNode());
        assertNull(path.nextNode());
    }

    @Test
    void aHeldSneakKeyLocksOnlyOnceTheWorldStateAppliedIt() {
        Attackers world = new Attackers();
        assertFalse(world.sneakRules.allows(true));
        world.applySneak(true);
        assertTrue(world.sneakRules.allows(true));
        assertFalse(world.sneakRules.allows(false));
        assertTrue(world.copy(new IdentityCache()).sneakRules.allows(true));
    }
}
