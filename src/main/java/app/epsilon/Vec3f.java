package app.epsilon;

/**
 * Record equality compares floats like Float.compare: NaN equals NaN, and 0.0 differs from -0.0.
 */
public record Vec3f(float x, float y, float z) {
}
