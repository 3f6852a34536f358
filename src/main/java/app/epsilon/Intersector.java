package app.epsilon;

/**
 * Carries the samples of a path along a move: value v takes a point by v times the move's
 * horizontal direction (CurveSolver.tangentDirection), as ObstacleEvaluator does.
 */
final class Intersector {
    private final MotionParams motion;

    Intersector(MotionParams motion) {
        this.motion = motion;
    }

    /** Values can be told apart only when the move has a horizontal direction. */
    boolean isAvailable() {
        double[] direction = CurveSolver.tangentDirection(motion);
        return direction[0] != 0 || direction[1] != 0;
    }

    /**
     * Writes into out (indices 0, 1 and 2) where the middle of [low, high] takes the point
     * (x, y, z).
     */
    void project(double x, double y, double z, float low, float high, double[] out) {
        Vec3 point = new Vec3(x, y, z);
        Vec3 moved = CurveSolver.shapeAt(new Point32(x, y, z), point, motion, low, high);
        out[0] = moved.x();
        out[1] = moved.y();
        out[2] = moved.z();
    }
}
