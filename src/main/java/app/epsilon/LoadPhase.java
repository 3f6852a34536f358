package app.epsilon;

/**
 * How far the client has loaded the world after a join or respawn: a queued load becomes
 * LOADING when PlayerData starts it, and LOADED once the client is in; NONE after a reset.
 */
public enum LoadPhase {
    NONE,
    QUEUED,
    LOADING,
    LOADED
}
