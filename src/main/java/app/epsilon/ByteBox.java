/*
 * Immutable record wrapping one byte as a TextSource.
 */
package app.epsilon;

public record ByteBox(byte value) implements TextSource {
}
