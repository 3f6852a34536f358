package app.epsilon;

/**
 * Integer block coordinates as an Action2; instances are equal only when all three axes match.
 */
public record BlockPosition(int x, int y, int z) implements Action2 {
}
