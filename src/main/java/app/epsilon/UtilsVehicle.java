package app.epsilon;

/**
 * Vehicle checks on a predicted player.
 */
final class UtilsVehicle {

    private UtilsVehicle() {
    }

    /** Whether the player rides a vehicle that the vehicle handler must move. */
    static boolean applies(PredictionPlayer player) {
        return player.physics.vehicle != null || player.physics.passenger;
    }
}
