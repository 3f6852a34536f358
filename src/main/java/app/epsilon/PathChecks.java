/*
 * Holds static movement and route checks on a PredictionPlayer session. The two gate checks share
 * the same player and world preconditions and differ only in their final RouteSearch query. That
 * query is skipped when pathToward already finds a stale or mismatching node state. Each route
 * helper builds a new RouteSearch with a MaskFactory mask and returns one result from it.
 */
package app.epsilon;

import java.util.List;

final class PathChecks {
    private PathChecks() {
    }

    /**
     * Every condition must hold, checked left to right. The placement null check comes before
     * isClosed. RouteSearch.traversable runs only when pathToward is false.
     */
    static boolean isTraversable(PredictionPlayer session) {
        return !MaskFactory.onClimbable(session)
                && !MotionChecks.isSwimming(session)
                && !MaskFactory.isFallFlying(session)
                && session.isDead
                && session.worldState.isActive()
                && session.worldState.isReady()
                && session.physics.placement != null
                && session.physics.placement.isClosed()
                && (pathToward(session) || RouteSearch.traversable(session));
    }

    /**
     * Same gate, in the same order, as isTraversable, but falls back to RouteSearch.passable.
     */
    static boolean isPassable(PredictionPlayer session) {
        return !MaskFactory.onClimbable(session)
                && !MotionChecks.isSwimming(session)
                && !MaskFactory.isFallFlying(session)
                && session.isDead
                && session.worldState.isActive()
                && session.worldState.isReady()
                && session.physics.placement != null
                && session.physics.placement.isClosed()
                && (pathToward(session) || RouteSearch.passable(session));
    }

    // True when the node state is stale or any entry no longer matches the session's node state.
    private static boolean pathToward(PredictionPlayer session) {
        NodeState path = session.physics;
        if (path.isStale()) {
            return true;
        }
        // With no segments the loop never runs and the method returns false.
        for (SpriteState container : path.placement.segments()) {
            // Every segment the loop reaches is stepped, including the one that ends the scan.
            container.applyStep(1);
            PredictionPlayer candidate = container.owner();
            NodeState candidatePath = candidate.physics;
            boolean samePathColumn = candidatePath.kind.equals(path.kind)
                    && candidatePath.level == path.level;
            boolean samePathShape = false;
            if (samePathColumn) {
                // The merge is done on a copy, and the shapes match only if applying this
                // session's state leaves it equal to that state.
                NodeState merged = candidatePath.copy();
                merged.apply(path);
                samePathShape = merged.matches(path);
            }
            // One segment with a different kind, level, shape or owner state is enough to return
            // true.
            if (!samePathShape || !candidate.isSameState(session)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The second argument is always true, and the third is true when either flag is set.
     */
    static List findRoutes(PredictionPlayer session, boolean reverse, boolean includeDiagonal, List goalColumn) {
        return new RouteSearch(
                session,
                true,
                reverse || includeDiagonal,
                MaskFactory.create(goalColumn)
        ).findRoutes(reverse, includeDiagonal);
    }

    static int scoreRoute(PredictionPlayer session) {
        // Uses an empty goal mask and turns hasScore into 1 or 0.
        return new RouteSearch(session, false, true, MaskFactory.create(List.of())).hasScore() ? 1 : 0;
    }

    static boolean hasRoute(PredictionPlayer session) {
        return new RouteSearch(session, false, true, MaskFactory.create(List.of())).hasRoute();
    }
}
