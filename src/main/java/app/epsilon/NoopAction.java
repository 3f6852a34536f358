package app.epsilon;

/**
 * A componentless Action2; any two instances are equal, like EmptyAction2 but a distinct type.
 */
public record NoopAction() implements Action2 {
}
