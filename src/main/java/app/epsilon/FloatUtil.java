package app.epsilon;

/** Small numeric helpers used by the collision and movement code. */
final class FloatUtil {
    private FloatUtil() {
    }

    /** The largest int not above value; out-of-range values saturate as the cast does. */
    static int floorToInt(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    static int floor(double value) {
        return floorToInt(value);
    }

    static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    static double square(double value) {
        return value * value;
    }

    static double lengthSquared(double x, double y, double z) {
        return x * x + y * y + z * z;
    }

    /** Wraps an angle in degrees into [-180, 180). */
    static float normalize(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /**
     * The value congruent to anchor modulo width that lies nearest to pivot. A zero width leaves
     * anchor unchanged.
     */
    static double snap(double pivot, float width, float anchor) {
        if (width == 0.0F) {
            return anchor;
        }
        return anchor + width * Math.rint((pivot - anchor) / width);
    }
}
