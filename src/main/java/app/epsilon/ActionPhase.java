package app.epsilon;

/**
 * The phase of the client's packets that an action belongs to, in the order the phases may
 * come: PlayerInfo keeps the furthest one reached (NONE at first), and an action of an earlier
 * phase yields PlayerData's ordering message. An item action counts as ITEM_ACTION only once
 * CONNECTION is reached, and the phases after EMPTY_ACTION mark the tracker dead.
 */
public enum ActionPhase {
    NONE,
    RESET,
    FRAME,
    EMPTY_ACTION,
    EARLY_ITEM_ACTION,
    CONNECTION,
    ITEM_ACTION,
    WRAPPER,
    WRAPPER_IMPOSSIBLE
}
