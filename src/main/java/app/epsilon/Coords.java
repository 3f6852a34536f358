/*
 * Immutable three-integer coordinate record implementing both Element and Shape6.
 */
package app.epsilon;

public record Coords(int x, int y, int z) implements Element, Shape6 {}
