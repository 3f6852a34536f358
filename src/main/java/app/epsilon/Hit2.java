package app.epsilon;

/**
 * Immutable value; equality and hash code come from all three components.
 */
record Hit2(
        Vector position,
        int axis,
        Interval3 bounds
) {
}
