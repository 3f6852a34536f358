package app.epsilon;

/**
 * The mode of an Identity. Sessions that PlayerTracker opens and identities built without a mode
 * use DEFAULT.
 */
public enum Kind3 {
    DEFAULT
}
