package app.epsilon;

/**
 * How a dialog left a side: UNCHANGED, BLOCKING while the dialog keeps blocking, or by a CUSTOM,
 * ACK or CLAIM action, each of which sets PlayerData's sprint ticks its own way.
 */
public enum DialogExit {
    UNCHANGED,
    BLOCKING,
    CUSTOM,
    ACK,
    CLAIM
}
