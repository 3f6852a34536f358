package app.epsilon;

/**
 * Pairs a holder with a point. This is the result type of NodeLoader.findEntry.
 */
public record NbtPair(
    NbtHolder holder,
    Point point
) {

}
