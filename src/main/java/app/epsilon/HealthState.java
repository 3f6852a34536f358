package app.epsilon;

/**
 * The player's health as the server last told the client; full after a reset.
 */
final class HealthState {
    static final float FULL = 20.0f;

    private float health = FULL;

    void update(float health) {
        this.health = health;
    }

    void reset() {
        health = FULL;
    }

    float value() {
        return health;
    }
}
