/*
 * Immutable Block record wrapping a single int level.
 */
package app.epsilon;

public record IntValue(int level) implements Block {
}
