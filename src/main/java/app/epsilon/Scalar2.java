package app.epsilon;

/**
 * Equality follows Double.compare, not ==, for the wrapped double.
 */
record Scalar2(
        double value
) {
}
