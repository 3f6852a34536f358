package app.epsilon;

/**
 * Two pairs are equal only when both components match.
 */
public record Pair2(int first, int second) implements Block {
}
