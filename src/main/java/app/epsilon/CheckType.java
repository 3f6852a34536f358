package app.epsilon;

/**
 * The kind a world view resolves for a session (CheckContext.type). PlayerData shifts the
 * item-use chains only by a PRIMARY one; AttackRangeSolver packs the kind of each hotbar slot
 * into its mask.
 */
public enum CheckType {
    PRIMARY,
    SECONDARY
}
