/*
 * Immutable record pairing an integer id and a menu kind with a delay.
 */
package app.epsilon;

public record ActionEntry(int id, MenuKind kind, int delay) implements Element {}
