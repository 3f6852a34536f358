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

    /**
     * The faces of the player's box that touch a block, one bit per face index (0 down, 1 up,
     * 2 north, 3 south, 4 west, 5 east): the bottom while on the ground, the top when the move hit
     * a ceiling, and each side that stopped the last move. A side counts only when the region,
     * which holds the blocks looked up, reaches past the player on that side.
     */
    static int computeMask(PredictionPlayer player, ReachRegion region) {
        NodeState state = player.physics;
        int mask = 0;
        if (state.onGround) {
            mask |= 1;
        } else if (state.verticalCollision) {
            mask |= 1 << 1;
        }
        Vec3 move = state.movedBy;
        if (state.horizontalCollision && move != null) {
            if (move.z() < 0 && region.minZ < state.posZ) {
                mask |= 1 << 2;
            }
            if (move.z() > 0 && region.maxZ > state.posZ) {
                mask |= 1 << 3;
            }
            if (move.x() < 0 && region.minX < state.posX) {
                mask |= 1 << 4;
            }
            if (move.x() > 0 && region.maxX > state.posX) {
                mask |= 1 << 5;
            }
        }
        return mask;
    }

    /** Whether the player clings to something climbable: it collides sideways while not on the ground. */
    static boolean onClimbable(PredictionPlayer player) {
        NodeState state = player.physics;
        return state.horizontalCollision && !state.onGround && state.motionY >= 0;
    }
}
