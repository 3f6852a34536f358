package app.epsilon;

/**
 * A placement in the world: a turn by yaw degrees about the vertical axis, then a move by (x, y,
 * z). Points it cannot place (not finite) map to null.
 */
record YawTransform(double x, double y, double z, float yaw) {
    static final YawTransform IDENTITY = new YawTransform(0, 0, 0, 0);

    /** True for a pose that leaves every point where it is, as IDENTITY does. */
    boolean isIdentity() {
        return x == 0 && y == 0 && z == 0 && yaw % 360 == 0;
    }

    Vec3 map(Vec3 p) {
        if (p == null) {
            return null;
        }
        double rad = Math.toRadians(yaw);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        Vec3 out = new Vec3(p.x() * cos - p.z() * sin + x, p.y() + y, p.x() * sin + p.z() * cos + z);
        return Double.isFinite(out.x()) && Double.isFinite(out.y()) && Double.isFinite(out.z()) ? out : null;
    }

    Vec3 projectPoint(Vec3 p) {
        return map(p);
    }

    ShapeFunction project(ShapeFunction shape) {
        return new ShapeFunction() {
            @Override
            public Vec3 member(float a, float b, float c, float d) {
                return map(shape.member(a, b, c, d));
            }

            @Override
            public boolean isClosed() {
                return shape.isClosed();
            }

            @Override
            public int priority() {
                return shape.priority();
            }
        };
    }

    Sampler project(Sampler sampler) {
        return new Sampler() {
            @Override
            public Vec3 pointAt(long t, StepCounter ctx) {
                return map(sampler.pointAt(t, ctx));
            }

            @Override
            public int priority() {
                return sampler.priority();
            }

            // The box around the placed corners of the sampler's box.
            @Override
            public BoundingBox2 boundsAt(long startT, long endT, StepCounter ctx) {
                BoundingBox2 box = sampler.boundsAt(startT, endT, ctx);
                if (box == null) {
                    return null;
                }
                double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
                double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
                for (int corner = 0; corner < 8; corner++) {
                    Vec3 p = map(new Vec3((corner & 1) == 0 ? box.minX() : box.maxX(),
                            (corner & 2) == 0 ? box.minY() : box.maxY(), (corner & 4) == 0 ? box.minZ() : box.maxZ()));
                    if (p == null) {
                        return null;
                    }
                    for (int axis = 0; axis < 3; axis++) {
                        lo[axis] = Math.min(lo[axis], p.component(axis));
                        hi[axis] = Math.max(hi[axis], p.component(axis));
                    }
                }
                return new BoundingBox2(lo[0], hi[0], lo[1], hi[1], lo[2], hi[2]);
            }
        };
    }
}
