package app.epsilon;

/**
 * Where a state stood and looked before a move along a placement's segments, so that the move
 * can put it back there (NodeState.captureIndex and applyIndex).
 */
record CaptureIndex(double x, double y, double z, float yaw, float pitch) {
}
