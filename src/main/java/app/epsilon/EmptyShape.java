package app.epsilon;

/**
 * The placeholder that ranks lowest and is invisible; with no components all instances are equal.
 */
public record EmptyShape() implements Expression {
}
