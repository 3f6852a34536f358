/*
 * An Expression with no components; all instances are equal.
 */
package app.epsilon;

public record EmptyOption() implements Expression {
}
