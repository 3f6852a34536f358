package app.epsilon;

/**
 * A feature that a client session has. BASE: every session that PlayerTracker opens.
 */
public enum ClientFeature {
    BASE
}
