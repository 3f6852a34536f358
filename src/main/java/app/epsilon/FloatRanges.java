package app.epsilon;

/**
 * The limits of the float index space (see DoubleMath): indices run from 0.0 up to +Infinity.
 */
public final class FloatRanges {
    /** 0.0, the lowest float with an index. */
    public static final float LOWER_LIMIT = 0.0f;

    private FloatRanges() {
    }

    /**
     * The indices of the two limit floats, 0.0 and +Infinity, that lie in [lower, upper]; empty
     * when there is no boundary to reach them. The floats strictly between the limits are left to
     * the caller.
     */
    public static IndexRangeSet cover(Boundary[] boundaries, float lower, float upper) {
        IndexSink sink = new IndexSink();
        if (boundaries.length > 0) {
            if (lower <= LOWER_LIMIT && upper >= LOWER_LIMIT) {
                sink.add(DoubleMath.indexOf(LOWER_LIMIT));
            }
            if (upper == Float.POSITIVE_INFINITY) {
                sink.add(DoubleMath.INFINITY_INDEX);
            }
        }
        return sink.build();
    }
}
