package app.epsilon;

/**
 * Same shape as BlockPosition, but not an Action2, so the two types are not interchangeable.
 */
public record BlockVector(int x, int y, int z) {
}
