package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * What MoveResolver.resolveWithMode collects for the state it opens it for: the
 * positions at which the state finished a path frame, and whether a branch, a collision or a
 * later change of the position made the result ambiguous (rejected).
 */
final class ResolveBox {
    private final StepCounter counter;
    private final List<Vec3> finished = new ArrayList<>();
    private boolean rejected;

    ResolveBox(NodeState state, StepCounter counter) {
        this.counter = counter;
    }

    /** Marks the resolved result as ambiguous. */
    void markRejected() {
        rejected = true;
    }

    boolean isRejected() {
        return rejected;
    }

    /** Keeps the position at which the state finished a path frame. */
    void finish(NodeState finishedState) {
        if (counter != null) {
            counter.step();
        }
        finished.add(new Vec3(finishedState.posX, finishedState.posY, finishedState.posZ));
    }

    /** The positions kept by finish, in order. */
    List<Vec3> finished() {
        return List.copyOf(finished);
    }

    /** The state moved after its box was opened, so what the box holds no longer applies. */
    static void invalidate(NodeState state) {
        if (state.box != null) {
            state.box.markRejected();
        }
    }
}
