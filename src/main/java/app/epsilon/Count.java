/*
 * Immutable Block record wrapping a single int value.
 */
package app.epsilon;

public record Count(int value) implements Block {
}
