package app.epsilon;

/**
 * Vehicle checks on a predicted player, and the vehicle handler that a MovementContext hands on.
 */
final class VehicleUtils {

    /** Whether the player rides a vehicle that the vehicle handler must move. */
    static boolean applies(PredictionPlayer player) {
        return player.physics.vehicle != null || player.physics.passenger;
    }

    /** Whether the player sits in a vehicle: the same test as applies. */
    static boolean isInVehicle(PredictionPlayer player) {
        return applies(player);
    }
}
