package app.epsilon;

/**
 * Stage of a dig or attack action, as a Frame carries it. START, PROGRESS, FINISH and CANCEL are
 * the stages that DiggingSwitchMap maps, in its order; STOP has no case in InteractionHandler.
 */
public enum AttackKind {
    START,
    PROGRESS,
    FINISH,
    CANCEL,
    STOP
}
