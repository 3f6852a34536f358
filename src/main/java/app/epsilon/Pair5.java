/*
 * Immutable Element pairing a count with EntityFlags, also typed as Shape6.
 */
package app.epsilon;

public record Pair5(int count, EntityFlags flags) implements Element, Shape6 {}
