package app.epsilon;

/**
 * A handler that changes nothing: the shared entry of entity status 9.
 */
public record Empty() {
}
