package app.epsilon;

/**
 * A handler that marks the end of the handlers before it, queued after an {@link Interact}.
 */
public record Sentinel() {
}
