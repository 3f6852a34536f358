package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SolverRulesTest {
    private static final Matcher NOTHING = new Matcher() {
        public boolean matches(Vec3 point) {
            return false;
        }

        public Boolean matchesBox(BoundingBox2 cell) {
            return Boolean.FALSE;
        }
    };

    @Test
    void gateStopsFilteringOnceItsBudgetIsSpent() {
        CountdownGate gate = new CountdownGate(1);
        GuardedFilter filter = new GuardedFilter(NOTHING, gate);
        assertFalse(filter.matches(Vec3.ORIGIN));
        assertFalse(gate.exhausted);
        assertTrue(filter.matches(Vec3.ORIGIN));
        assertEquals(Boolean.TRUE, filter.matchesBox(new BoundingBox2(0, 1, 0, 1, 0, 1)));
        assertTrue(gate.exhausted);
    }

    @Test
    void rootsBoundWhereAMonotoneFunctionIsInRange() {
        assertArrayEquals(new double[] {2, 3}, Renderer.findRoots(t -> 2 * t, 4, 6, 0, 10));
        assertArrayEquals(new double[] {2, 3}, Renderer.findRoots(t -> -2 * t, -6, -4, 0, 10));
        assertNull(Renderer.findRoots(t -> t, 20, 30, 0, 10));
    }
}
