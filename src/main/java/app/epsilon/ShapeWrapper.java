/*
 * Record holding a single LocationRecord and exposing it as an Expression.
 */
package app.epsilon;

public record ShapeWrapper(LocationRecord delegate) implements Expression {
}
