package app.epsilon;

import java.util.Arrays;

/**
 * Collects half-open int ranges in any order and builds them into one canonical IndexRangeSet:
 * sorted, with overlapping and touching ranges merged.
 */
public final class IndexSink {
    // [start_0, end_0, start_1, end_1, ...] as added; empty ranges are dropped.
    private int[] ranges = new int[8];
    private int length;

    /** Adds the single index k. */
    public IndexSink add(int k) {
        return addRange(k, k + 1);
    }

    /** Adds [start, end); an empty or inverted range adds nothing. */
    public IndexSink addRange(int start, int end) {
        if (start >= end) return this;
        if (length + 2 > ranges.length) ranges = Arrays.copyOf(ranges, ranges.length * 2);
        ranges[length++] = start;
        ranges[length++] = end;
        return this;
    }

    /** Adds every range of set. */
    public IndexSink with(IndexRangeSet set) {
        for (int i = 0; i < set.ranges.length; i += 2) addRange(set.ranges[i], set.ranges[i + 1]);
        return this;
    }

    public IndexRangeSet build() {
        return build(null);
    }

    /** Builds the set; counters, when given, are charged one step per range added. */
    public IndexRangeSet build(StepCounter counters) {
        int count = length / 2;
        if (counters != null) counters.addBw(count);
        if (count == 0) return IndexRangeSet.EMPTY;
        long[] packed = new long[count];
        for (int i = 0; i < count; i++) packed[i] = ((long) ranges[2 * i] << 32) | (ranges[2 * i + 1] & 0xFFFFFFFFL);
        Arrays.sort(packed);
        int[] merged = new int[length];
        int size = 0;
        for (long p : packed) {
            int start = (int) (p >> 32), end = (int) p;
            if (size > 0 && start <= merged[size - 1]) {
                merged[size - 1] = Math.max(merged[size - 1], end);
            } else {
                merged[size++] = start;
                merged[size++] = end;
            }
        }
        return IndexRangeSet.wrap(Arrays.copyOf(merged, size));
    }
}
