package app.epsilon;

/**
 * The horizontal part of a move as a function of its value t: along axis 0 (x) the offset is
 * t * scaleAt(0), along the other axis (z) t * scaleAt(z). enabled is false when the move has no
 * horizontal part.
 */
final class Interpolator {
    final boolean enabled;

    private final double scaleX;

    private final double scaleZ;

    private Interpolator(double scaleX, double scaleZ) {
        this.scaleX = scaleX;
        this.scaleZ = scaleZ;
        this.enabled = scaleX != 0 || scaleZ != 0;
    }

    static Interpolator of(MotionParams params) {
        double[] dir = CurveSolver.tangentDirection(params);
        return new Interpolator(dir[0], dir[1]);
    }

    double scaleAt(int axis) {
        return axis == 0 ? scaleX : scaleZ;
    }

    // The axis the move changes most along, so that solving for t divides by the larger scale.
    int axis() {
        return Math.abs(scaleX) >= Math.abs(scaleZ) ? 0 : 2;
    }

    double offsetAt(int axis, float t) {
        return t * scaleAt(axis);
    }

    // The largest offset for t in [t0, t1].
    double offsetAt(int axis, float t0, float t1) {
        return Math.max(offsetAt(axis, t0), offsetAt(axis, t1));
    }

    // The smallest offset for t in [t0, t1].
    double shiftAt(int axis, float t0, float t1) {
        return Math.min(offsetAt(axis, t0), offsetAt(axis, t1));
    }
}
