package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges predicted branches that hold the same state, so that equal branches are simulated once.
 */
final class BranchMerger {

    private BranchMerger() {
    }

    /**
     * Keeps the first branch of every group of equal branches, in order, and merges each later
     * one into it.
     */
    static List merge(List branches) {
        List<PredictionPlayer> kept = new ArrayList<>(branches.size());
        outer:
        for (Object item : branches) {
            PredictionPlayer branch = (PredictionPlayer) item;
            for (PredictionPlayer earlier : kept) {
                if (earlier.mergeWith(branch)) {
                    continue outer;
                }
            }
            kept.add(branch);
        }
        return kept;
    }
}
