package app.epsilon;

/**
 * Bounds over the boxes of a collision search, each slot a box's lower and upper bound. Slots 0
 * and 1 hold the two x boxes and slots 2 and 3 the two z boxes; the named slots say which bounds
 * each side.
 */
final class BoundsMath {
    static final int minXFirst = 0;
    static final int minXSecond = 1;
    static final int maxXFirst = 0;
    static final int maxXSecond = 1;
    static final int minZFirst = 2;
    static final int minZSecond = 3;
    static final int maxZFirst = 2;
    static final int maxZSecond = 3;
    /** transform writes the lowest and the highest value. */
    static final int transformSize = 2;

    private BoundsMath() {
    }

    /** Slot i holds lows[i] and highs[i]: CollisionSearch passes each box's lowerOf and upperOf. */
    static DoubleBounds boundsOf(double[] lows, double[] highs) {
        return new DoubleBounds(lows, highs);
    }

    /** Writes the lowest and the highest of values into out[0] and out[1]; NaN for none. */
    static void transform(double[] values, double[] out) {
        double low = Double.NaN;
        double high = Double.NaN;
        for (double value : values) {
            low = Double.isNaN(low) ? value : Math.min(low, value);
            high = Double.isNaN(high) ? value : Math.max(high, value);
        }
        out[0] = low;
        out[1] = high;
    }
}
