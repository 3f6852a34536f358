package app.epsilon;

/** Builds the ray-cast state of the block at a column, row and depth, for Collider.raycastBlock. */
@FunctionalInterface
interface BlockFactory {
    MovementState3 create(int col, int row, int depth);
}
