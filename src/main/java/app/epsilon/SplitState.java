package app.epsilon;

/**
 * One of the outcomes a move splits into: the position, motion and ground flag that the branch
 * taking this outcome ends with.
 */
record SplitState(double x, double y, double z, double motionX, double motionY, double motionZ, boolean onGround) {

    void applyTo(NodeState state) {
        state.setPosition(x, y, z);
        state.setVelocity(motionX, motionY, motionZ);
        state.onGround = onGround;
    }
}
