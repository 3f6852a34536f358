/*
 * Immutable Value of two integer offsets, dx and dy.
 */
package app.epsilon;

public record Offset(int dx, int dy) implements Value {}
