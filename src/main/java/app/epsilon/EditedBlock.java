package app.epsilon;

/** The kind and position of the block a block packet edits. */
record EditedBlock(BlockKind kind, int x, int y, int z) implements EditTarget {
}
