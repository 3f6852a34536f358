package app.epsilon;

/**
 * Float helpers for reconstructing angles from their scaled float values.
 */
final class Angles {

    private Angles() {
    }

    /** Two floats are close when they differ by at most one float step at the larger of them. */
    static boolean isClose(float a, float b) {
        return Math.abs(a - b) <= Math.ulp(Math.max(Math.abs(a), Math.abs(b)));
    }

    /** A scale and half-width can form a range when both are finite and the width is not negative. */
    static boolean isValid(float scale, float halfWidth) {
        return Float.isFinite(scale) && Float.isFinite(halfWidth) && halfWidth >= 0;
    }

    /** The rounding a float computation can add at the given magnitude: one float step there. */
    static double margin(double magnitude) {
        return Math.ulp((float) magnitude);
    }

    /** The distance from the scale to the half-width, in float steps of the scale. */
    static double spread(float scale, float halfWidth) {
        return Math.abs((double) scale - halfWidth) + Math.ulp(scale);
    }

    /** Whether the scale lies at least the given number of half turns (180 degrees) from the width. */
    static boolean reaches(float scale, float halfWidth, int halfTurns) {
        return Math.abs((double) scale - halfWidth) >= 180.0 * halfTurns;
    }
}
