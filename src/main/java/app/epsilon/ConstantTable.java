package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the path solvers: the axis a face normal lies on, whether a path may be applied to a
 * state, and the targets a move resolves to.
 */
final class ConstantTable {

    private ConstantTable() {
    }

    /** The axis (0 = x, 1 = y, 2 = z) of the vector's largest component; x wins ties. */
    static int classify(Vec3 normal) {
        int axis = 0;
        for (int i = 1; i < 3; i++) {
            if (Math.abs(normal.component(i)) > Math.abs(normal.component(axis))) {
                axis = i;
            }
        }
        return axis;
    }

    /** A path applies to a state that is not held in place and follows no placement. */
    static boolean canApply(NodeState state, ConstantLinker linker, World world) {
        return linker != null && state.placement == null && !state.isLocked();
    }

    /**
     * Resolves the move of a player that was put at the given position: the branches the resolver
     * finds for it.
     */
    static List resolveTargets(PredictionPlayer player, Vec3 position, DirectionInput input, ConstantLinker linker,
                               World world, MoveResolver resolver) {
        player.setPosition(position.x(), position.y(), position.z());
        List result = new ArrayList();
        for (Object step : resolver.resolveCandidates(player)) {
            result.add(step);
        }
        return result;
    }
}
