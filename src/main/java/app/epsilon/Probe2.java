package app.epsilon;

/**
 * The payload's bytes are already copied inside BlockEntityData itself.
 */
public record Probe2(int row, int column, int length, BlockEntityData payload) implements Block {
}
