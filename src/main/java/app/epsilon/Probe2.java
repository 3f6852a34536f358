package app.epsilon;

/**
 * The payload's bytes are already copied inside NamedBlob2 itself.
 */
public record Probe2(int row, int column, int length, NamedBlob2 payload) implements Block {
}
