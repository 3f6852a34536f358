package app.epsilon;

/**
 * Same shape as BlockPosition, but not an ReplayedAction, so the two types are not interchangeable.
 */
public record BlockVector(int x, int y, int z) {
    // As a slot range PlayerData reads the three values as start, end and cursor, in that order.
    int start() {
        return x;
    }

    int end() {
        return y;
    }

    int cursor() {
        return z;
    }
}
