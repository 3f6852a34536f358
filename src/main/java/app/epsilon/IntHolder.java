/*
 * Immutable single-integer record implementing both Element and Shape6.
 */
package app.epsilon;

public record IntHolder(int value) implements Element, Shape6 {}
