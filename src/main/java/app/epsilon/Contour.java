package app.epsilon;

import java.util.List;

/**
 * A run of look-direction vertices, one per yaw table step, listed in ascending order. Position h
 * of a contour has yaw offset + h; only ROOT runs the other way, with yaw -h. minIndex and
 * maxIndex bound the positions off the axes, where neither horizontal component is zero.
 */
record Contour(int first, int size, int offset, int minIndex, int maxIndex) {
    /** Yaw 0 down to just above minus a quarter turn. */
    static final Contour ROOT = new Contour(0, Directions.QUARTER, 0, 1, Directions.QUARTER - 1);
    static final List<Contour> ALL = List.of(ROOT,
            quadrant(1), quadrant(2), quadrant(3));

    /** The ascending quadrants: yaw (k - 1) quarters + 1 up to k quarters, which ends on an axis. */
    private static Contour quadrant(int k) {
        int size = Directions.QUARTER;
        return new Contour(k * size, size, (k - 1) * size + 1, 0, size - 2);
    }

    int vertexAt(int position) {
        return first + position;
    }

    /** The position of a vertex this contour holds. */
    int segmentOf(int vertex) {
        return vertex - first;
    }
}
