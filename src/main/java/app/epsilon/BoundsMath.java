package app.epsilon;

/**
 * Bounds over the sample points of a collision search. Slots 0 and 1 hold the two x samples and
 * slots 2 and 3 the two z samples; the named slots say which sample bounds each side.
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

    /** Each sample is its own lower and upper value: the xs first, then the zs. */
    static DoubleBounds boundsOf(double[] xs, double[] zs) {
        double[] values = new double[xs.length + zs.length];
        System.arraycopy(xs, 0, values, 0, xs.length);
        System.arraycopy(zs, 0, values, xs.length, zs.length);
        return new DoubleBounds(values, values.clone());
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
