package app.epsilon;

import java.util.Arrays;

/**
 * The yaw differences a move may take: sorted, disjoint ranges kept as {low0, high0, low1, high1,
 * ...} in bounds, a padding that widens each range (the magnitude the ranges were computed from),
 * and the pitch offsets that eased sets. An empty interval allows nothing; an unbounded one allows
 * everything and is unconstrained.
 */
public record YawRanges(double[] bounds, double padding, double minOffset, double maxOffset, Options options) {
    /**
     * How Progress reads the interval: a disabled one allows nothing, a periodic one measures its
     * reach on the wrapped angle, and a padded one widens its extent by the padding.
     */
    public record Options(boolean isDisabled, boolean usesTransform, boolean isPadded) {
    }

    private static final Options DISABLED = new Options(true, false, false);
    private static final Options PLAIN = new Options(false, false, false);
    private static final Options PADDED = new Options(false, false, true);
    private static final Options PERIODIC = new Options(false, true, false);
    private static final double HALF_TURN = 180.0;

    private static final YawRanges EMPTY = new YawRanges(new double[0], 0, 0, 0, DISABLED);
    private static final YawRanges UNBOUNDED =
            new YawRanges(new double[]{Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY}, 0, 0, 0, PLAIN);

    public YawRanges {
        bounds = bounds.clone();
    }

    @Override
    public double[] bounds() {
        return bounds.clone();
    }

    public static YawRanges empty() {
        return EMPTY;
    }

    public static YawRanges unbounded() {
        return UNBOUNDED;
    }

    /**
     * No hidden turn gives the empty interval. A hidden turn leaves the yaw known only up to whole
     * turns, so it allows the full circle, measured on the wrapped angle.
     */
    public static YawRanges from(HiddenTurn turn) {
        return turn == HiddenTurn.NONE ? EMPTY : new YawRanges(new double[]{-HALF_TURN, HALF_TURN}, 0, 0, 0, PERIODIC);
    }

    /** The single range [low, high] padded by padding; an inverted or NaN range gives the empty interval. */
    public static YawRanges between(double low, double high, double padding) {
        if (!(low <= high)) return EMPTY;
        return new YawRanges(new double[]{low, high}, padding, 0, 0, PADDED);
    }

    /** The magnitude of an angle once wrapped into [-180, 180). */
    public static double transform(float angle) {
        return Math.abs(MathHelper.wrapAngle((double) angle));
    }

    /** True for the interval that allows every value. */
    public boolean isUnconstrained() {
        return bounds.length == 2 && bounds[0] == Double.NEGATIVE_INFINITY && bounds[1] == Double.POSITIVE_INFINITY;
    }

    /** The union of both intervals, ranges that overlap or touch merged; the larger padding is kept. */
    public YawRanges combine(YawRanges other) {
        if (options.isDisabled()) return other;
        if (other.options.isDisabled()) return this;
        double[] all = new double[bounds.length + other.bounds.length];
        System.arraycopy(bounds, 0, all, 0, bounds.length);
        System.arraycopy(other.bounds, 0, all, bounds.length, other.bounds.length);
        Integer[] order = new Integer[all.length / 2];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Double.compare(all[2 * a], all[2 * b]));
        double[] merged = new double[all.length];
        int size = 0;
        for (int i : order) {
            if (size > 0 && all[2 * i] <= merged[size - 1]) {
                merged[size - 1] = Math.max(merged[size - 1], all[2 * i + 1]);
            } else {
                merged[size++] = all[2 * i];
                merged[size++] = all[2 * i + 1];
            }
        }
        Options joined = new Options(false, options.usesTransform() || other.options.usesTransform(),
                options.isPadded() || other.options.isPadded());
        return new YawRanges(Arrays.copyOf(merged, size), Math.max(padding, other.padding), minOffset, maxOffset, joined);
    }

    /** The same ranges without the padding widening them. */
    public YawRanges narrowed() {
        if (options.isDisabled()) return this;
        return new YawRanges(bounds, 0, minOffset, maxOffset, new Options(false, options.usesTransform(), false));
    }

    /** Every range moved by delta. */
    public YawRanges shifted(double delta) {
        double[] moved = bounds.clone();
        for (int i = 0; i < moved.length; i++) moved[i] += delta;
        return new YawRanges(moved, padding, minOffset, maxOffset, options);
    }

    /** The same ranges, with the pitch offsets set to startEase and endEase. */
    public YawRanges eased(float startEase, float endEase) {
        return new YawRanges(bounds, padding, startEase, endEase, options);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof YawRanges other && Arrays.equals(bounds, other.bounds)
                && Double.compare(padding, other.padding) == 0 && Double.compare(minOffset, other.minOffset) == 0
                && Double.compare(maxOffset, other.maxOffset) == 0 && options.equals(other.options);
    }

    @Override
    public int hashCode() {
        return ((Arrays.hashCode(bounds) * 31 + Double.hashCode(padding)) * 31
                + Double.hashCode(minOffset) * 17 + Double.hashCode(maxOffset)) * 31 + options.hashCode();
    }

    @Override
    public String toString() {
        return "YawRanges" + Arrays.toString(bounds) + options;
    }
}
