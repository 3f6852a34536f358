package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * The branches that a step over every predicted player produced, one group per player, not yet
 * joined into the next set of players. A rejected player's group holds all its candidates (none
 * when it had none).
 */
final class BranchSet {
    private final Codec codec;
    private final List<List> groups;
    private final boolean flagged;

    BranchSet(Codec codec, List<List> groups, boolean flagged) {
        this.codec = codec;
        this.groups = groups;
        this.flagged = flagged;
    }

    /** The branches of every group: a kept player's accepted ones, a rejected player's candidates. */
    BranchResult collect() {
        List all = new ArrayList();
        boolean forked = false;
        for (List group : groups) {
            all.addAll(group);
            forked |= group.size() > 1;
        }
        return new BranchResult(Pipeline.from(codec, all), forked, flagged);
    }

    /**
     * As collect; the result is also flagged when no group holds a branch.
     */
    BranchResult collectAll() {
        BranchResult kept = collect();
        boolean none = groups.stream().allMatch(List::isEmpty);
        return new BranchResult(kept.players(), kept.hasBranches(), flagged || none);
    }
}
