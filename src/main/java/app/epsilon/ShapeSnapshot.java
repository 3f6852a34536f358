package app.epsilon;

/**
 * A look that hits a block: the block, the face it enters by, the two flags the hit carries
 * (detail and kind), the hit point and the sequence of the packet it came with (0 for none).
 */
record ShapeSnapshot(int blockX, int blockY, int blockZ, int face, boolean detail, boolean kind,
        double hitX, double hitY, double hitZ, int sequence) implements InteractAction {

    /** A hit that came with no sequenced packet. */
    ShapeSnapshot(int blockX, int blockY, int blockZ, int face, boolean detail, boolean kind,
            double hitX, double hitY, double hitZ) {
        this(blockX, blockY, blockZ, face, detail, kind, hitX, hitY, hitZ, 0);
    }

    // The hit block's position, as PlayerData compares it.
    int x() {
        return blockX;
    }

    int y() {
        return blockY;
    }

    int z() {
        return blockZ;
    }

    /**
     * Whether the hit block is the block the action names.
     */
    boolean matchesPosition(BlockDigAction action) {
        return blockX == action.blockX() && blockY == action.blockY() && blockZ == action.blockZ();
    }
}
