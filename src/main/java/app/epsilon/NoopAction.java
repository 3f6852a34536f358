package app.epsilon;

/**
 * A componentless ReplayedAction; any two instances are equal, like EmptyAction2 but a distinct type.
 */
public record NoopAction() implements ReplayedAction {
}
