package app.epsilon;

/**
 * Equality and hashing cover all five int components.
 */
public record BlockActionEvent(int start, int end, int step, int column, int kind) implements Block {
}
