package app.epsilon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of a {@link LongPositionMap} grouped by the packed cell they stand in, kept in step
 * with the map by add and remove.
 */
final class PositionTree {
    private final Map<Long, List<Integer>> cells = new LinkedHashMap<>();

    PositionTree(Map entries) {
        for (Object e : entries.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            add((Integer) entry.getKey(), (Long) entry.getValue());
        }
    }

    void add(int recordId, long cell) {
        cells.computeIfAbsent(cell, k -> new ArrayList<>()).add(recordId);
    }

    void remove(int recordId, long cell) {
        List<Integer> ids = cells.get(cell);
        if (ids == null) return;
        ids.remove((Integer) recordId);
        if (ids.isEmpty()) cells.remove(cell);
    }

    /** The records in one cell, in the order they were added. */
    List<Integer> listAt(long cell, StepCounter counter) {
        List<Integer> ids = cells.get(cell);
        if (counter != null) counter.countStep();
        return ids == null ? List.of() : List.copyOf(ids);
    }

    /**
     * Walks the cells from the min to the max corner (both inclusive) that hold records, and stops
     * with true at the first one that the visitor accepts.
     */
    boolean visitRegion(int minX, int minZ, int minY, int maxX, int maxZ, int maxY,
                        StepCounter counter, LongIntIterVisitor visitor) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    if (counter != null) counter.countStep();
                    long cell = LongPositionMap.packCell(x, z, y);
                    List<Integer> ids = cells.get(cell);
                    if (ids != null && visitor.visit(cell, ids.stream().mapToInt(Integer::intValue).iterator())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Visits each record of the first boundsSize cells of encodedBounds. */
    void forEachIn(long[] encodedBounds, int boundsSize, LongIntVisitor visitor) {
        for (int i = 0; i < boundsSize; i++) {
            List<Integer> ids = cells.get(encodedBounds[i]);
            if (ids == null) continue;
            for (int id : ids) visitor.visit(encodedBounds[i], id);
        }
    }
}
