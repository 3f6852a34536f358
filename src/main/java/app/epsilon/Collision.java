package app.epsilon;

/**
 * A pending move checked against the trajectory of an obstacle: the curve it follows, whether it
 * matched the current trajectory already, the motion it moves with and whether the state was
 * frozen.
 */
final class Collision {
    /** outcome() of a move that must be rolled back. */
    static final long ROLLBACK = -1;

    private final Series trajectory;
    private final FloatSet curve;
    private final boolean matches;
    private final MotionParams motion;
    private final boolean frozen;

    Collision(Series trajectory, FloatSet curve, boolean matches, MotionParams motion, boolean frozen) {
        this.trajectory = trajectory;
        this.curve = curve;
        this.matches = matches;
        this.motion = motion;
        this.frozen = frozen;
    }

    Series trajectory() {
        return trajectory;
    }

    FloatSet curve() {
        return curve;
    }

    /** ROLLBACK for a frozen state or a trajectory with nothing left; else the curve's mode. */
    long outcome() {
        return frozen || trajectory == null || trajectory.end() < trajectory.start() ? ROLLBACK : curve.mode();
    }

    /** The point of the trajectory at a mark, clamped to its samples 0 to end() - 1. */
    Vec3 pointAt(long mark, StepCounter counter) {
        long clamped = Math.max(0, Math.min(trajectory.end() - 1, mark));
        return trajectory.sampleAt(clamped, counter);
    }

    /** The first point of the trajectory when the move has not matched it yet; else null. */
    Vec3 hit(StepCounter counter) {
        return matches ? null : trajectory.sampleAt(0, counter);
    }
}
