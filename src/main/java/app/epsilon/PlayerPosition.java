package app.epsilon;

/**
 * Where the player is, as last moved to; the origin until the first move.
 */
final class PlayerPosition {
    private Vec3 current = new Vec3(0, 0, 0);

    Vec3 current() {
        return current;
    }

    void moveTo(Vec3 position) {
        current = position;
    }
}
