package app.epsilon;

/**
 * Record equality uses Double.compare, so NaN equals NaN and 0.0 differs from -0.0.
 */
record Vector2(double x, double y) {

}
