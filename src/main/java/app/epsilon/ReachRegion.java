package app.epsilon;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The region of the world around a player that the world view gathers for one query: the origin
 * and look ray, the reach centre and radius, the horizontal extents (x and z) and what stands in
 * them. Blocks come as groups keyed by block position, each with its face boxes (stored flat in
 * layers) and its edge boxes; entities come as one box each, keyed by slot (stored flat in
 * segments). Every box is six doubles: min x, y, z then max x, y, z. Work is charged to the step
 * counter it was made with.
 */
final class ReachRegion {
    static final int STRIDE = 6;

    private final StepCounter counter;

    // Origin of the ray and the scale of the player it belongs to.
    public double originX;
    public double originY;
    public double originZ;
    public double scale = 1.0;

    // Horizontal extents: x and z.
    public double minX;
    public double maxX;
    public double minZ;
    public double maxZ;

    // Block groups: per group its face count, whether it has edge boxes and its first face box.
    public double[] layers = new double[STRIDE * 16];
    public int layerCount;
    public int[] cellKind = new int[8];
    public boolean[] cellFlag = new boolean[8];
    public int[] cellOffset = new int[8];
    private int groupCount;
    private double[] edges = new double[STRIDE * 8];
    private int edgeBoxCount;
    private int[] edgeOffset = new int[8];
    private int[] edgeCounts = new int[8];
    private final Map<Long, Integer> groupIndex = new HashMap<>();

    // Entities: one box each, with slot, active and ready state.
    public double[] segments = new double[STRIDE * 8];
    private int segmentCount;
    private int[] slots = new int[8];
    private boolean[] active = new boolean[8];
    private boolean[] ready = new boolean[8];

    // Reach: centre, look direction, offset along it and radius.
    private double lowX;
    private double lowY;
    private double lowZ;
    private double dirX;
    private double dirY;
    private double dirZ;
    private double offset;
    private double radius;

    // The block the player stands on, when the world view recorded it.
    private int anchorX;
    private int anchorY;
    private int anchorZ;
    private boolean detailed;

    // The aim the region was gathered for; a target filter waits for it.
    AimSample key;

    ReachRegion(StepCounter counter) {
        this.counter = counter;
        clear();
    }

    /** Empties the region: no blocks, no entities, no anchor, extents that hold no point. */
    void clear() {
        layerCount = 0;
        groupCount = 0;
        edgeBoxCount = 0;
        segmentCount = 0;
        groupIndex.clear();
        minX = minZ = Double.POSITIVE_INFINITY;
        maxX = maxZ = Double.NEGATIVE_INFINITY;
        detailed = false;
    }

    void setOrigin(double x, double y, double z, double scale) {
        originX = x;
        originY = y;
        originZ = z;
        this.scale = scale;
    }

    void setReach(double lowX, double lowY, double lowZ, double dirX, double dirY, double dirZ,
                  double offset, double radius) {
        this.lowX = lowX;
        this.lowY = lowY;
        this.lowZ = lowZ;
        this.dirX = dirX;
        this.dirY = dirY;
        this.dirZ = dirZ;
        this.offset = offset;
        this.radius = radius;
    }

    void setAnchor(int x, int y, int z) {
        anchorX = x;
        anchorY = y;
        anchorZ = z;
        detailed = true;
    }

    /** Grows the horizontal extents to hold the point; y has no extent here. */
    void expand(double x, double y, double z) {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minZ = Math.min(minZ, z);
        maxZ = Math.max(maxZ, z);
    }

    /**
     * Adds the block at x, y, z with faceCount face boxes and edgeCount edge boxes (each STRIDE
     * doubles from index 0 of its array) and returns its group index. A block already held is
     * not added again.
     */
    int addGroup(int x, int y, int z, double[] faces, int faceCount, double[] edgeBoxes, int edgeCount) {
        Integer known = groupIndex.get(packed(x, y, z));
        if (known != null) return known;
        Budgets.charge(counter, faceCount + edgeCount);
        int group = groupCount++;
        if (group == cellKind.length) {
            int size = 2 * group;
            cellKind = Arrays.copyOf(cellKind, size);
            cellFlag = Arrays.copyOf(cellFlag, size);
            cellOffset = Arrays.copyOf(cellOffset, size);
            edgeOffset = Arrays.copyOf(edgeOffset, size);
            edgeCounts = Arrays.copyOf(edgeCounts, size);
        }
        cellKind[group] = faceCount;
        cellFlag[group] = edgeCount > 0;
        cellOffset[group] = layerCount;
        layers = fit(layers, layerCount + faceCount);
        System.arraycopy(faces, 0, layers, STRIDE * layerCount, STRIDE * faceCount);
        layerCount += faceCount;
        edgeOffset[group] = edgeBoxCount;
        edgeCounts[group] = edgeCount;
        edges = fit(edges, edgeBoxCount + edgeCount);
        if (edgeCount > 0) System.arraycopy(edgeBoxes, 0, edges, STRIDE * edgeBoxCount, STRIDE * edgeCount);
        edgeBoxCount += edgeCount;
        groupIndex.put(packed(x, y, z), group);
        return group;
    }

