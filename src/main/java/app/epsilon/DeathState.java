package app.epsilon;

/**
 * Whether PlayerData holds the player alive or dead; a respawn sets it back to ALIVE.
 */
public enum DeathState {
    ALIVE,
    DEAD
}
