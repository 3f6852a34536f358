package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Searches the states a session's physics state still follows for the ones that reach a goal:
 * an entry whose session is in the goal mask. Diagonal search also accepts entries that reach
 * the goal one step later.
 */
final class RouteSearch {
    private final PredictionPlayer session;
    private final boolean collect;
    private final boolean wide;
    private final Set<Object> goals;

    RouteSearch(PredictionPlayer session, boolean collect, boolean wide, Set<Object> goals) {
        this.session = session;
        this.collect = collect;
        this.wide = wide;
        this.goals = goals;
    }

    /** A session whose state is still valid can be traversed. */
    static boolean traversable(PredictionPlayer session) {
        return session.physics.valid && !session.physics.isLocked();
    }

    /** A session can be passed when it is not held in place and not frozen. */
    static boolean passable(PredictionPlayer session) {
        return !session.physics.isLocked() && !session.physics.frozen;
    }

    private List<Object> entries() {
        Object container = session.physics.container;
        return container instanceof List list ? list : List.of();
    }

    /** The entries that are goals, from last to first when reversed. */
    List findRoutes(boolean reverse, boolean includeDiagonal) {
        List<Object> routes = new ArrayList<>();
        List<Object> entries = entries();
        for (int i = 0; i < entries.size(); i++) {
            Object entry = entries.get(reverse ? entries.size() - 1 - i : i);
            if (goals.isEmpty() || goals.contains(entry) || includeDiagonal && wide && i + 1 < entries.size()
                    && goals.contains(entries.get(reverse ? entries.size() - 2 - i : i + 1))) {
                routes.add(entry);
                if (!collect) {
                    break;
                }
            }
        }
        return routes;
    }

    boolean hasRoute() {
        return !findRoutes(false, wide).isEmpty();
    }

    /** Whether a route exists that scores: one reaching a goal that is not the session itself. */
    boolean hasScore() {
        for (Object route : findRoutes(false, wide)) {
            if (route != session) {
                return true;
            }
        }
        return false;
    }
}
