package app.epsilon;

/**
 * A range of positions from start to end.
 */
public record LongRange(long start, long end) {
}
