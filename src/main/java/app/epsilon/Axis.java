package app.epsilon;

import java.util.List;

/**
 * Numbers the floats of one half of the float line in ascending order: NEGATIVE from -infinity up
 * to -0.0, POSITIVE from 0.0 up to +infinity, each by position 0 to LAST. Position p names the
 * cell from the float at p to the float at p + 1 (the last cell is the single float at LAST).
 */
public enum Axis {
    NEGATIVE,
    POSITIVE;

    static final int COUNT = values().length;

    // Positions run up to the bits of +infinity.
    static final long LAST = Float.floatToRawIntBits(Float.POSITIVE_INFINITY);

    // The float at position p.
    float valueAt(long p) {
        return this == POSITIVE
                ? Float.intBitsToFloat((int) p)
                : -Float.intBitsToFloat((int) (LAST - p));
    }

    // The position of v, which must lie in this half (-0.0 and 0.0 belong to their own halves).
    long positionOf(float v) {
        int bits = Float.floatToRawIntBits(Math.abs(v));
        return this == POSITIVE ? bits : LAST - bits;
    }

    float first(long p) {
        return valueAt(p);
    }

    float second(long p) {
        return valueAt(Math.min(p + 1, LAST));
    }

    float lowerBound(long p) {
        return first(p);
    }

    float upperBound(long p) {
        return second(p);
    }

    float cellMin(long p) {
        return first(p);
    }

    float cellMax(long p) {
        return second(p);
    }

    float firstAt(long p) {
        return first(p);
    }

    float secondAt(long p) {
        return second(p);
    }

    float xAt(long p) {
        return first(p);
    }

    float yAt(long p) {
        return second(p);
    }

    static boolean isInvalid(Range range) {
        return Double.isNaN(range.min()) || Double.isNaN(range.max()) || range.isEmpty();
    }

    // Only ranges whose ends are floats can be numbered.
    static boolean isUnsupported(Range range) {
        return (float) range.min() != range.min() || (float) range.max() != range.max();
    }

    /**
     * The positions [start, end] of the range's floats that lie in this half, by sign bit (-0.0 is
     * in NEGATIVE, 0.0 in POSITIVE): none, or one span.
     */
    List spansOf(Range range) {
        float min = (float) range.min(), max = (float) range.max();
        if (this == NEGATIVE) {
            if (!signed(min)) {
                return List.of();
            }
            return List.<long[]>of(new long[] {positionOf(min), positionOf(signed(max) ? max : -0.0f)});
        }
        if (signed(max)) {
            return List.of();
        }
        return List.<long[]>of(new long[] {positionOf(signed(min) ? 0.0f : min), positionOf(max)});
    }

    private static boolean signed(float v) {
        return Float.floatToRawIntBits(v) < 0;
    }
}
