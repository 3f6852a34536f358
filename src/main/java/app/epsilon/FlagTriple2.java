/*
 * Immutable Value holding a count plus enabled and visible flags.
 */
package app.epsilon;

public record FlagTriple2(int count, boolean enabled, boolean visible) implements Value {}
