package app.epsilon;

/**
 * Plans where a move that bounced off an obstacle stops.
 */
final class StopPlanner {

    private StopPlanner() {
    }

    /**
     * Stops on the trajectory: at its end when the move already follows it, else at its start.
     */
    static Stop plan(Series trajectory, boolean matches, FloatSet curve, Point32 from, MotionParams motion, Point32 target,
                     StepCounter counter) {
        long mark = matches ? trajectory.end() : trajectory.start();
        return new Stop(trajectory.sampleAt(mark, counter), curve.advance(mark, counter));
    }

    /** Stops at the base position, with the curve advanced by the distance to the target. */
    static Stop planFrom(Vec3 base, FloatSet curve, Point32 from, MotionParams motion, Point32 target,
                         StepCounter counter) {
        double dx = target.x() - from.x();
        double dy = target.y() - from.y();
        double dz = target.z() - from.z();
        long mark = Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
        return new Stop(base, curve.advance(mark, counter));
    }
}
