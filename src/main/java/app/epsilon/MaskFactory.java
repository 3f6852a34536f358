package app.epsilon;

import java.util.List;

/**
 * Builds the goal masks that a RouteSearch looks for, and tells the movement states that rule a
 * route search out.
 */
final class MaskFactory {

    private MaskFactory() {
    }

    /** A mask of the goal column's entries; an empty column matches nothing. */
    static java.util.Set<Object> create(List goalColumn) {
        return java.util.Set.copyOf(goalColumn);
    }

    static boolean isFallFlying(PredictionPlayer player) {
        return player.physics.fallFlying;
    }

    /** Whether the player clings to something climbable: it collides sideways while not on the ground. */
    static boolean onClimbable(PredictionPlayer player) {
        NodeState state = player.physics;
        return state.horizontalCollision && !state.onGround && state.motionY >= 0;
    }
}
