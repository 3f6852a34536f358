package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * What a flagged tick left behind, as a TickRecorder keeps it: the branch that came closest to what the
 * client reported (the lowest PathCost weight; a branch without a cost matched), where that branch
 * started the tick, and how far it ended from the client's position. Empty until filter has run.
 */
final class TickOutcome {
    private PredictionPlayer best;
    private PathCost bestCost;

    /**
     * Keeps the players whose cost is the lowest of the list, in order, and takes the first of them
     * as the best branch. Each player looked at is charged to the budget.
     */
    List filter(List players, StepCounter budget) {
        if (budget != null) {
            budget.addSteps(players.size());
        }
        double lowest = Double.POSITIVE_INFINITY;
        for (PredictionPlayer player : (List<PredictionPlayer>) players) {
            lowest = Math.min(lowest, weightOf(player));
        }
        List kept = new ArrayList(players.size());
        for (PredictionPlayer player : (List<PredictionPlayer>) players) {
            if (weightOf(player) == lowest) {
                kept.add(player);
            }
        }
        best = kept.isEmpty() ? null : (PredictionPlayer) kept.getFirst();
        bestCost = best == null ? null : best.pendingPath;
        return kept;
    }

    private static double weightOf(PredictionPlayer player) {
        return player.pendingPath == null ? 0 : player.pendingPath.weight();
    }

    PredictionPlayer bestPlayer() {
        return best;
    }

    /**
     * Where the best branch started the tick, to set the client back to, with the branch's motion (the
     * delta a setback sends, as MovementPredictor.updateFromInput keeps it); null without one.
     */
    LocationRecord safeState() {
        if (best == null) {
            return null;
        }
        NodeState state = best.physics;
        return new LocationRecord(state.baseX, state.baseY, state.baseZ, state.motionX, state.motionY,
                state.motionZ, state.onGround);
    }

    /**
     * Where to set the client back to when a start in the world's collision shape reproduces the
     * reported position (SetbackStartFinder): the state of the best branch moved from that start, which
     * ends exactly where the client said; null when there is no best branch or no start does.
     */
    LocationRecord reproducedState(MoveResolver resolver, Vec3 reported, DirectionInput input) {
        if (best == null) {
            return null;
        }
        // Without an input sent in the tick, the branch moved with the one it held.
        input = input == null ? best.lastInputState : input;
        World level = best.triggerHandler.getAttributes(best);
        List found = new SetbackStartFinder(best, reported, input, resolver.createSolver(best, input, level),
                level.getBounds(), resolver).findPath();
        return found.isEmpty() ? null : LocationRecord.fromLocation((NodeState) found.getFirst());
    }

    /** Whether the best branch still ends away from the client, so the client must be set back. */
    boolean needsReset() {
        return bestCost != null && bestCost.weight() > 0;
    }

    /** Whether the best branch's own checks passed, so only its distance to the client is off. */
    boolean isValid() {
        return best != null && (bestCost == null || bestCost.clean());
    }

    /**
     * The offset from the position the client last reported to where the best branch ended, or
     * null when there is no best branch or it ended where the client is.
     */
    Vec3 mismatch() {
        if (best == null || !needsReset()) {
            return null;
        }
        NodeState state = best.physics;
        Vec3 reported = best.velocity;
        return new Vec3(state.posX - reported.x(), state.posY - reported.y(), state.posZ - reported.z());
    }
}
