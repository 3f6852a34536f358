package app.epsilon;

import java.util.List;

/**
 * Tests obstacle boxes against the area a collision search covers: x and z between the sample
 * bounds, y between the entity's bottom and top. A box that touches the area is added to the
 * candidates; plan reports whether it also covers the whole area, which settles the search.
 */
final class CollisionTester {
    private final List candidates;
    private final double minX;
    private final double maxX;
    private final double minZ;
    private final double maxZ;
    private final double minY;
    private final double maxY;

    CollisionTester(ConstraintSolver solver, SearchRequest request, DoubleBounds bounds, Interval3 entityBox,
                    double[] heights, List candidates) {
        this.candidates = candidates;
        this.minX = Math.min(bounds.lowerAt(BoundsMath.minXFirst), bounds.lowerAt(BoundsMath.minXSecond));
        this.maxX = Math.max(bounds.upperAt(BoundsMath.maxXFirst), bounds.upperAt(BoundsMath.maxXSecond));
        this.minZ = Math.min(bounds.lowerAt(BoundsMath.minZFirst), bounds.lowerAt(BoundsMath.minZSecond));
        this.maxZ = Math.max(bounds.upperAt(BoundsMath.maxZFirst), bounds.upperAt(BoundsMath.maxZSecond));
        this.minY = entityBox.lowerBound();
        this.maxY = entityBox.upperBound();
    }

    boolean plan(double boxMinX, double boxMinY, double boxMinZ, double boxMaxX, double boxMaxY, double boxMaxZ) {
        boolean touches = boxMinX < maxX && boxMaxX > minX && boxMinY < maxY && boxMaxY > minY
                && boxMinZ < maxZ && boxMaxZ > minZ;
        if (!touches) {
            return false;
        }
        candidates.add(new BoundingBox(boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ));
        return boxMinX <= minX && boxMaxX >= maxX && boxMinY <= minY && boxMaxY >= maxY
                && boxMinZ <= minZ && boxMaxZ >= maxZ;
    }
}
