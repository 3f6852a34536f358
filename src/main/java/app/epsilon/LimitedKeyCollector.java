package app.epsilon;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Walk callback that records the first point met for each key of the node. It stops the walk once
 * more than maxResult keys are known, or, setting exhausted, once searchCap points were tested.
 */
final class LimitedKeyCollector implements Predicate<Vec3> {
    private final TransformChain node;

    private final Map found;

    private final int searchCap;

    private final int maxResult;

    private int tested;

    boolean exhausted;

    LimitedKeyCollector(TransformChain node, Map found, int searchCap, int maxResult) {
        this.node = node;
        this.found = found;
        this.searchCap = searchCap;
        this.maxResult = maxResult;
    }

    @Override
    public boolean test(Vec3 point) {
        if (tested >= searchCap) {
            exhausted = true;
            return false;
        }
        tested++;
        found.putIfAbsent(node.evaluate(point), point);
        return found.size() <= maxResult;
    }
}
