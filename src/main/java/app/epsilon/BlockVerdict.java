package app.epsilon;

/**
 * A verdict on a block: the held-item link chain it was judged with, the entity it concerns and
 * the block's position.
 */
public record BlockVerdict(BlockState state, int entityId, BlockVector pos) implements Verdict {
}
