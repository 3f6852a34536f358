package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * One face of an obstacle on an axis: its coordinate, and whether it is the obstacle's upper face.
 * render turns it into a cut on the entity side facing it.
 */
record ObstacleFace(double coordinate, boolean isUpper) {
    /**
     * The faces on axis of block entry n's boxes: the tracker's box offsets, plus the shape offset
     * and the block position on that axis.
     */
    static List collectBoxes(Collider tracker, RouteBuffer buffer, int n, int axis) {
        int key = buffer.keys[n];
        double shift = buffer.nodes[n].component(axis)
                + (axis == 0 ? buffer.depths[n] : axis == 1 ? buffer.heights[n] : buffer.flags[n]);
        int boxes = tracker.getEntryFlags(key);
        List<ObstacleFace> faces = new ArrayList<>(boxes * 2);
        for (int box = 0; box < boxes; box++) {
            faces.add(new ObstacleFace(tracker.getEntryOffset(key, box, axis) + shift, false));
            faces.add(new ObstacleFace(tracker.getEntryOffset(key, box, axis + 3) + shift, true));
        }
        return faces;
    }

    /** The two faces on axis of region shape n of the buffer's entries. */
    static List collectEdges(RouteBuffer buffer, int n, int axis) {
        BoundingBox bounds = ((CandidateShape) buffer.entries.get(n)).bounds();
        return List.of(new ObstacleFace(bounds.minCoord(axis), false), new ObstacleFace(bounds.maxCoord(axis), true));
    }

    /**
     * Cuts side against this face: the entity's lower side must stay at or above an upper face,
     * and its upper side at or below a lower face.
     */
    void render(ConstraintSolver solver, List out, Vector side) {
        solver.addCut(out, side, coordinate, !isUpper);
    }
}
