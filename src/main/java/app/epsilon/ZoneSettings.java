package app.epsilon;

/**
 * Scales of the two zone axes that ZoneChecker divides its distance limits by.
 */
final class ZoneSettings {
    static final float[] scales = {1.0f, 1.0f};

    private ZoneSettings() {}
}
