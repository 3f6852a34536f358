package app.epsilon;

/**
 * Puts a simulated player where a placement's body says it is.
 */
final class PathPlanner {
    private PathPlanner() {
    }

    /**
     * Moves the physics state to the position, takes the position's rotation vector as its motion
     * and its scale as its scale.
     */
    static void applyState(NodeState physics, Transform2 position) {
        physics.setPosition(position.positionX(), position.positionY(), position.positionZ());
        physics.setVelocity(position.rotationX(), position.rotationY(), position.rotationZ());
        physics.scale = position.scale();
    }
}
