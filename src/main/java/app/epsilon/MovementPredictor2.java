package app.epsilon;

/**
 * Moves a physics state by its motion and updates its ground flag afterwards.
 */
final class MovementPredictor2 {

    private MovementPredictor2() {
    }

    /** Moves the state by its motion; the position before is kept as the base. */
    static void moveEntity(NodeState state, World level) {
        state.commit();
        state.setPosition(state.posX + state.motionX, state.posY + state.motionY, state.posZ + state.motionZ);
        state.movements = java.util.List.of();
    }

    /**
     * Updates the ground flag: a state that moved down by less than it asked to, or that is held
     * in place, stands on the ground.
     */
    static void updateFlag(NodeState state, World level) {
        double dy = state.posY - state.baseY;
        state.onGround = state.motionY < 0 && dy > state.motionY || state.isLocked();
        state.collided = dy != state.motionY;
    }
}
