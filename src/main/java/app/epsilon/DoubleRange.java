package app.epsilon;

/**
 * A range of doubles whose ends may each be open or closed. Each end is located to within the
 * spacing of doubles at that end, in at most STEPS bisection steps.
 */
record DoubleRange(double min, boolean minInclusive, double max, boolean maxInclusive) {
    private static final int STEPS = 64;

    // The single value v.
    static DoubleRange of(double v) {
        return new DoubleRange(v, true, v, true);
    }

    boolean isBelowUpper(double v) {
        return maxInclusive ? v <= max : v < max;
    }

    // Whether the lower end lies above v: IntervalSolver.mergeIntervals reads it as the region
    // where the value is out of range, below it.
    boolean isAboveLower(double v) {
        return minInclusive ? v < min : v <= min;
    }

    double upperTolerance() {
        return Math.ulp(max);
    }

    double lowerTolerance() {
        return Math.ulp(min);
    }

    int upperSteps() {
        return STEPS;
    }

    int lowerSteps() {
        return STEPS;
    }
}
