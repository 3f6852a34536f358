package app.epsilon;

/**
 * Block holding an x and y integer pair.
 */
public record IntPair5(int x, int y) implements Block {
}
