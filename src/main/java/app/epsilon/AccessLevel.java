package app.epsilon;

/**
 * What StateRegistry keeps for a player. DEFAULT is not stored; a bypassed user reads BYPASSED.
 */
public enum AccessLevel {
    DEFAULT,
    BYPASSED;

    /** The level as it applies while the user is bypassed. */
    public AccessLevel bypassed() {
        return BYPASSED;
    }
}
