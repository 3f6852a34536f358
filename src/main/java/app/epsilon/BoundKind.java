package app.epsilon;

/**
 * Which values an anchor of a FloatSpan keeps: all of them, only the bounded ones, or only the
 * unbounded ones (see FloatSpan.matchesKind).
 */
public enum BoundKind {
    ANY,
    BOUNDED,
    UNBOUNDED
}
