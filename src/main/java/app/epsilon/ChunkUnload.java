/*
 * Immutable record holding two int coordinates; one of the Block kinds.
 */
package app.epsilon;

public record ChunkUnload(int x, int y) implements Block {
}
