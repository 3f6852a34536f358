package app.epsilon;

/**
 * Walks one look ray from a region's origin through the blocks it holds, one block cell at a
 * time, and keeps what the ray met first: the block and the point where it enters a face box, or
 * that an edge box or an entity came first (blocked), or that the walk ran out of steps inside the
 * region (reached). One agent is reused for every ray.
 */
final class Agent {
    static final int MAX_STEPS = 1024;

    boolean reached;
    boolean blocked;
    // The block whose face box the ray entered, and the entry point.
    int x;
    int y;
    int z;
    double targetX;
    double targetY;
    double targetZ;

    /** Whether the ray along (dx, dy, dz) meets anything in box before it leaves the region. */
    boolean blocks(ReachRegion box, double dx, double dy, double dz) {
        reached = false;
        blocked = false;
        double ox = box.originX, oy = box.originY, oz = box.originZ;
        // The nearest entity box the ray enters.
        double entity = Double.POSITIVE_INFINITY;
        for (int i = 0; i < box.cellCount(); i++) {
            entity = Math.min(entity, enter(ox, oy, oz, dx, dy, dz, box.segments, ReachRegion.STRIDE * i));
        }
        if (box.isValid()) {
            int cx = (int) Math.floor(ox), cy = (int) Math.floor(oy), cz = (int) Math.floor(oz);
            int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
            // Distance along the ray to the next cell boundary on each axis, and between boundaries.
            double nextX = boundary(ox, dx, cx), nextY = boundary(oy, dy, cy), nextZ = boundary(oz, dz, cz);
            double deltaX = Math.abs(1 / dx), deltaY = Math.abs(1 / dy), deltaZ = Math.abs(1 / dz);
            double reach = 0;
            for (int step = 0; step < MAX_STEPS; step++) {
                // The region holds no block beyond its horizontal extents, nor does the ray come back.
                if (cx < Math.floor(box.minX) || cx > Math.floor(box.maxX)
                        || cz < Math.floor(box.minZ) || cz > Math.floor(box.maxZ)) break;
                // An entity nearer than this cell comes first.
                if (entity <= reach) break;
                int group = box.indexOf(cx, cy, cz);
                if (group >= 0) {
                    double face = Double.POSITIVE_INFINITY, edge = Double.POSITIVE_INFINITY;
                    for (int f = 0; f < box.faceCount(group); f++) {
                        face = Math.min(face, enter(ox, oy, oz, dx, dy, dz, box.layers,
                                ReachRegion.STRIDE * (box.cellOffset[group] + f)));
                    }
                    for (int e = 0; e < box.edgeCountOf(group); e++) {
                        double[] edgeBox = new double[ReachRegion.STRIDE];
                        for (int axis = 0; axis < ReachRegion.STRIDE; axis++) edgeBox[axis] = box.edgeValue(group, e, axis);
                        edge = Math.min(edge, enter(ox, oy, oz, dx, dy, dz, edgeBox, 0));
                    }
                    double first = Math.min(face, edge);
                    if (first < Double.POSITIVE_INFINITY && first <= entity) {
                        x = cx;
                        y = cy;
                        z = cz;
                        target(ox, oy, oz, dx, dy, dz, first);
                        blocked = edge < face;
                        return true;
                    }
                }
                // Step into the neighbouring cell across the nearest boundary.
                if (nextX <= nextY && nextX <= nextZ) {
                    reach = nextX;
                    nextX += deltaX;
                    cx += stepX;
                } else if (nextY <= nextZ) {
                    reach = nextY;
                    nextY += deltaY;
                    cy += stepY;
                } else {
                    reach = nextZ;
                    nextZ += deltaZ;
                    cz += stepZ;
                }
                if (step == MAX_STEPS - 1 && entity == Double.POSITIVE_INFINITY) {
                    reached = true;
                    return true;
                }
            }
        }
        if (entity < Double.POSITIVE_INFINITY) {
            target(ox, oy, oz, dx, dy, dz, entity);
            blocked = true;
            return true;
        }
        return false;
    }

    private void target(double ox, double oy, double oz, double dx, double dy, double dz, double t) {
        targetX = ox + dx * t;
        targetY = oy + dy * t;
        targetZ = oz + dz * t;
    }

    /** The distance along the ray from o to the first cell boundary past cell. */
    private static double boundary(double o, double d, int cell) {
        if (d > 0) return (cell + 1 - o) / d;
        if (d < 0) return (cell - o) / d;
        return Double.POSITIVE_INFINITY;
    }

    /**
     * The distance along the ray at which it enters the box of six doubles at at (min x, y, z,
     * max x, y, z), 0 if it starts inside, or +Infinity if it misses the box or the box lies behind.
     */
    static double enter(double ox, double oy, double oz, double dx, double dy, double dz, double[] boxes, int at) {
        double near = 0, far = Double.POSITIVE_INFINITY;
        double[] o = {ox, oy, oz};
        double[] d = {dx, dy, dz};
        for (int axis = 0; axis < 3; axis++) {
            double min = boxes[at + axis], max = boxes[at + 3 + axis];
            if (d[axis] == 0) {
                if (o[axis] < min || o[axis] > max) return Double.POSITIVE_INFINITY;
                continue;
            }
            double t1 = (min - o[axis]) / d[axis], t2 = (max - o[axis]) / d[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
        }
        return near <= far ? near : Double.POSITIVE_INFINITY;
    }
}
