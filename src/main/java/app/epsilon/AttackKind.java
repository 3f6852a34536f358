package app.epsilon;

/**
 * Stage of a dig or attack action, as a Frame carries it.
 */
public enum AttackKind {
    START,
    CANCEL,
    FINISH,
    STOP
}
