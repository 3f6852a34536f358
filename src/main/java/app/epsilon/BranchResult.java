package app.epsilon;

/**
 * The branches a step over all predicted players leaves: the players, whether the step forked
 * them and whether it flagged them.
 */
public record BranchResult(Pipeline players, boolean branches, boolean flagged) {

    public boolean hasBranches() {
        return branches;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
