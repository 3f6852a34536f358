package app.epsilon;

/**
 * What a sample of the run records for a player: position, rotation and ground flag, the vehicle
 * chain it rides (null when it rides nothing) and the frame it was taken with.
 */
record PlacedSnapshot(double x, double y, double z, float yaw, float pitch, boolean onGround, AimCandidate vehicle,
                      Frame2 frame) {

    static PlacedSnapshot of(PredictionPlayer player, Frame2 frame) {
        NodeState state = player.physics;
        return new PlacedSnapshot(state.posX, state.posY, state.posZ, state.yaw, state.pitch, state.onGround,
                AimCandidate.fromTree(player), frame);
    }
}
