package app.epsilon;

/**
 * How sure the aim check is about a player's rotations, from certain cheating to clean.
 */
public enum AimVerdict {
    CERTAIN,
    PROBABLE,
    SUSPICIOUS,
    CLEAN
}
