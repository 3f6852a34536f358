package app.epsilon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class RangeSlotRulesTest {

    @Test
    void intersectBuildsCanonicalRanges() {
        // IndexRangeSet.intersect collects its overlaps through IndexSink.
        var a = new IndexSink().addRange(0, 4).addRange(6, 10).build();
        assertEquals(IndexRangeSet.range(2, 4), a.intersect(IndexRangeSet.range(2, 5), null));
        assertEquals(2, a.rangeCount());
    }

    @Test
    void touchingAndOverlappingRangesMerge() {
        var set = new IndexSink().addRange(5, 8).add(4).addRange(1, 3).addRange(2, 4).addRange(9, 9).build();
        assertEquals(IndexRangeSet.range(1, 8), set);
        assertSame(IndexRangeSet.EMPTY, new IndexSink().addRange(3, 1).build());
    }

    @Test
    void activeNameMatchesItsKindOrDefault() {
        var state = new SlotState();
        state.applyDelta(new SlotStateDelta(Map.of(1, "normal", 2, "default"), Map.of(), Set.of(1, 2), false), null);
        assertTrue(state.matchesActiveName(1, MenuKind.NORMAL));
        assertFalse(state.matchesActiveName(1, MenuKind.STATIC));
        assertTrue(state.matchesActiveName(2, MenuKind.STATIC));
        state.applyRemoval(new ItemList(java.util.List.of(2)), null);
        assertFalse(state.matchesActiveName(2, MenuKind.STATIC));
    }

    @Test
    void throttleWindowHoldsSamplesWithinItsWindow() {
        var window = new ThrottleWindow();
        window.setWindow(100, 10);
        assertEquals(ThrottleWindow.NONE, window.consume(50));
        window.advanceCurrent(1000);
        window.markAnchor();
        window.setCurrentTo(1200);
        assertTrue(window.isAtLimit());
        window.clampCurrent(1200);
        assertEquals(1110, window.consume(0));
        assertFalse(window.updateInterval(5));
        assertTrue(window.updateInterval(20));
        assertEquals(1520, window.consume(1500));
    }

    @Test
    void intervalsCombineNarrowAndShift() {
        assertTrue(YawRanges.from(HiddenTurn.NONE).options().isDisabled());
        assertSame(YawRanges.empty(), YawRanges.between(3, 1, 0));
        var both = YawRanges.between(5, 8, 2).combine(YawRanges.between(1, 5, 3));
        assertArrayEquals(new double[]{1, 8}, both.bounds());
        assertEquals(3, both.padding());
        assertFalse(both.narrowed().options().isPadded());
        assertArrayEquals(new double[]{-1, 6}, both.shifted(-2).bounds());
        assertTrue(YawRanges.unbounded().isUnconstrained());
        assertFalse(both.isUnconstrained());
    }
}
