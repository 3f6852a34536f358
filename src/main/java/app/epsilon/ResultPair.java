package app.epsilon;

/**
 * The result of applying an action to the predicted players, and whether it resolved them (left
 * nothing pending).
 */
public record ResultPair(BranchResult result, boolean resolved) {

    public boolean isResolved() {
        return resolved;
    }
}
