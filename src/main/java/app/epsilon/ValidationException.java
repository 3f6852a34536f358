/*
 * Checked exception carrying only a message; only package code constructs it.
 */
package app.epsilon;

/**
 * validation exception
 */
public final class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    ValidationException(String message) {
        super(message);
    }
}
