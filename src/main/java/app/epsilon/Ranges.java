package app.epsilon;

import java.util.List;

/**
 * The turns a maneuver can take, tried in order: Clamp and Switch take the inbound boost, Lock
 * keeps the origin unbounded, Extend narrows what an earlier turn gave, Cut builds the plan. Cut
 * is the last turn: once it applies, no later turn is tried.
 */
public enum Ranges {
    Clamp,
    Switch,
    Lock,
    Extend,
    Cut;

    private static final List<Ranges> ORDER = List.of(values());

    public boolean isTerminal() {
        return this == Cut;
    }

    /** The turns in the order they are tried. */
    static List<Ranges> orderFor(Object context) {
        return ORDER;
    }
}
