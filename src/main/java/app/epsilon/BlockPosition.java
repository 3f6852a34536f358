package app.epsilon;

/**
 * Integer block coordinates as an ReplayedAction; instances are equal only when all three axes match.
 */
public record BlockPosition(int x, int y, int z) implements ReplayedAction {
}
