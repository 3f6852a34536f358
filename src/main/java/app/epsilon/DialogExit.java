package app.epsilon;

/**
 * How a dialog left a side: UNCHANGED, or BLOCKING while the dialog keeps blocking.
 */
public enum DialogExit {
    UNCHANGED,
    BLOCKING
}
