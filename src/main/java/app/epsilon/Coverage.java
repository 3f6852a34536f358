package app.epsilon;

/**
 * Tests an index of the float index space (see DoubleMath) against a range of values.
 */
public final class Coverage {
    private Coverage() {
    }

    /** Whether the float at index lies in [low, high]; a negative index has no float. */
    public static boolean within(int index, double low, double high) {
        if (index < 0) {
            return false;
        }
        double value = DoubleMath.floatAt(index);
        return value >= low && value <= high;
    }
}
