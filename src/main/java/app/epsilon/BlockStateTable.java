package app.epsilon;

/**
 * The block-state table in its plainest working form: state 0 is air, which has no shape, and every
 * other state the server sends is a full cube of plain ground (the default friction and speed, no
 * bounce, no flags, properties or cost). Shape index 0 is the empty shape and 1 the full cube. The
 * table knows no per-state shapes, so it is not full, and no state takes a special shape.
 */
final class BlockStateTable implements BlockStateLookup {
    static final BlockStateTable PLAIN = new BlockStateTable();

    static final int AIR = 0;
    private static final int EMPTY_SHAPE = 0;
    private static final int CUBE_SHAPE = 1;
    // The slipperiness of plain ground, which a player walking on it keeps of its speed.
    private static final float FRICTION = 0.6f;

    private static final ShapeData[] SHAPES = {
            new ShapeData(cell(), new boolean[] {false}, new double[0], true),
            new ShapeData(cell(), new boolean[] {true}, new double[] {0, 0, 0, 1, 1, 1}, true)
    };

    private BlockStateTable() {
    }

    private static double[][] cell() {
        return new double[][] {{0, 1}, {0, 1}, {0, 1}};
    }

    private static ShapeData shape(int shape) {
        return SHAPES[shape];
    }

    @Override
    public boolean isFull() {
        return false;
    }

    @Override
    public String name(int index) {
        return index == AIR ? "air" : "block " + index;
    }

    /** The plain table has one type per state. */
    @Override
    public int getTypeId(int index) {
        return index;
    }

    @Override
    public boolean hasFlag(int index, int flag) {
        return false;
    }

    /** The number of boxes of shape index, as Collider.getEntryFlags reads it; offsetAt gives their corners. */
    @Override
    public int flagsOf(int index) {
        return shape(index).flags();
    }

    @Override
    public boolean hasProperty(int index, int property) {
        return false;
    }

    @Override
    public boolean matches(int index, int mask) {
        return mask == 0;
    }

    @Override
    public double costOf(int index) {
        return 0;
    }

    @Override
    public float friction(int index) {
        return FRICTION;
    }

    @Override
    public float speedFactor(int index) {
        return 1;
    }

    @Override
    public float bounciness(int index) {
        return 0;
    }

    @Override
    public double getHeight(int index) {
        return index == AIR ? 0 : 1;
    }

    @Override
    public int shapeIndex(int index) {
        return index == AIR ? EMPTY_SHAPE : CUBE_SHAPE;
    }

    // No state has the flag that asks for these, so they are the cube.
    @Override
    public int risingShapeIndex() {
        return CUBE_SHAPE;
    }

    @Override
    public int landingShapeIndex() {
        return CUBE_SHAPE;
    }

    @Override
    public int lowerShapeIndex() {
        return CUBE_SHAPE;
    }

    @Override
    public int segmentCount(int shape, int axis) {
        return shape(shape).segmentCount(axis);
    }

    @Override
    public double boundAt(int shape, int axis, int i) {
        return shape(shape).boundAt(axis, i);
    }

    @Override
    public boolean isEmptyShape(int shape) {
        return shape(shape).isEmptyShape();
    }

    @Override
    public boolean isFullCube(int shape) {
        return shape(shape).isFullCube();
    }

    @Override
    public double minCoord(int shape, int axis) {
        return shape(shape).minCoord(axis);
    }

    @Override
    public double maxCoord(int shape, int axis) {
        return shape(shape).maxCoord(axis);
    }

    @Override
    public boolean isFilled(int shape, int x, int y, int z) {
        return shape(shape).isFilled(x, y, z);
    }

    @Override
    public double offsetAt(int shape, int i, int j) {
        return shape(shape).offsetAt(i, j);
    }

    /** No state is offset in its column. */
    @Override
    public Vec3 offsetOf(int index, int x, int z) {
        return Vec3.ORIGIN;
    }
}
