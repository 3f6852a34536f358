package app.epsilon;

/**
 * One stretch [start, end] of an axis: visible tells whether the tested bound lies in range there,
 * and constraint is the sensor that decides it where neither outcome is certain (else null).
 */
record AxisInterval(double start, double end, boolean visible, Constraint constraint) {

    // A span where the bound is in range reaches the sweep's end.
    boolean endInclusive() {
        return visible;
    }

    Constraint bounds() {
        return constraint;
    }
}
