/*
 * Immutable Value carrying a single integer level.
 */
package app.epsilon;

public record Level(int level) implements Value {}
