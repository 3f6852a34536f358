package app.epsilon;

/**
 * A slot that shows one value.
 */
public record ValueReply(String value) implements Reply {
}
