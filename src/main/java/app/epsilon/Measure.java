package app.epsilon;

/**
 * A world-border update that a {@link SmoothCursor} applies: the full state, a new centre, a new
 * size at once, or a size change spread over time.
 */
public sealed interface Measure permits WorldBorderInit, Pair, Scalar, BorderSizeLerp {
}
