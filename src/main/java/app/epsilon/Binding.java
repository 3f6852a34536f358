package app.epsilon;

/**
 * A value (a player copy, a point, a pipeline item) paired with whether it met the test that made
 * it; restricted is that result. A BranchStep is a Binding that also tells whether it ends its
 * branch's move.
 */
sealed class Binding permits BranchStep {
    final Object value;

    final boolean restricted;

    Binding(Object value, boolean restricted) {
        this.value = value;
        this.restricted = restricted;
    }

    Object value() {
        return value;
    }

    Object player() {
        return value;
    }

    boolean isRestricted() {
        return restricted;
    }
}
