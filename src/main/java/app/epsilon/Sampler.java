package app.epsilon;

/**
 * Maps a position to a point and a position range to its bounds.
 */
interface Sampler {

    Vec3 pointAt(long t, StepCounter ctx);

    /**
     * <p>Default returns 0.</p>
     */
    default int priority() {
        return 0;
    }

    /**
     * Bounds over the inclusive range {@code [startT, endT]}.
     */
    BoundingBox2 boundsAt(long startT, long endT, StepCounter ctx);
}
