package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.LongUnaryOperator;
import org.junit.jupiter.api.Test;

class RootSearchScannerTest {
    private static long key(float value) {
        return SortableBits.floatToSortableLong(value);
    }

    @Test
    void aRootSearchScannerReachesTheFirstKeyOfItsSetAndStopsWhereTheSetEnds() {
        // the keys of 1.0 to 2.0; RootSearch's forward operator
        IndexRangeSet signal = IndexRangeSet.range((int) key(1.0F), (int) key(2.0F) + 1);
        LongUnaryOperator forward = l -> FixedPoint.floatToScaled(SortableBits.sortableLongToFloat(l));
        assertEquals(key(1.0F), RootSearch.findExact(signal, forward, key(0.5F), key(3.0F), null));
        long end = RootSearch.boundary(signal, forward, key(1.0F), key(3.0F));
        assertTrue(end >= key(2.0F) && end <= key(2.0F) + 1, "ends at the set's last key");
    }
}
