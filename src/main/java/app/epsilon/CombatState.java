package app.epsilon;

/**
 * Whether the player's combat is open, blocked by a blocking dialog, or pending a non-default one.
 */
enum CombatState {
    OPEN,
    BLOCKED,
    PENDING
}
