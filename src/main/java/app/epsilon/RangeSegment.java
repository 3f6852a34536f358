package app.epsilon;

import java.util.List;

/**
 * A FloatRange2 whose keys are the floats' own FloatKeys keys, so for non-negative floats its keys
 * are indices of DoubleMath's index space. lower and upper are the bounds it was made with, samples
 * the values an operation on it is tried with (null for none). As the action of RangeSolver2 its
 * domain is its key set and its operation its samples.
 */
public record RangeSegment(IndexRangeSet rangeSet, float lower, float upper, float[] samples) implements FloatRange2 {
    /** Every non-negative float, with no samples: no constraint. */
    public static final RangeSegment NONE = new RangeSegment(
            IndexRangeSet.range(0, FloatKeys.toKey(Float.POSITIVE_INFINITY) + 1), 0.0f, Float.POSITIVE_INFINITY, null);
    /** What a clip that cannot be made gives: no constraint, as NONE. */
    public static final RangeSegment FALLBACK = NONE;

    public RangeSegment {
        FloatRange2.requireValid(rangeSet);
    }

    /**
     * The floats from lo to hi, with the given samples; null when there is none (lo above hi, or
     * either is NaN). One step is charged to stats, which may be null.
     */
    static RangeSegment create(float[] samples, float lo, float hi, StepCounter stats) {
        if (!(lo <= hi)) {
            return null;
        }
        if (stats != null) {
            stats.addBw(1);
        }
        return new RangeSegment(IndexRangeSet.range(FloatKeys.toKey(lo), FloatKeys.toKey(hi) + 1), lo, hi, samples);
    }

    /** A copy, so a caller may reorder it; null when there are no samples. */
    @Override
    public float[] samples() {
        return samples == null ? null : samples.clone();
    }

    /** The samples the operation is tried with. */
    float[] operation() {
        return samples();
    }

    IndexRangeSet domain() {
        return rangeSet;
    }

    /** The least float of the set. */
    float lowerBound() {
        return valueAt(rangeSet.first());
    }

    /** The greatest float of the set. */
    float upperBound() {
        return valueAt(rangeSet.endAt(rangeSet.rangeCount() - 1) - 1);
    }

    /** Whether value is one of the set's floats. */
    boolean accepts(float value) {
        return contains(value);
    }

    /** This segment narrowed to the keys of keys, which must leave some. */
    RangeSegment with(IndexRangeSet keys) {
        return withRangeSet(rangeSet.intersect(keys, null));
    }

    @Override
    public RangeSegment withRangeSet(IndexRangeSet rangeSet) {
        return new RangeSegment(rangeSet, lower, upper, samples);
    }

    @Override
    public boolean contains(float value) {
        return rangeSet.contains(FloatKeys.toKey(value));
    }

    @Override
    public float valueAt(int key) {
        return FloatKeys.fromKey(key);
    }

    /** The keys are indices of the index space, walked by binade. */
    @Override
    public List spans() {
        return FloatIndexSegment.SPANS;
    }

    /** The set's floats shifted by center, as the range between its shifted ends. */
    @Override
    public FloatRange2 clip(float center, StepCounter stats) {
        if (center == 0.0f) {
            return this;
        }
        RangeSegment shifted = create(samples, lowerBound() + center, upperBound() + center, stats);
        return shifted == null ? FALLBACK : shifted;
    }

    /** The number of floats from a up to b, both rounded to float; negative when b is below a. */
    @Override
    public int ulpDistance(double a, double b) {
        long steps = (long) FloatKeys.toKey((float) b) - FloatKeys.toKey((float) a);
        return Math.clamp(steps, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
}
