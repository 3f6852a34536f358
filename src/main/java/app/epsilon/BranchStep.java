package app.epsilon;

/**
 * One step that a simulated branch took: the session it leaves behind, whether the step ends the
 * branch's move (terminal) and whether it was accepted.
 */
public record BranchStep(Object session, boolean terminal, boolean accepted) {

    /**
     * A step that ends the move; accepted tells whether it matched.
     */
    public BranchStep(Object session, boolean accepted) {
        this(session, true, accepted);
    }

    public boolean isTerminal() {
        return terminal;
    }

    // The session under the names that the step's readers use.
    public Object value() {
        return session;
    }

    public Object payload() {
        return session;
    }

    public Object result() {
        return session;
    }
}
