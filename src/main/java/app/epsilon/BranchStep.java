package app.epsilon;

import java.util.Objects;

/**
 * One step that a simulated branch took: the session it leaves behind (the binding's value),
 * whether the step ends the branch's move (terminal) and whether it was accepted (the binding's
 * result).
 */
public final class BranchStep extends Binding {
    private final boolean terminal;

    public BranchStep(Object session, boolean terminal, boolean accepted) {
        super(session, accepted);
        this.terminal = terminal;
    }

    /**
     * A step that ends the move; accepted tells whether it matched.
     */
    public BranchStep(Object session, boolean accepted) {
        this(session, true, accepted);
    }

    public boolean terminal() {
        return terminal;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public boolean accepted() {
        return restricted;
    }

    // The session under the names that the step's readers use.
    public Object session() {
        return value;
    }

    @Override
    public Object value() {
        return value;
    }

    public Object payload() {
        return value;
    }

    public Object result() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BranchStep other && Objects.equals(value, other.value)
            && terminal == other.terminal && restricted == other.restricted;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, terminal, restricted);
    }

    @Override
    public String toString() {
        return "BranchStep[session=" + value + ", terminal=" + terminal + ", accepted=" + restricted + "]";
    }
}
