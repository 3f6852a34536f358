package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.epsilon.Progress;
import java.util.List;
import org.junit.jupiter.api.Test;

class FloatRangeCodeTest {
    @Test
    void simpleRangeReadsSlotAnglesByKey() {
        assertEquals(90.0F, SimpleFloatRange.EMPTY.valueAt(DoubleMath.SLOTS / 4));
        // keys wrap to the table
        assertEquals(SimpleFloatRange.EMPTY.valueAt(1), SimpleFloatRange.EMPTY.valueAt(DoubleMath.SLOTS + 1));
    }

    @Test
    void segmentHoldsTheFloatsBetweenItsBounds() {
        RangeSegment segment = RangeSegment.create(new float[] {3.0F}, 1.0F, 2.0F, null);
        assertTrue(segment.contains(1.5F) && segment.accepts(2.0F));
        assertFalse(segment.contains(Math.nextUp(2.0F)));
        assertNull(RangeSegment.create(null, 2.0F, 1.0F, null));
        assertNull(RangeSegment.create(null, Float.NaN, 1.0F, null));

        RangeSegment narrowed = segment.with(IndexRangeSet.range(FloatKeys.toKey(1.25F), FloatKeys.toKey(3.0F)));
        assertEquals(1.25F, narrowed.lowerBound());
        assertEquals(2.0F, narrowed.upperBound());
        assertThrows(IllegalStateException.class, () -> segment.with(IndexRangeSet.range(0, FloatKeys.toKey(0.5F))));

        // a caller may reorder the samples it is given without changing the segment's
        segment.samples()[0] = Float.NaN;
        assertEquals(3.0F, segment.operation()[0]);

        FloatRange2 shifted = segment.clip(10.0F, null);
        assertTrue(shifted.contains(11.0F) && shifted.contains(12.0F) && !shifted.contains(10.5F));
        assertSame(segment, segment.clip(0.0F, null));
        assertEquals(2, segment.ulpDistance(1.0, Math.nextUp(Math.nextUp(1.0F))));
    }

    @Test
    void cellTableCountsMultiplesOfAStep() {
        CellTable table = new CellTable(0, 1, null);
        long cell = table.cellOf(-1.5F);
        assertEquals(4.5F, table.valueAt(cell, 3));
        assertEquals(3, table.lowerIndex(cell, 4.0));
        assertEquals(2, table.upperIndex(cell, 4.4));
        assertEquals(0, table.upperIndex(cell, 1.0));
        // the first count whose value lies in [4, 6]
        assertEquals(3, table.nextMatch(cell, 1, 10, 0, FloatKeys.toKey(4.0F), FloatKeys.toKey(6.0F)));
        assertEquals(-1, table.nextMatch(cell, 1, 2, 0, FloatKeys.toKey(4.0F), FloatKeys.toKey(6.0F)));
        assertEquals(-1, table.nextMatch(cell, 1, 10, 2, FloatKeys.toKey(4.0F), FloatKeys.toKey(6.0F)));

        CellTable negative = new CellTable(0, -1, null);
        assertEquals(2, negative.nextMatch(cell, 1, 10, 0, FloatKeys.toKey(-3.5F), FloatKeys.toKey(-2.5F)));

        // steps of binade 0 up to the highest value 1.25
        List<long[]> runs = table.cellsBetween(0, FloatKeys.toKey(1.25F));
        assertEquals(1, runs.size());
        assertEquals(1.0, SortableBits.fromSortableBits(table.edgeBits(runs.get(0)[0])));
        assertEquals(SortableBits.floatToSortableLong(1.25F), LongCodec.fromSortableBits(table.edgeBits(runs.get(0)[1])));
        assertTrue(table.cellsBetween(0, FloatKeys.toKey(0.5F)).isEmpty());
    }

    @Test
    void progressCoversIndicesAndLimits() {
        int one = DoubleMath.indexOf(1.0F);
        Progress progress = new Progress(IndexRangeSet.range(one, DoubleMath.indexOf(2.0F) + 1), 0.0, 10.0);
        assertTrue(progress.contains(1.5F, 5.0F));
        assertFalse(progress.contains(-1.5F, 5.0F));
        assertTrue(Coverage.within(one, 1.0, 1.0));
        assertFalse(Coverage.within(-1, -1.0, 1.0));

        Boundary[] boundary = {new Quantizer(0.0, 1.0, 0.0)};
        assertEquals(IndexRangeSet.range(0, 1), FloatRanges.cover(boundary, -1.0F, 1.0F));
        assertTrue(FloatRanges.cover(boundary, 1.0F, Float.POSITIVE_INFINITY).contains(DoubleMath.INFINITY_INDEX));
        assertTrue(FloatRanges.cover(new Boundary[0], -1.0F, 1.0F).isEmpty());
    }

    @Test
    void floatsCompareBySteps() {
        assertTrue(Floats.near(1.0F, Math.nextUp(1.0F), 1));
        assertFalse(Floats.near(1.0F, Math.nextUp(Math.nextUp(1.0F)), 1));
        assertFalse(Floats.near(Float.NaN, Float.NaN, 5));
        assertArrayEquals(new float[] {8.0F, 12.0F}, Floats.zoneAround(10.0F, 2.0F));
        assertNull(Floats.zoneAround(10.0F, -2.0F));
        assertEquals(2.0F, Floats.valueInRange(1.0F, 3.0F, 2.0F));
        assertTrue(Float.isNaN(Floats.valueInRange(1.0F, 3.0F, 4.0F)));
    }
}
