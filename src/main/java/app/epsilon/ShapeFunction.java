package app.epsilon;

/**
 * A parametric surface that maps four float coordinates to a {@link Vec3}.
 */
@FunctionalInterface
interface ShapeFunction {
    Vec3 member(float localCounterSegment, float localLengthSegment, float openCounter, float openLength);

    /**
     * <p>Default: {@code false}.</p>
     */
    default boolean isClosed() {
        return false;
    }

    /**
     * <p>Default: {@code 0}.</p>
     */
    default int priority() {
        return 0;
    }
}
