package app.epsilon;

/**
 * Sweeps a shape through a surface shape's transforms: each point of the shape is placed by a pose
 * and then carried by the partner (BoxTransforms.transform) on its way to the plotter. Also counts
 * and walks the cells of a surface shape.
 */
final class ShapeSweep {
    /** The member count of a surface that has no cell, or too many to count. */
    static final long REFUSED = -1;

    private ShapeSweep() {
    }

    /** Whether the shape's box lies inside the partner's; a shape with no point always fits. */
    static boolean fitsInside(Shape shape, BoxTransforms partner) {
        BoundingBox2 inner = shape.toPaint();
        if (inner == null) {
            return true;
        }
        BoundingBox2 outer = partner.toPaint();
        return outer != null && outer.containsBox(inner);
    }

    /** The box of the shape placed by pose and carried by the partner, or null for an empty shape. */
    static BoundingBox2 computeBounds(Shape shape, YawTransform pose, BoxTransforms partner, StepCounter rt) {
        BoundingBox2 box = shape.paintWith(rt);
        return box == null ? null : carry(box, pose, partner);
    }

    // The box around the placed corners of box, carried by the partner; null when a corner cannot be placed.
    private static BoundingBox2 carry(BoundingBox2 box, YawTransform pose, BoxTransforms partner) {
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int corner = 0; corner < 8; corner++) {
            Vec3 p = pose.map(new Vec3((corner & 1) == 0 ? box.minX() : box.maxX(),
                    (corner & 2) == 0 ? box.minY() : box.maxY(), (corner & 4) == 0 ? box.minZ() : box.maxZ()));
            if (p == null) {
                return null;
            }
            for (int axis = 0; axis < 3; axis++) {
                lo[axis] = Math.min(lo[axis], p.component(axis));
                hi[axis] = Math.max(hi[axis], p.component(axis));
            }
        }
        return partner.carryBox(new BoundingBox2(lo[0], hi[0], lo[1], hi[1], lo[2], hi[2]));
    }

    static void sweep(Shape shape, BoxTransforms partner, PointSet points, Context context, Plotter plotter) {
        sweepWith(shape, YawTransform.IDENTITY, partner, points, context, plotter);
    }

    static void sweepWith(Shape shape, YawTransform pose, BoxTransforms partner, PointSet points, Context context,
            Plotter plotter) {
        shape.find(points, context, new Carrier(pose, partner, plotter));
    }

    /** The number of cells of the surface, or REFUSED when it has none or more than a long holds. */
    static long estimateCost(BoxTransforms surface) {
        Span x = surface.xRange(), y = surface.yRange();
        if (x.isEmpty() || y.isEmpty()) {
            return REFUSED;
        }
        long width = x.end() - x.start() + 1, height = y.end() - y.start() + 1;
        if (width <= 0 || height <= 0 || width > Long.MAX_VALUE / height) {
            return REFUSED;
        }
        return width * height;
    }

    /**
     * Hands every cell of the surface to the visitor, row by row with x running fastest, and stops
     * at the first one it refuses. True when every cell was accepted.
     */
    static boolean visitAll(BoxTransforms surface, RectVisitor visitor, StepCounter stats) {
        Span x = surface.xRange(), y = surface.yRange();
        if (x.isEmpty() || y.isEmpty()) {
            return true;
        }
        long visited = 0;
        try {
            for (long j = y.start(); j <= y.end(); j++) {
                for (long i = x.start(); i <= x.end(); i++) {
                    visited++;
                    if (!visitor.visit(x.origin().cellMin(i), x.origin().cellMax(i), y.origin().cellMin(j),
                            y.origin().cellMax(j))) {
                        return false;
                    }
                    if (i == Long.MAX_VALUE) {
                        break;
                    }
                }
                if (j == Long.MAX_VALUE) {
                    break;
                }
            }
            return true;
        } finally {
            if (stats != null) {
                stats.addVisits(visited);
            }
        }
    }

    /** Places what the shape pushes by the pose, then carries it through the partner. */
    private record Carrier(YawTransform pose, BoxTransforms partner, Plotter sink) implements Plotter {
        private ShapeFunction carry(ShapeFunction shape) {
            ShapeFunction placed = pose.project(shape);
            return new ShapeFunction() {
                @Override
                public Vec3 member(float a, float b, float c, float d) {
                    return partner.transform(placed.member(a, b, c, d));
                }

                @Override
                public boolean isClosed() {
                    return placed.isClosed();
                }

                @Override
                public int priority() {
                    return placed.priority();
                }
            };
        }

        @Override
        public void pushSegment(ShapeFunction shape, Axis axis, long from, long to, Axis crossAxis, long crossFrom,
                long crossTo) {
            sink.pushSegment(carry(shape), axis, from, to, crossAxis, crossFrom, crossTo);
        }

        @Override
        public void pushFlat(ShapeFunction shape, Axis axis, long from, long to, float plane) {
            sink.pushFlat(carry(shape), axis, from, to, plane);
        }

        @Override
        public void accumulate(Sampler sampler, long outerStart, long outerEnd) {
            Sampler placed = pose.project(sampler);
            sink.accumulate(new Sampler() {
                @Override
                public Vec3 pointAt(long t, StepCounter ctx) {
                    return partner.transform(placed.pointAt(t, ctx));
                }

                @Override
                public int priority() {
                    return placed.priority();
                }

                @Override
                public BoundingBox2 boundsAt(long startT, long endT, StepCounter ctx) {
                    BoundingBox2 box = placed.boundsAt(startT, endT, ctx);
                    return box == null ? null : partner.carryBox(box);
                }
            }, outerStart, outerEnd);
        }

        @Override
        public boolean isActive() {
            return sink.isActive();
        }

        @Override
        public boolean accepts(BoundingBox2 box) {
            BoundingBox2 carried = ShapeSweep.carry(box, pose, partner);
            return carried != null && sink.accepts(carried);
        }

        @Override
        public void close() {
            sink.close();
        }

        @Override
        public StepCounter world() {
            return sink.world();
        }
    }
}
