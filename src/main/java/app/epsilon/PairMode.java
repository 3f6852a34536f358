package app.epsilon;

/**
 * Whether a resolve also runs the paired branch of the session.
 */
public enum PairMode {
    SINGLE,
    PAIRED
}
