package app.epsilon;

/**
 * The fluid the player touches; a respawn clears it to NONE.
 */
public enum FluidContact {
    NONE
}
