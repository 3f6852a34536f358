package app.epsilon;

/**
 * A Shape that walks a Series: its samples are the series' samples in index order, and a search
 * hands the whole index range to the plotter as one sampler.
 */
record SegmentTraversal(Series series) implements Shape {

    @Override
    public void find(PointSet points, Context context, Plotter plotter) {
        long end = series.end();
        if (end > 0 && !plotter.isActive()) {
            plotter.accumulate(sampler(), 0, end - 1);
        }
    }

    @Override
    public BoundingBox2 paintWith(StepCounter rt) {
        return series.collectRange(rt);
    }

    @Override
    public BoundingBox2 toPaint() {
        return series.collectRange(null);
    }

    // The size of the series' box along each axis, or null for an empty series.
    @Override
    public Vec3 bounds() {
        BoundingBox2 box = series.collectRange(null);
        return box == null ? null : new Vec3(box.maxX() - box.minX(), box.maxY() - box.minY(), box.maxZ() - box.minZ());
    }

    @Override
    public int pointCount() {
        return (int) Math.min(series.end(), Integer.MAX_VALUE);
    }

    @Override
    public int segmentCount() {
        return 1;
    }

    @Override
    public Shape transform(Transform transform) {
        return new SegmentTraversal(series.transform(transform));
    }

    @Override
    public double valueAt(int index, StepCounter rt) {
        return series.valueAt(index, rt);
    }

    private Sampler sampler() {
        return new Sampler() {
            @Override
            public Vec3 pointAt(long t, StepCounter ctx) {
                return series.sampleAt(t, ctx);
            }

            @Override
            public BoundingBox2 boundsAt(long startT, long endT, StepCounter ctx) {
                return series.rangeAt(startT, endT, ctx);
            }
        };
    }
}
