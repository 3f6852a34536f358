/*
 * Immutable Block record wrapping a single name string.
 */
package app.epsilon;

public record NameTag(String name) implements Block {
}
