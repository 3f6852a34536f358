package app.epsilon;

/**
 * Told of each step of a simulated player tick, in the order the steps run; a state without a
 * tracer (null) is moved without telling anyone.
 */
interface MoveTracer {
    void onAddVelocity(double x, double y, double z);

    void onFallDistance(double distance);

    void onPush(NodeState state);

    /** The velocity before the dead-zone clamp. */
    void onDeadzone(double x, double y, double z);

    void onGlideCheck(double motionY, double fallDistance);

    void onSwimPitch(double lookY, double drag);

    void onTravel();

    void onFlightDamp(double factor);

    /** lastBlock holds x, y and z of the last block, or is null without one. */
    void onBlockCheck(boolean onGround, int[] lastBlock, boolean atCheckpoint);

    void onCountdown(double value);

    void onTickEnd();

    void onPostTick();
}
