package app.epsilon;

/** One tick of a contour: whether it crosses the origin, and its bounds (NaN where absent). */
record Viewport(boolean crossesOrigin, double lowerBound, double upperBound) {
}
