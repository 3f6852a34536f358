/*
 * Immutable three-integer record whose components are declared third, second, first.
 */
package app.epsilon;

public record Triple3(int third, int second, int first) implements Element, Shape6 {}
