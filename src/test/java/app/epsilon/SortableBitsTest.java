package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SortableBitsTest {
    @Test
    void keysKeepNumericOrderAndRoundTrip() {
        double[] ordered = {Double.NEGATIVE_INFINITY, -1.5, -Double.MIN_VALUE, -0.0, 0.0, Double.MIN_VALUE, 2.0};
        for (int i = 1; i < ordered.length; i++) {
            assertTrue(SortableBits.toSortableBits(ordered[i - 1]) < SortableBits.toSortableBits(ordered[i]));
            assertEquals(ordered[i], SortableBits.fromSortableBits(SortableBits.toSortableBits(ordered[i])));
        }
        assertTrue(SortableBits.floatToSortableLong(-1.0F) < SortableBits.floatToSortableLong(0.5F));
        assertEquals(-1.0F, SortableBits.sortableLongToFloat(SortableBits.floatToSortableLong(-1.0F)));
    }

    @Test
    void searchesFindTheFirstKeyThatHolds() {
        long lo = SortableBits.toSortableBits(-8.0);
        long hi = SortableBits.toSortableBits(8.0);
        long first = SortableBits.binarySearchFirst(lo, hi, k -> SortableBits.fromSortableBits(k) >= 1.0);
        assertEquals(1.0, SortableBits.fromSortableBits(first));
        assertEquals(first, SortableBits.exponentialSearch(lo, lo, hi, k -> SortableBits.fromSortableBits(k) >= 1.0));
        // nothing holds: one past the range
        assertEquals(hi + 1, SortableBits.binarySearchFirst(lo, hi, k -> false));
        assertEquals(hi + 1, SortableBits.exponentialSearch(lo, lo, hi, k -> false));
    }
}
