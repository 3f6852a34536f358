package app.epsilon;

/**
 * Small float tests of the search code: exact matches, nearness in float steps, and windows.
 */
final class Floats {
    private Floats() {
    }

    /** Whether value is target under float ==, so NaN matches nothing and -0.0 matches 0.0. */
    static boolean matches(float value, float target) {
        return value == target;
    }

    /** Whether a and b lie at most steps representable floats apart; false when either is NaN. */
    static boolean near(float a, float b, int steps) {
        if (Float.isNaN(a) || Float.isNaN(b)) {
            return false;
        }
        return Math.abs((long) FloatKeys.toKey(a) - FloatKeys.toKey(b)) <= steps;
    }

    /**
     * The window [center - halfWidth, center + halfWidth], or null when center is not finite or
     * halfWidth is not a finite non-negative width.
     */
    static float[] zoneAround(float center, float halfWidth) {
        if (!Float.isFinite(center) || !Float.isFinite(halfWidth) || halfWidth < 0) {
            return null;
        }
        return new float[] {center - halfWidth, center + halfWidth};
    }

    /** value when it lies in [low, high], else NaN. */
    static float valueInRange(float low, float high, float value) {
        return value >= low && value <= high ? value : Float.NaN;
    }
}
