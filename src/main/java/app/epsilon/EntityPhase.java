package app.epsilon;

/**
 * Where the player's data stands in a simulated step: still moving, or settled once the step is
 * committed.
 */
public enum EntityPhase {
    MOVING,
    SETTLED
}
