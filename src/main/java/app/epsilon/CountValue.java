/*
 * Immutable Block record wrapping a single int total.
 */
package app.epsilon;

public record CountValue(int total) implements Block {
}
