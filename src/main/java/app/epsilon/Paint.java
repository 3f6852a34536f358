package app.epsilon;

/**
 * Paints one point into a plotter: a point that the region admits (every bounded range holds its
 * coordinate and every constraint accepts it) goes to the sink as a one-cell flat segment at the
 * cell of its value.
 */
final class Paint {
    private Paint() {
    }

    /** Paints point at cell position of axis, with the float of that cell as its value. */
    static void gradient(Vec3 point, MeshData region, Axis axis, long position, Plotter sink) {
        if (admits(region, point)) {
            sink.pushFlat(at(point), axis, position, position, axis.valueAt(position));
        }
    }

    /** Paints point at the cell of value on the half of the float line that holds value. */
    static void solid(Vec3 point, MeshData region, float value, Plotter sink) {
        if (admits(region, point)) {
            Axis axis = Float.floatToRawIntBits(value) < 0 ? Axis.NEGATIVE : Axis.POSITIVE;
            long position = axis.positionOf(value);
            sink.pushFlat(at(point), axis, position, position, value);
        }
    }

    private static boolean admits(MeshData region, Vec3 point) {
        if (point == null || !within(region.xRange(), point.x()) || !within(region.yRange(), point.y())
                || !within(region.zRange(), point.z())) {
            return false;
        }
        for (Constraint constraint : region.constraints()) {
            if (!constraint.accepts(point)) {
                return false;
            }
        }
        return true;
    }

    // A null range is unbounded; bounds are inclusive.
    private static boolean within(double[] range, double v) {
        return range == null || (range[0] <= v && v <= range[1]);
    }

    // The shape that is the point wherever it is sampled.
    private static ShapeFunction at(Vec3 point) {
        return (a, b, c, d) -> point;
    }
}
