package app.epsilon;

/**
 * Which yaw NodeState.getAngle reads: the current one, or the last one the client reported.
 */
public enum RotationSource {
    CURRENT,
    LAST
}
