package app.epsilon;

/**
 * A step applied to a HandSide: START begins a fresh state, RESET drops it, RENEW and PIN renew
 * it, and only PIN marks the renewed state pinned.
 */
public enum Transition {
    START,
    RENEW,
    PIN,
    RESET
}
