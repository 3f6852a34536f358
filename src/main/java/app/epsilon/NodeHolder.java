/*
 * Immutable Element pairing an integer depth with an Actor reference.
 */
package app.epsilon;

public record NodeHolder(int depth, Actor actor) implements Element {}
