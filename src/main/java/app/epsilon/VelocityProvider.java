package app.epsilon;

/**
 * Something that yields a velocity for a given tick.
 */
interface VelocityProvider {
    /** Velocity at {@code tick}. */
    Vec3 velocity(long tick);
}
