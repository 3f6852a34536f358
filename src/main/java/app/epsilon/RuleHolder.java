/*
 * Immutable Element holding one Rule reference.
 */
package app.epsilon;

public record RuleHolder(Rule rule) implements Element {}
