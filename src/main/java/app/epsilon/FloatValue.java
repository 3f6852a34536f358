/*
 * Immutable Block record wrapping a single float amount.
 */
package app.epsilon;

public record FloatValue(float amount) implements Block {
}
