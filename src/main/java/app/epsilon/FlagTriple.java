/*
 * Immutable Value of two integers, low and high, plus an enabled flag.
 */
package app.epsilon;

public record FlagTriple(int low, int high, boolean enabled) implements Value {}
