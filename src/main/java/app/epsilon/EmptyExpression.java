package app.epsilon;

/**
 * A verdict that PacketStateTracker.submit takes at once; with no components all instances are
 * equal.
 */
public record EmptyExpression() implements Expression {
}
