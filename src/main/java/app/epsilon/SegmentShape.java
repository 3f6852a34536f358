package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain shape of a FloatSet: sample i lies at the set's i-th value t. Without motion the
 * sample is the vertical point (0, t, 0); with motion it is the horizontal point t * scale along
 * the move's direction, (offsetX, offsetY) turned by (scaleX, scaleY) as sine and cosine.
 * Transforms then apply in order.
 */
public record SegmentShape(FloatSet floats, MotionParams params, float scale, List<Transform> transforms)
        implements Series {

    public SegmentShape(FloatSet floats, MotionParams params, float scale) {
        this(floats, params, scale, List.of());
    }

    public SegmentShape {
        transforms = List.copyOf(transforms);
    }

    static SegmentShape ofOther(FloatSet floats) {
        return new SegmentShape(floats, null, 1.0f);
    }

    @Override
    public long start() {
        return end();
    }

    @Override
    public long end() {
        return floats.getEnd();
    }

    // The sorted part of the set is covered by rangeAt; its exact values after it are sampled one by one.
    @Override
    public long first() {
        return floats.getSize();
    }

    @Override
    public int depth() {
        return transforms.size();
    }

    @Override
    public Either cursor() {
        return null;
    }

    @Override
    public Vec3 sampleAt(long index, StepCounter counter) {
        return place(floats.floatAt(index, counter));
    }

    @Override
    public BlockReader reader(StepCounter counter) {
        return (index, dest) -> {
            Vec3 p = sampleAt(index, counter);
            dest[0] = p.x();
            dest[1] = p.y();
            dest[2] = p.z();
        };
    }

    /**
     * In the sorted part the values grow with the index and every point lies on one line, so the
     * box of the two end samples holds all of [start, end]; transforms are applied to its corners.
     */
    @Override
    public BoundingBox2 rangeAt(long start, long end, StepCounter counter) {
        Vec3 a = line(floats.floatAt(start, counter));
        Vec3 b = line(floats.floatAt(end, counter));
        BoundingBox2 box = new BoundingBox2(Math.min(a.x(), b.x()), Math.max(a.x(), b.x()),
                Math.min(a.y(), b.y()), Math.max(a.y(), b.y()), Math.min(a.z(), b.z()), Math.max(a.z(), b.z()));
        if (transforms.isEmpty()) {
            return box;
        }
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int corner = 0; corner < 8; corner++) {
            Vec3 p = new Vec3((corner & 1) == 0 ? box.minX() : box.maxX(), (corner & 2) == 0 ? box.minY() : box.maxY(),
                    (corner & 4) == 0 ? box.minZ() : box.maxZ());
            for (Transform t : transforms) {
                p = t.apply(p);
            }
            for (int axis = 0; axis < 3; axis++) {
                lo[axis] = Math.min(lo[axis], p.component(axis));
                hi[axis] = Math.max(hi[axis], p.component(axis));
            }
        }
        return new BoundingBox2(lo[0], hi[0], lo[1], hi[1], lo[2], hi[2]);
    }

    @Override
    public Series transform(Transform transform) {
        List<Transform> more = new ArrayList<>(transforms);
        more.add(transform);
        return new SegmentShape(floats, params, scale, more);
    }

    @Override
    public float valueAt(long index, StepCounter counter) {
        return floats.floatAt(index, counter);
    }

    // The values at start and at end, as TransformedSegment reads them.
    @Override
    public float[] valuesAt(long start, long end, StepCounter counter) {
        return new float[] {floats.floatAt(start, counter), floats.floatAt(end, counter)};
    }

    private Vec3 place(float t) {
        Vec3 p = line(t);
        for (Transform transform : transforms) {
            p = transform.apply(p);
        }
        return p;
    }

    // The untransformed sample for value t.
    private Vec3 line(float t) {
        if (params == null) {
            return new Vec3(0, t, 0);
        }
        double sin = params.scaleX, cos = params.scaleY;
        double dx = params.offsetX * cos - params.offsetY * sin;
        double dz = params.offsetY * cos + params.offsetX * sin;
        double d = (double) t * scale;
        return new Vec3(dx * d, 0, dz * d);
    }
}
