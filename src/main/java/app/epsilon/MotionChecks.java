package app.epsilon;

/**
 * Movement state checks on a predicted player.
 */
final class MotionChecks {

    private MotionChecks() {
    }

    static boolean isSwimming(PredictionPlayer player) {
        return player.physics.isSwimming();
    }
}
