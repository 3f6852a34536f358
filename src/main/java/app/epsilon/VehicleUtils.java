package app.epsilon;

import java.util.List;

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

    /**
     * The branch of a riding player after its tick: the copy that the world's tick moved, or the
     * player itself when the tick left it in place.
     */
    // The branches the last brushing fork made, handed out again by splitTargets; null when none.
    private List<PredictionPlayer> targets;

    /**
     * Forks a brushing player over the branches its step arrived at: a branch whose START and END
     * controls lie in the span goes on with the maneuver, any other stops it. The branches are
     * kept as the split targets.
     */
    List branch(PredictionPlayer player, List<PredictionPlayer> moves, ac.epsilon.Progress span,
                ManeuverResult maneuver) {
        for (PredictionPlayer move : moves) {
            NodeState state = move.physics;
            if (span.contains(state.control(ControlSlot.START), state.control(ControlSlot.END))) {
                state.setManeuver(maneuver);
            } else {
                state.clearManeuver();
            }
        }
        targets = List.copyOf(moves);
        return targets;
    }

    /** The branches of the last brushing fork, or null when there are none. */
    List splitTargets(PredictionPlayer player) {
        return targets;
    }

    /** Forgets the branches of the last brushing fork. */
    void reset() {
        targets = null;
    }

    List handle(PredictionPlayer player, PredictionPlayer moved) {
        NodeState from = player.physics;
        NodeState to = moved.physics;
        if (to.posX == from.posX && to.posY == from.posY && to.posZ == from.posZ) {
            return List.of(player);
        }
        return List.of(moved);
    }
}
