package app.epsilon;

/**
 * A {@code Boolean} flag paired with an {@code int[]} index buffer.
 */
record FlaggedIndices(Boolean flag, int[] indices) {}
