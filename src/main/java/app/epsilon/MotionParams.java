package app.epsilon;

/**
 * The inputs of one simulated move: the horizontal offset (forward, strafe), the step direction
 * (scaleX, scaleY), whether the move is grounded, and the phase, the sign of the forward input.
 */
final class MotionParams {
    final double offsetX;

    final double offsetY;

    final double scaleX;

    final double scaleY;

    final boolean grounded;

    final int phase;

    MotionParams(double offsetX, double offsetY, double scaleX, double scaleY, boolean grounded, int phase) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.grounded = grounded;
        this.phase = phase;
    }

    int phase() {
        return phase;
    }

    // How far the move reaches along its input: the same signed step as phase.
    int depth() {
        return phase;
    }
}
