package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The path a state is steered along (NodeState.path): the plan of the nodes still ahead, taken
 * one at a time. MoveResolver takes the next node each frame and counts the plan's nodes;
 * ConstantLinker.filterReachable drops the nodes the state cannot reach.
 */
final class TrackedPath {

    /** The nodes still ahead, in the order they are taken. */
    record Plan(List<Path2> nodes) {
        Plan {
            nodes = List.copyOf(nodes);
        }
    }

    private Plan plan;

    TrackedPath(List<Path2> nodes) {
        this.plan = new Plan(nodes);
    }

    /** A path at the same point of the same plan, taken on independently (for a new branch). */
    TrackedPath copy() {
        return new TrackedPath(plan.nodes());
    }

    Plan plan() {
        return plan;
    }

    /** Takes the next node off the plan; null once the plan is used up. */
    Path2 nextNode() {
        List<Path2> nodes = plan.nodes();
        if (nodes.isEmpty()) {
            return null;
        }
        plan = new Plan(nodes.subList(1, nodes.size()));
        return nodes.get(0);
    }

    /** Keeps in the plan only the nodes the filter accepts, in their order. */
    void retain(Predicate<Path2> filter) {
        List<Path2> kept = new ArrayList<>(plan.nodes().size());
        for (Path2 node : plan.nodes()) {
            if (filter.test(node)) {
                kept.add(node);
            }
        }
        plan = new Plan(kept);
    }
}
