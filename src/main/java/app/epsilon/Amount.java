/*
 * Immutable single-integer record usable both as an Element and a Shape6.
 */
package app.epsilon;

public record Amount(int amount) implements Element, Shape6 {}
