package app.epsilon;

/**
 * The payload's bytes are already copied inside BlockEntityData itself.
 */
public record BlockEntityUpdate(int row, int column, int length, BlockEntityData payload) implements Block {
}
