package app.epsilon;

/**
 * The tolerance that allows every value: Shape3.DEFAULT.
 */
public enum UnboundedTolerance implements Shape3 {
    INSTANCE;

    @Override
    public YawRanges scale(float s) {
        // Nothing is ruled out at any scale.
        return YawRanges.unbounded();
    }

    @Override
    public float length() {
        return 0.0f;
    }

    @Override
    public boolean matches(Shape3 other) {
        return other == INSTANCE;
    }
}
