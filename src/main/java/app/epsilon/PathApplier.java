package app.epsilon;

/**
 * Applies the next node of a tracked path to a session.
 */
final class PathApplier {

    private PathApplier() {
    }

    /**
     * Marks the frame as one that followed a path node and counts the node; a null node (no
     * tracked path) changes nothing. MoveResolver carries the mark over into prevFlag right after.
     */
    static void apply(PredictionPlayer session, World level, Path2 node, StepCounter counter) {
        if (node == null) {
            return;
        }
        session.physics.pendingFlag = true;
        if (counter != null) {
            counter.step();
        }
    }
}
