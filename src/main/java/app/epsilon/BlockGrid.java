package app.epsilon;

/**
 * Maps coordinates to block cells. The low index is the cell holding the coordinate; the high
 * index is that cell too when inclusive, or else the last cell the coordinate reaches past, so a
 * box ending exactly on a block face does not take in the next block.
 */
record BlockGrid(boolean inclusive) {
    static final BlockGrid INSTANCE = new BlockGrid(true);

    /** The grid of a move type: inclusive in liquid, where touching a block's face takes it in. */
    static BlockGrid of(MoveType type) {
        return new BlockGrid(type.isLiquid());
    }

    int toIndexLow(double value) {
        return MathHelper.floorToInt(value);
    }

    int toIndexHigh(double value) {
        return inclusive ? MathHelper.floorToInt(value) : (int) Math.ceil(value) - 1;
    }

    int minBlock(double value) {
        return toIndexLow(value);
    }

    int maxBlock(double value) {
        return toIndexHigh(value);
    }

    int cellFloor(double value) {
        return toIndexLow(value);
    }

    int cellCeil(double value) {
        return toIndexHigh(value);
    }

    boolean isInclusive() {
        return inclusive;
    }
}
