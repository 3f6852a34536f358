package app.epsilon;

import java.util.List;

/**
 * What a curve solve found: single hit positions and the ranges of positions that fit.
 */
record TimeRanges(long[] points, List ranges) {
    static final TimeRanges EMPTY = new TimeRanges(new long[0], List.of());
}
