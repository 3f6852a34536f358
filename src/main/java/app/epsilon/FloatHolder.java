/*
 * Immutable Block record wrapping a single float ratio.
 */
package app.epsilon;

public record FloatHolder(float ratio) implements Block {
}
