package app.epsilon;

/**
 * The fluid a snapshot was taken in.
 */
public enum Fluid {
    NONE,
    WATER,
    LAVA
}
