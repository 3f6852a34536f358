package app.epsilon;

/**
 * A vehicle the riding player makes jump (NodeState.jumpableVehicle): a charge only starts while
 * its jump cooldown is 0.
 */
interface JumpableVehicle {

    /** The ticks left before the vehicle can jump again. */
    int jumpCooldown();
}
