package app.epsilon;

/** Where a point lies against a set of cuts. */
enum PointKind {
    NONE,
    INSIDE,
    BOUNDARY
}
