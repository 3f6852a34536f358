package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves simulated players along their placements: puts a player where a placement's body says it
 * is, steps a placement on, and plans a move along one.
 */
final class PathPlanner {
    private PathPlanner() {
    }

    /**
     * Moves the physics state to the position, takes the position's rotation vector as its motion
     * and its scale as its scale.
     */
    static void applyState(NodeState physics, Transform2 position) {
        physics.setPosition(position.positionX(), position.positionY(), position.positionZ());
        physics.setVelocity(position.rotationX(), position.rotationY(), position.rotationZ());
        physics.scale = position.scale();
    }

    /**
     * Moves the state's placement on by one step without planning it again: each segment's body
     * steps on, and a segment whose body is used up drops out. True when the placement can no
     * longer hold the state (it is not closed, or its last segment dropped out): the branch ends
     * there. False without a placement or segments: the move is emitted as usual.
     */
    static boolean advance(NodeState state) {
        Placement placement = state.placement;
        if (placement == null) {
            return false;
        }
        if (!placement.isClosed()) {
            return true;
        }
        if (!placement.hasSegments()) {
            return false;
        }
        List<SpriteState> kept = new ArrayList<>(placement.segments().size());
        for (SpriteState segment : placement.segments()) {
            segment.applyStep(1);
            if (!segment.bodyRef().isExhausted()) {
                kept.add(segment);
            }
        }
        state.placement = placement.withSegments(kept);
        return kept.isEmpty();
    }

    /**
     * Plans the session's move along its placement: the resolver emits the move from the state's
     * base (which the caller put on the placement), and every branch it emits carries the
     * placement on; pending results stay deferred. True when at least one step was emitted; false
     * when the placement cannot hold the state or has no point, leaving the move to the caller.
     */
    static boolean plan(MoveResolver resolver, PredictionPlayer session, DirectionInput input, List steps) {
        Placement placement = session.physics.placement;
        if (placement == null || !placement.isClosed() || placement.pointCount() <= 0) {
            return false;
        }
        int before = steps.size();
        resolver.resolveAll(session, input, StepMode.SIMPLE, PairMode.SINGLE, steps);
        return steps.size() > before;
    }
}
