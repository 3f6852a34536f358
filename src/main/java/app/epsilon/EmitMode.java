package app.epsilon;

/**
 * How MoveResolver emits a move: DEFAULT, DIRECT (no state description or recording), GROUNDED
 * (the session stands on the ground) or SNAPSHOT (a sidebar snapshot of the state is kept).
 */
public enum EmitMode {
    DEFAULT,
    DIRECT,
    GROUNDED,
    SNAPSHOT
}
