/*
 * A record with no components that implements Expression.
 */
package app.epsilon;

public record Empty2() implements Expression { }
