package app.epsilon;

import java.util.function.LongPredicate;

/**
 * Maps doubles and floats to longs whose signed order is the numeric order, so that a search over
 * the longs steps through every representable value between two bounds.
 */
final class SortableBits {
    private SortableBits() {
    }

    /** -0.0 sorts just below 0.0; NaN with the sign bit clear sorts above positive infinity. */
    static long toSortableBits(double value) {
        long bits = Double.doubleToRawLongBits(value);
        return bits ^ ((bits >> 63) & Long.MAX_VALUE);
    }

    static double fromSortableBits(long sortable) {
        return Double.longBitsToDouble(sortable ^ ((sortable >> 63) & Long.MAX_VALUE));
    }

    static long floatToSortableLong(float value) {
        int bits = Float.floatToRawIntBits(value);
        return bits ^ ((bits >> 31) & Integer.MAX_VALUE);
    }

    static float sortableLongToFloat(long sortable) {
        int bits = (int) sortable;
        return Float.intBitsToFloat(bits ^ ((bits >> 31) & Integer.MAX_VALUE));
    }

    /**
     * The first key in [lo, hi] for which test holds, given that test is false below some key and
     * true from it on. Returns hi + 1 when it holds nowhere, and lo when lo > hi.
     */
    static long binarySearchFirst(long lo, long hi, LongPredicate test) {
        long low = lo;
        long high = hi;
        if (low > high) {
            return lo;
        }
        while (low <= high) {
            long mid = low + ((high - low) >>> 1);
            if (test.test(mid)) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return low;
    }

    /**
     * Like binarySearchFirst, but probes start, then start + 1, + 2, + 4 and so on, so a key near
     * start is found in few steps. Keys below start are taken as failing; a start below lo is
     * moved up to lo. Returns hi + 1 when test holds nowhere in [start, hi].
     */
    static long exponentialSearch(long start, long lo, long hi, LongPredicate test) {
        long from = Math.max(start, lo);
        if (from > hi) {
            return hi + 1;
        }
        long step = 1;
        long previous = from - 1;
        long probe = from;
        while (!test.test(probe)) {
            previous = probe;
            if (probe >= hi) {
                return hi + 1;
            }
            // the gap is read unsigned, since it can pass Long.MAX_VALUE
            probe = Long.compareUnsigned(hi - probe, step) <= 0 ? hi : probe + step;
            step <<= 1;
        }
        return binarySearchFirst(previous + 1, probe, test);
    }
}
