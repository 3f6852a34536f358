/*
 * Immutable Value wrapping a single name string.
 */
package app.epsilon;

public record NamedValue2(String name) implements Value {}
