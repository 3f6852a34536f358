package app.epsilon;

/** What a block probe under or at an entity is made for, and two tests on the probed block. */
enum BlockCollisionUtil {
    AT_FEET,
    BELOW,
    BOUNCE,
    FILTER,
    FRICTION,
    FRICTION_BELOW,
    FULL,
    SPEED;

    /** True when the state's collision shape is a full cube. */
    static boolean isSolid(BlockStateLookup blocks, int index) {
        return blocks.isFullCube(blocks.shapeIndex(index));
    }

    /** True when the state has no collision shape, so its factors come from the block below. */
    static boolean probeBelow(BlockStateLookup blocks, int index) {
        return blocks.isEmptyShape(blocks.shapeIndex(index));
    }
}
