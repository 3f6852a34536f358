package app.epsilon;

/**
 * A snapshot of a physics state taken before a move is emitted, kept with the step's cost.
 */
record Sidebar(NodeState state) {

    static Sidebar capture(NodeState state) {
        return new Sidebar(state.copy());
    }
}