    /** Adds the entity in the given slot with its box and returns its index. */
    int addEntity(int slot, boolean isActive, boolean isReady, double boxMinX, double boxMinY, double boxMinZ,
                  double boxMaxX, double boxMaxY, double boxMaxZ) {
        Budgets.charge(counter, 1);
        int index = segmentCount++;
        if (index == slots.length) {
            slots = Arrays.copyOf(slots, 2 * index);
            active = Arrays.copyOf(active, 2 * index);
            ready = Arrays.copyOf(ready, 2 * index);
        }
        segments = fit(segments, segmentCount);
        int at = STRIDE * index;
        segments[at] = boxMinX;
        segments[at + 1] = boxMinY;
        segments[at + 2] = boxMinZ;
        segments[at + 3] = boxMaxX;
        segments[at + 4] = boxMaxY;
        segments[at + 5] = boxMaxZ;
        slots[index] = slot;
        active[index] = isActive;
        ready[index] = isReady;
        return index;
    }

    /** Charges a scan of count entries to the step counter before a caller walks them. */
    void prepare(int count) {
        Budgets.charge(counter, count);
    }

    double originX() { return originX; }
    double originY() { return originY; }
    double originZ() { return originZ; }
    double minX() { return minX; }
    double maxX() { return maxX; }
    double minZ() { return minZ; }
    double maxZ() { return maxZ; }
    double spanX() { return maxX - minX; }
    double spanZ() { return maxZ - minZ; }
    double lowX() { return lowX; }
    double lowY() { return lowY; }
    double lowZ() { return lowZ; }
    double dirX() { return dirX; }
    double dirY() { return dirY; }
    double dirZ() { return dirZ; }
    double offset() { return offset; }

    /** How far the region reaches around its centre. */
    double radius() { return radius; }

    int getAnchorX() { return anchorX; }
    int getAnchorY() { return anchorY; }
    int getAnchorZ() { return anchorZ; }

    /** Whether the world view recorded the anchor block along with the extents. */
    boolean isDetailed() { return detailed; }

    /** The aim the region was gathered for, or null when it was gathered for none. */
    AimSample key() { return key; }

    /** Whether the extents hold any point (they do once expanded). */
    boolean isValid() { return minX <= maxX && minZ <= maxZ; }

    /** Whether the region holds neither a block box nor an entity. */
    boolean isEmpty() { return layerCount == 0 && edgeBoxCount == 0 && segmentCount == 0; }

    // --- block groups ---

    int edgeCount() { return groupCount; }

    /** The group of the block at x, y, z, or -1 when the region does not hold it. */
    int indexOf(int x, int y, int z) {
        Integer group = groupIndex.get(packed(x, y, z));
        return group == null ? -1 : group;
    }

    int faceCount(int group) { return cellKind[group]; }

    double coord(int group, int face, int axis) {
        return layers[STRIDE * (cellOffset[group] + face) + axis];
    }

    int edgeCountOf(int group) { return edgeCounts[group]; }

    double edgeValue(int group, int edge, int axis) {
        return edges[STRIDE * (edgeOffset[group] + edge) + axis];
    }

    // --- entities ---

    int cellCount() { return segmentCount; }

    boolean isActive(int index) { return active[index]; }

    boolean isReady(int index) { return ready[index]; }

    double value(int index, int axis) { return segments[STRIDE * index + axis]; }

    /** The entity in the given slot, or -1. */
    int indexOfSlot(int slot) {
        for (int i = 0; i < segmentCount; i++) {
            if (slots[i] == slot) return i;
        }
        return -1;
    }

    private static long packed(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    private static double[] fit(double[] array, int boxes) {
        return STRIDE * boxes <= array.length ? array : Arrays.copyOf(array, Math.max(STRIDE * boxes, 2 * array.length));
    }
}
