package app.epsilon;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * What a move must reach or clear. As a box it is the range of offsets [minX, maxX] x [minY, maxY]
 * x [minZ, maxZ] that carry a start to its target; bounds and compound shape it further (a cap, and
 * the roof pieces under it). As a placed obstacle it has a base point and the series (trajectory)
 * it follows, with an optional transform. NONE is the empty obstacle at the origin.
 */
final class Obstacle {
    static final Obstacle NONE = new Obstacle(0, 0, 0, 0, 0, 0);

    final double minX, maxX, minY, maxY, minZ, maxZ;

    final Bounds5 bounds;

    final List<double[]> compound;

    private final Series series;

    private final Transform transform;

    private final double x, y, z;

    Obstacle(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        this(minX, maxX, minY, maxY, minZ, maxZ, null, null, null, null,
                minX + (maxX - minX) / 2, minY + (maxY - minY) / 2, minZ + (maxZ - minZ) / 2);
    }

    Obstacle(double minX, double maxX, double minY, double maxY, double minZ, double maxZ, Bounds5 bounds,
            List<double[]> compound, Series series, Transform transform, double x, double y, double z) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.bounds = bounds;
        this.compound = compound == null ? null : List.copyOf(compound);
        this.series = series;
        this.transform = transform;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // A capped box that follows series; its base is the centre of the box.
    Obstacle(double minX, double maxX, double minY, double maxY, double minZ, double maxZ, Bounds5 bounds,
            Series series) {
        this(minX, maxX, minY, maxY, minZ, maxZ, bounds, null, series, null,
                minX + (maxX - minX) / 2, minY + (maxY - minY) / 2, minZ + (maxZ - minZ) / 2);
    }

    // The single offset (x, y, z).
    static Obstacle fromPoint(double x, double y, double z) {
        return new Obstacle(x, x, y, y, z, z);
    }

    // An obstacle placed at (x, y, z) that follows no series.
    static Obstacle at(double x, double y, double z) {
        return new Obstacle(x, x, y, y, z, z, null, null, null, null, x, y, z);
    }

    /**
     * An obstacle that follows the points; its base is their last point and its box their bounds.
     */
    static Obstacle from(SortedPointSet points, StepCounter counter) {
        return of(points, counter);
    }

    /**
     * An obstacle that follows a series (as from does for points): its base is the series' last
     * sample and its box their bounds; NONE for an empty series.
     */
    static Obstacle of(Series series, StepCounter counter) {
        long last = series.end() - 1;
        if (last < 0) {
            return NONE;
        }
        Vec3 end = series.sampleAt(last, counter);
        BoundingBox2 box = series.collectRange(counter);
        if (box == null) {
            box = new BoundingBox2(end.x(), end.x(), end.y(), end.y(), end.z(), end.z());
        }
        return new Obstacle(box.minX(), box.maxX(), box.minY(), box.maxY(), box.minZ(), box.maxZ(), null, null,
                series, null, end.x(), end.y(), end.z());
    }

    double x() {
        return x;
    }

    double y() {
        return y;
    }

    double z() {
        return z;
    }

    double minX() {
        return minX;
    }

    double maxX() {
        return maxX;
    }

    double minY() {
        return minY;
    }

    double maxY() {
        return maxY;
    }

    double minZ() {
        return minZ;
    }

    double maxZ() {
        return maxZ;
    }

    // The cap, or null for a plain box.
    Bounds5 getBox() {
        return bounds;
    }

    // Whether the horizontal offsets [minX, maxX] x [minZ, maxZ] hold the zero offset.
    boolean containsOrigin() {
        return minX <= 0 && 0 <= maxX && minZ <= 0 && 0 <= maxZ;
    }

    // The roof pieces under the cap, each as its own offsets; none for a plain or curved shape.
    List<double[]> getSamples() {
        return pieces();
    }

    Series trajectory() {
        return series;
    }

    Series series() {
        return series;
    }

    /**
     * Whether nothing is left to clear: the empty obstacle, or one whose series has no sample
     * left.
     */
    boolean isCleared(StepCounter counter) {
        if (counter != null) {
            counter.step();
        }
        return equals(NONE) || series != null && series.end() <= series.start();
    }

    Transform transform() {
        return transform;
    }

    // A capped shape without flat roof pieces has a curved top.
    boolean isCurved() {
        return bounds != null && compound == null;
    }

    List<double[]> pieces() {
        return compound == null ? List.of() : compound;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Obstacle that)) {
            return false;
        }
        return Double.compare(minX, that.minX) == 0 && Double.compare(maxX, that.maxX) == 0
                && Double.compare(minY, that.minY) == 0 && Double.compare(maxY, that.maxY) == 0
                && Double.compare(minZ, that.minZ) == 0 && Double.compare(maxZ, that.maxZ) == 0
                && Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0 && Double.compare(z, that.z) == 0
                && Objects.equals(bounds, that.bounds) && samePieces(compound, that.compound)
                && Objects.equals(series, that.series) && Objects.equals(transform, that.transform);
    }

    @Override
    public int hashCode() {
        return Objects.hash(minX, maxX, minY, maxY, minZ, maxZ, x, y, z, bounds, series, transform);
    }

    private static boolean samePieces(List<double[]> a, List<double[]> b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!Arrays.equals(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }
}
