package app.epsilon;

/**
 * A move that carries on from step to step (NodeState.physics; null when the move is not
 * continuous). Its flag is the ground flag that the collider last set for it.
 */
final class ContinuousMove {
    boolean flag;

    void setFlag(boolean flag) {
        this.flag = flag;
    }
}
