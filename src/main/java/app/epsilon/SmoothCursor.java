package app.epsilon;

/**
 * The world border as the client sees it: its centre and a size that can move linearly from one
 * value to another over a number of milliseconds, advanced one client tick at a time.
 */
public final class SmoothCursor {
    /** Milliseconds in one client tick. */
    static final long TICK_MILLIS = 50L;

    private double centerX;
    private double centerZ;
    private double fromSize;
    private double toSize;
    private long duration;
    private long elapsed;
    private int portalBoundary;

    public SmoothCursor() {
    }

    public SmoothCursor copy() {
        final var copy = new SmoothCursor();
        copy.centerX = centerX;
        copy.centerZ = centerZ;
        copy.fromSize = fromSize;
        copy.toSize = toSize;
        copy.duration = duration;
        copy.elapsed = elapsed;
        copy.portalBoundary = portalBoundary;
        return copy;
    }

    public void apply(final Measure measure) {
        switch (measure) {
            case WorldBorderInit box -> {
                centerX = box.centerX();
                centerZ = box.centerZ();
                portalBoundary = box.portalBoundary();
                moveSize(box.oldSize(), box.newSize(), box.duration());
            }
            case Pair center -> {
                centerX = center.x();
                centerZ = center.z();
            }
            case Scalar size -> moveSize(size.size(), size.size(), 0L);
            case BorderSizeLerp span -> moveSize(span.oldSize(), span.newSize(), span.duration());
        }
    }

    // A move of no time, or to the size it starts at, is a fixed size.
    private void moveSize(final double from, final double to, final long millis) {
        fromSize = from;
        toSize = to;
        duration = millis > 0L && from != to ? millis : 0L;
        elapsed = 0L;
    }

    /** The size now: linear from fromSize to toSize over the move's duration. */
    double size() {
        return duration == 0L ? toSize : fromSize + (toSize - fromSize) * elapsed / duration;
    }

    double minX() {
        return centerX - size() / 2.0;
    }

    double maxX() {
        return centerX + size() / 2.0;
    }

    double minZ() {
        return centerZ - size() / 2.0;
    }

    double maxZ() {
        return centerZ + size() / 2.0;
    }

    /** The size a part of the next client tick later (partialTick from 0 to 1), as size() moves it. */
    private double sizeAt(final float partialTick) {
        if (duration == 0L) return toSize;
        final double at = Math.min(duration, elapsed + partialTick * (double) TICK_MILLIS);
        return fromSize + (toSize - fromSize) * at / duration;
    }

    // The border's lines a part of the next tick later; on the border's plane y is world z.
    double getMinX(final float partialTick) {
        return centerX - sizeAt(partialTick) / 2.0;
    }

    double getMaxX(final float partialTick) {
        return centerX + sizeAt(partialTick) / 2.0;
    }

    double getMinY(final float partialTick) {
        return centerZ - sizeAt(partialTick) / 2.0;
    }

    double getMaxY(final float partialTick) {
        return centerZ + sizeAt(partialTick) / 2.0;
    }

    /**
     * True when an entity standing at x, z inside the border moves a box that reaches the border,
     * so the border takes part in its collisions. An entity outside the border is not held by it.
     */
    public boolean collidesWith(final double x, final double z, final BoundingBox box) {
        final boolean inside = x > minX() && x < maxX() && z > minZ() && z < maxZ();
        return inside && (box.minX() <= minX() || box.maxX() >= maxX() || box.minZ() <= minZ() || box.maxZ() >= maxZ());
    }

    /**
     * The border as a collision shape in world coordinates: every cell outside the border's square
     * is filled, over the whole height. Cells on x and z are cut at the border's lines.
     */
    public ShapeData buildMesh() {
        final double[] xs = {Double.NEGATIVE_INFINITY, minX(), maxX(), Double.POSITIVE_INFINITY};
        final double[] ys = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        final double[] zs = {Double.NEGATIVE_INFINITY, minZ(), maxZ(), Double.POSITIVE_INFINITY};
        final boolean[] filled = new boolean[3 * 3];
        for (int z = 0; z < 3; z++) {
            for (int x = 0; x < 3; x++) {
                // x varies fastest; the one free cell is the middle one.
                filled[x + 3 * z] = x != 1 || z != 1;
            }
        }
        final double[] extent = {
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
        };
        return new ShapeData(new double[][]{xs, ys, zs}, filled, extent, false);
    }

    /** One client tick passes. */
    public void advance() {
        if (elapsed < duration) elapsed = Math.min(duration, elapsed + TICK_MILLIS);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof SmoothCursor other
            && Double.compare(centerX, other.centerX) == 0
            && Double.compare(centerZ, other.centerZ) == 0
            && Double.compare(fromSize, other.fromSize) == 0
            && Double.compare(toSize, other.toSize) == 0
            && duration == other.duration
            && elapsed == other.elapsed
            && portalBoundary == other.portalBoundary;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(centerX, centerZ, fromSize, toSize, duration, elapsed, portalBoundary);
    }
}
