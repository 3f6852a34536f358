package app.epsilon;

/**
 * A collision shape built from a candidate: the cell bounds on each axis (grid[axis]), the filled
 * cells with x varying fastest, and the extent (min x, y, z, then max x, y, z; empty for an empty
 * shape).
 */
record ShapeData(double[][] grid, boolean[] filled, double[] extent, boolean singleCell) {
    int segmentCount(int axis) {
        return grid[axis].length - 1;
    }

    double boundAt(int axis, int i) {
        return grid[axis][i];
    }

    boolean isEmptyShape() {
        return extent.length == 0;
    }

    /** A single cell spanning the whole block. */
    boolean isFullCube() {
        if (!singleCell || isEmptyShape()) {
            return false;
        }
        for (int axis = 0; axis < 3; axis++) {
            if (extent[axis] != 0.0 || extent[axis + 3] != 1.0) {
                return false;
            }
        }
        return true;
    }

    double minCoord(int axis) {
        return extent[axis];
    }

    double maxCoord(int axis) {
        return extent[axis + 3];
    }

    boolean isFilled(int x, int y, int z) {
        int sizeX = segmentCount(0);
        int sizeY = segmentCount(1);
        return filled[x + sizeX * (y + sizeY * z)];
    }

    /** The number of boxes the shape is read as (Collider.getEntryFlags): one, its extent, unless empty. */
    int flags() {
        return isEmptyShape() ? 0 : 1;
    }

    /** The shape is read as one box, its extent. */
    double offsetAt(int i, int j) {
        return extent[j];
    }
}
