package app.epsilon;

/**
 * How the bounds of a {@link ShapeFlags} are read: no bounds (UNBOUNDED), one exact value (EXACT),
 * or a range from low to high (BOUNDED), which is closed when both ends meet.
 */
public enum ShapeKind {
    UNBOUNDED,
    EXACT,
    BOUNDED
}
