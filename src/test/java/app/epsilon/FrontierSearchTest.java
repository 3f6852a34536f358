package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class FrontierSearchTest {

    // A frontier with no alternative left: its cursor is null.
    private static Frontier dead(int depth) {
        return new Frontier(SlotKind.RANGE, depth, null);
    }

    @Test
    void expandRejectsAnInconsistentRoot() {
        assertThrows(IllegalArgumentException.class,
                () -> Reducer.expand(dead(0), ExpansionMode.EXTENSIONS, EdgeScope.ALL, null));
    }

    @Test
    void dominanceStaysWithinPathAndDepth() {
        assertTrue(dead(1).dominates(dead(1), null));
        assertFalse(dead(1).dominates(dead(2), null));
        assertFalse(new Frontier(SlotKind.FIXED, 1, null).dominates(dead(1), null));
        assertTrue(dead(1).successors(0, null).isEmpty());
    }

    @Test
    void blockedExtensionResolvesToNothing() {
        TimeWindow window = new TimeWindow(0, 0);
        List<Extension> edges = dead(3).extensions(window, null);
        assertEquals(1, edges.size());
        assertEquals(window, edges.get(0).blocker());

        ResolvedSource source = new ResolvedSource(edges.get(0));
        assertEquals(dead(3), ((LeafNode) source.state()).frontier);
        assertNull(source.resolve(UUID.randomUUID(), 0, null));
        assertThrows(IllegalArgumentException.class,
                () -> new ResolvedSource(new Extension(edges.get(0), dead(3), null, null)));
    }

    @Test
    void rejectTrackingFilterRemembersARejection() {
        RejectTrackingFilter passing = new RejectTrackingFilter(Admission.ALWAYS);
        assertTrue(passing.admits(null, null, List.of()));
        assertFalse(passing.rejected);

        RejectTrackingFilter failing = new RejectTrackingFilter((box, limits, cells) -> false);
        assertFalse(failing.admits(null, null, List.of()));
        assertTrue(failing.rejected);
    }
}
