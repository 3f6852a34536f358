package app.epsilon;

/**
 * How Reach tests a distance: against both bounds, against minRange squared, or not at all.
 */
public enum ReachMode {
    LINEAR,
    SQUARED,
    FIXED
}
