package app.epsilon;

/** How much of a region a shape fills: nothing, part of it, or all of it. */
enum ShapeResult {
    EMPTY,
    PARTIAL,
    FULL
}
