package app.epsilon;

/**
 * Shared interval settings. normRange holds the lowest and highest length a direction vector may
 * have; IntervalMath reads it at call time.
 */
final class IntervalState {
    static final double[] normRange = {1.0, 1.0};

    private IntervalState() {}
}
