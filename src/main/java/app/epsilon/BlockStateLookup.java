package app.epsilon;

/**
 * The block-state table the collision code reads: for a block state index, its name, flags,
 * physical factors and collision shape. A shape is a grid of cells cut by segmentCount(index, axis)
 * bounds on each axis, and a list of boxes read through offsetAt.
 */
interface BlockStateLookup {
    /** Whether the table is full; only then does StepCollisions try a step-on move both ways. */
    boolean isFull();

    String name(int index);

    int getTypeId(int index);

    boolean hasFlag(int index, int flag);

    int flagsOf(int index);

    boolean hasProperty(int index, int property);

    /** True when the state carries every bit of mask. */
    boolean matches(int index, int mask);

    /** What passing through the state costs; a sweep gives up on a state that costs too much. */
    double costOf(int index);

    float friction(int index);

    default float getFriction(int index) {
        return friction(index);
    }

    float speedFactor(int index);

    float bounciness(int index);

    double getHeight(int index);

    int shapeIndex(int index);

    /** Shape indices of the three special shapes of a climbable block: rising, landing and below. */
    int risingShapeIndex();

    int landingShapeIndex();

    int lowerShapeIndex();

    int segmentCount(int shape, int axis);

    double boundAt(int shape, int axis, int i);

    boolean isEmptyShape(int shape);

    boolean isFullCube(int shape);

    double minCoord(int shape, int axis);

    double maxCoord(int shape, int axis);

    boolean isFilled(int shape, int x, int y, int z);

    /** Coordinate j (min x, y, z, then max x, y, z) of the shape's box i. */
    double offsetAt(int shape, int i, int j);

    /** The offset a state gives its shape at block column x, z. */
    Vec3 offsetOf(int index, int x, int z);
}
