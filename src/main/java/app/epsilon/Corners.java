package app.epsilon;

/** The four bound expressions of one axis: the box's two sides, then the shape's two sides. */
record Corners(Vector first, Vector second, Vector third, Vector fourth) {
}
