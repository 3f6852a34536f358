package app.epsilon;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Numbers distinct sessions in the order they are first seen. Sessions are compared by identity.
 */
final class DedupSet {
    /** What addEntry returns for a session it has not seen before. */
    static final int NEW = -1;

    private final Map<PredictionPlayer, Integer> indices = new IdentityHashMap<>();

    /**
     * Returns NEW and numbers the session when it is seen for the first time; otherwise returns
     * the number it got then (0 for the first session, 1 for the second, ...).
     */
    int addEntry(PredictionPlayer session) {
        Integer index = indices.putIfAbsent(session, indices.size());
        return index == null ? NEW : index;
    }

    int size() {
        return indices.size();
    }
}
