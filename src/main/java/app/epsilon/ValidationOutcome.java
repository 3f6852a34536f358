package app.epsilon;

/**
 * validation result
 */
public record ValidationOutcome(boolean valid, RemoteEntry expected, String message, RemoteEntry actual) {
}
