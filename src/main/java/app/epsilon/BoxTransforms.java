package app.epsilon;

/**
 * Box and angle helpers for the path and segment shapes.
 */
final class BoxTransforms {
    private static final float FULL_TURN = 360.0f;

    private BoxTransforms() {}

    // The double that a float end of a range stands for.
    static double quantize(float value) {
        return value;
    }

    /**
     * The box that holds every point of box after transform: each axis interval goes through the
     * transform, judged at the box's centre.
     */
    static BoundingBox2 transformBox(BoundingBox2 box, Transform transform) {
        Vec3 centre = new Vec3(box.minX() + (box.maxX() - box.minX()) / 2, box.minY() + (box.maxY() - box.minY()) / 2,
                box.minZ() + (box.maxZ() - box.minZ()) / 2);
        double[] lo = new double[3], hi = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            Interval3 moved = transform.applyAt(axis, Interval3.span(box.min(axis), box.max(axis)), centre);
            lo[axis] = moved.lowerBound();
            hi[axis] = moved.upperBound();
        }
        return new BoundingBox2(lo[0], hi[0], lo[1], hi[1], lo[2], hi[2]);
    }

    static BoundingBox2 applyTo(BoundingBox2 box, Transform transform) {
        return transformBox(box, transform);
    }

    /**
     * Folds into ex and ey the extremes, over positions a to b of axis, of the two linear forms of
     * a cell (x, y) = (axis.xAt(p), axis.yAt(p)): ex gets k0 * (m00 x + m10 y) and ey gets
     * k1 * (m11 x - m01 y). Both coordinates grow with the position, so the ends hold the extremes.
     * angle is the quantized turn the forms were made for; it does not change the result.
     */
    static void foldExtrema(Axis axis, long a, long b, double m00, double m01, int k0, double m10, double m11, int k1,
            long angle, Extrema ex, Extrema ey) {
        for (long p : a == b ? new long[] {a} : new long[] {a, b}) {
            double x = axis.xAt(p), y = axis.yAt(p);
            ex.add(k0 * (m00 * x + m10 * y));
            ey.add(k1 * (m11 * x - m01 * y));
        }
    }

    // Whether a yaw range [min, max] in degrees covers every direction.
    static boolean spansAll(float min, float max) {
        return max - min >= FULL_TURN;
    }
}
