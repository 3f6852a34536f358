/*
 * Immutable EditTarget carrying one integer size, one of its two permitted implementations.
 */
package app.epsilon;

public record Square(int size) implements EditTarget {}
