/*
 * Immutable Value wrapping a single integer tick count.
 */
package app.epsilon;

public record Ticks(int ticks) implements Value {}
