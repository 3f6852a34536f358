package app.epsilon;

/**
 * The scaled index of a float, as RootSearch compares it with a set: its FloatKeys key, which
 * sorts like the float; and the neighbours of such an index in a set of them.
 */
final class FixedPoint {
    private FixedPoint() {
    }

    static long floatToScaled(float value) {
        return FloatKeys.toKey(value);
    }

    /** The least index of signal at or above value; signal's missing-ceiling sentinel if none. */
    static long nextScaledIndex(IntRangeSet2 signal, long value) {
        return signal.ceiling(toInt(value));
    }

    /**
     * The first index of the range of signal that holds value, or of the last range below value
     * when value lies in a gap; signal's missing-floor sentinel when no index lies at or below it.
     */
    static long previousScaled(IntRangeSet2 signal, long value) {
        int below = toInt(value);
        if (!signal.contains(below)) {
            int floor = signal.floor(below);
            if (signal.isEmpty() || signal.first() > below) {
                return floor;
            }
            below = floor;
        }
        return signal.startOf(below);
    }

    private static int toInt(long value) {
        return (int) Math.clamp(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
}
