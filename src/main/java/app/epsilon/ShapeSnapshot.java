package app.epsilon;

/**
 * A look that hits a block: the block, the face it enters by, the two flags the hit carries
 * (detail and kind) and the hit point.
 */
record ShapeSnapshot(int blockX, int blockY, int blockZ, int face, boolean detail, boolean kind,
        double hitX, double hitY, double hitZ) implements InteractAction {

    /**
     * Whether the hit block is the block the action names.
     */
    boolean matchesPosition(BlockDigAction action) {
        return blockX == action.blockX() && blockY == action.blockY() && blockZ == action.blockZ();
    }
}
