package app.epsilon;

/**
 * The scaled index of a float, as RootSearch walks it: the negated FloatKeys key, so that the index
 * falls as RootSearch's keys rise (findExact and boundary search on that order); and the
 * neighbours of such an index in a set of FloatKeys keys, given as scaled indices.
 */
final class FixedPoint {
    private FixedPoint() {
    }

    static long floatToScaled(float value) {
        return -(long) FloatKeys.toKey(value);
    }

    /**
     * The scaled index of the least key of signal at or above the key of value (the next one that
     * RootSearch's rising keys reach); the negated missing-ceiling sentinel if none.
     */
    static long nextScaledIndex(IndexRangeSet signal, long value) {
        return -(long) signal.ceiling(toKey(value));
    }

    /**
     * The scaled index of the last key of the range of signal that holds the key of value, or of
     * the first range above it when that key lies in a gap: the lowest scaled index that the rising
     * keys reach before they leave that range; the negated missing-ceiling sentinel if none.
     */
    static long previousScaled(IndexRangeSet signal, long value) {
        int key = toKey(value);
        if (!signal.contains(key)) {
            int above = signal.ceiling(key);
            if (signal.isEmpty() || signal.endAt(signal.rangeCount() - 1) <= key) {
                return -(long) above;
            }
            key = above;
        }
        return -((long) signal.endOf(key) - 1);
    }

    private static int toKey(long value) {
        return Math.clamp(-value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
}
