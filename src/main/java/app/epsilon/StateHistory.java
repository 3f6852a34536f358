package app.epsilon;

import java.util.List;

public record StateHistory(List items, boolean truncatedBefore, boolean truncatedAfter, List extras, boolean flag) {
    /**
     * Shared empty instance; its List.of() lists reject modification.
     */
    public static final StateHistory EMPTY = new StateHistory(List.of(), false, false, List.of(), false);

    public StateHistory(List items, boolean truncatedBefore, boolean truncatedAfter, List extras) {
        this(items, truncatedBefore, truncatedAfter, extras, false);
    }

    /**
     * True when the last item is a trailing step, handled on its own rather than with the rest.
     */
    public boolean hasTrailing() {
        return truncatedAfter && !items.isEmpty();
    }

    /**
     * Whether the tick left a branch pending in its world (the flag ConstantLinker.simulateTick
     * sets when the world's pending box was reached).
     */
    public boolean hasBranch() {
        return flag;
    }

    /** Whether the tick started a glide (truncatedAfter), an event the client reports once. */
    public boolean ticked() {
        return truncatedAfter;
    }

    /** The toggle entries the tick recorded, in order. */
    public List<Boolean> entries() {
        return items;
    }
}
