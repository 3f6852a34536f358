/*
 * Immutable record wrapping one float as a TextSource.
 */
package app.epsilon;

public record FloatBox(float value) implements TextSource {
}
