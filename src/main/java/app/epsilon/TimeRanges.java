package app.epsilon;

import java.util.List;

/**
 * What a curve solve found: single hit positions and the ranges of positions that fit.
 */
record TimeRanges(long[] points, List ranges) {
    static final TimeRanges EMPTY = new TimeRanges(new long[0], List.of());

    boolean isEmpty() {
        return points.length == 0 && ranges.isEmpty();
    }

    /** The first index found: the lowest point or range start. */
    long start() {
        long start = Long.MAX_VALUE;
        for (long point : points) {
            start = Math.min(start, point);
        }
        for (Object range : ranges) {
            start = Math.min(start, ((LongRange2) range).min());
        }
        return start;
    }

    /** The last index found: the highest point or range end. */
    long end() {
        long end = Long.MIN_VALUE;
        for (long point : points) {
            end = Math.max(end, point);
        }
        for (Object range : ranges) {
            end = Math.max(end, ((LongRange2) range).max());
        }
        return end;
    }
}
