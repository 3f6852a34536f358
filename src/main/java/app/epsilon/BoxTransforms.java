package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * Box and angle helpers for the path and segment shapes. An instance is a surface shape: the
 * members of a ShapeFunction over the float cells of xRange by yRange, on the layer of a teleport,
 * carried through a chain of transforms. A move by (dx, dy) shifts the cells by that much of
 * their values and leaves the members where they were.
 */
final class BoxTransforms implements Shape, ShapeFunction {
    private static final float FULL_TURN = 360.0f;

    private final ShapeFunction surface;
    private final TeleportTarget layer;
    private final Span xRange;
    private final Span yRange;
    private final float shiftX;
    private final float shiftY;
    private final List<Transform> transforms;

    BoxTransforms(ShapeFunction surface, TeleportTarget layer, Span xRange, Span yRange) {
        this(surface, layer, xRange, yRange, 0, 0, List.of());
    }

    private BoxTransforms(ShapeFunction surface, TeleportTarget layer, Span xRange, Span yRange, float shiftX,
            float shiftY, List<Transform> transforms) {
        this.surface = surface;
        this.layer = layer;
        this.xRange = xRange;
        this.yRange = yRange;
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        this.transforms = List.copyOf(transforms);
    }

    TeleportTarget layer() {
        return layer;
    }

    Span xRange() {
        return xRange;
    }

    Span yRange() {
        return yRange;
    }

    /** The same members at cells moved by dx and dy; a range that leaves its half of the float line is cut. */
    BoxTransforms moved(float dx, float dy) {
        return new BoxTransforms(surface, layer, shift(xRange, dx), shift(yRange, dy), shiftX + dx, shiftY + dy,
                transforms);
    }

    // The cells of span with every value moved by delta, cut to the span's half of the float line.
    private static Span shift(Span span, float delta) {
        if (span.isEmpty()) {
            return span;
        }
        Axis axis = span.origin();
        float low = axis.valueAt(span.start()) + delta;
        float high = axis.valueAt(span.end()) + delta;
        if (axis == Axis.POSITIVE) {
            low = Math.max(low, 0.0f);
        } else {
            high = Math.min(high, -0.0f);
        }
        if (!(low <= high)) {
            return new Span(axis, 1, 0);
        }
        long first = axis.positionOf(low);
        long last = axis.positionOf(high);
        return new Span(axis, Math.min(first, last), Math.max(first, last));
    }

    @Override
    public Vec3 member(float xMin, float xMax, float yMin, float yMax) {
        return transform(surface.member(xMin - shiftX, xMax - shiftX, yMin - shiftY, yMax - shiftY));
    }

    @Override
    public boolean isClosed() {
        return surface.isClosed();
    }

    @Override
    public int priority() {
        return surface.priority();
    }

    /** How many calls one member costs: the surface and each transform. */
    long memberCost() {
        return 1 + transforms.size();
    }

    /** A point carried through the transforms in order; null stays null. */
    Vec3 transform(Vec3 point) {
        for (Transform transform : transforms) {
            if (point == null) {
                return null;
            }
            point = transform.apply(point);
        }
        return point;
    }

    /** A box carried through the transforms in order (transformBox). */
    BoundingBox2 carryBox(BoundingBox2 box) {
        for (Transform transform : transforms) {
            box = transformBox(box, transform);
        }
        return box;
    }

    @Override
    public BoxTransforms transform(Transform transform) {
        List<Transform> more = new ArrayList<>(transforms);
        more.add(transform);
        return new BoxTransforms(surface, layer, xRange, yRange, shiftX, shiftY, more);
    }

    @Override
    public void find(PointSet points, Context context, Plotter plotter) {
        if (!xRange.isEmpty() && !yRange.isEmpty() && !plotter.isActive()) {
            plotter.pushSegment(this, xRange.origin(), xRange.start(), xRange.end(), yRange.origin(),
                    yRange.start(), yRange.end());
        }
    }

    /** The box of every member, or null when there is none; each member is charged as work. */
    @Override
    public BoundingBox2 paintWith(StepCounter rt) {
        double[] box = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        long[] seen = {0};
        ShapeSweep.visitAll(this, (xMin, xMax, yMin, yMax) -> {
            Vec3 p = member(xMin, xMax, yMin, yMax);
            seen[0]++;
            if (p != null) {
                box[0] = Math.min(box[0], p.x());
                box[1] = Math.max(box[1], p.x());
                box[2] = Math.min(box[2], p.y());
                box[3] = Math.max(box[3], p.y());
                box[4] = Math.min(box[4], p.z());
                box[5] = Math.max(box[5], p.z());
            }
            return true;
        }, rt);
        if (rt != null) {
            rt.addWork(seen[0] * memberCost());
        }
        return box[0] > box[1] ? null : new BoundingBox2(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    @Override
    public BoundingBox2 toPaint() {
        return paintWith(null);
    }

    // The size of the members' box along each axis, or null when there is no member.
    @Override
    public Vec3 bounds() {
        BoundingBox2 box = toPaint();
        return box == null ? null : new Vec3(box.maxX() - box.minX(), box.maxY() - box.minY(), box.maxZ() - box.minZ());
    }

    @Override
    public int pointCount() {
        long count = ShapeSweep.estimateCost(this);
        return count < 0 ? 0 : (int) Math.min(count, Integer.MAX_VALUE);
    }

    @Override
    public int segmentCount() {
        return 1;
    }

    /** The height of member index, counting the cells row by row with x running fastest. */
    @Override
    public double valueAt(int index, StepCounter rt) {
        long width = xRange.end() - xRange.start() + 1;
        long x = xRange.start() + index % width;
        long y = yRange.start() + index / width;
        if (rt != null) {
            rt.addWork(memberCost());
        }
        Vec3 p = member(xRange.origin().cellMin(x), xRange.origin().cellMax(x), yRange.origin().cellMin(y),
                yRange.origin().cellMax(y));
        return p == null ? Double.NaN : p.y();
    }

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
     * k1 * (m11 x - m01 y), and each counts the positions folded in. Both coordinates grow with the
     * position, so the ends hold the extremes. angle is the quantized turn the forms were made for;
     * it does not change the result.
     */
    static void foldExtrema(Axis axis, long a, long b, double m00, double m01, int k0, double m10, double m11, int k1,
            long angle, RangeTracker ex, RangeTracker ey) {
        for (long p : a == b ? new long[] {a} : new long[] {a, b}) {
            double x = axis.xAt(p), y = axis.yAt(p);
            ex.include(k0 * (m00 * x + m10 * y));
            ey.include(k1 * (m11 * x - m01 * y));
            ex.counter++;
            ey.counter++;
        }
    }

    // Whether a yaw range [min, max] in degrees covers every direction.
    static boolean spansAll(float min, float max) {
        return max - min >= FULL_TURN;
    }
}
