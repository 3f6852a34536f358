package app.epsilon;

/**
 * A navigation slot of a paged menu, and whether it can be used now.
 */
public record PayloadReply(Kind kind, boolean enabled) implements Reply {
    /**
     * The navigation entries; PageCursor reads their ordinals, so the order is fixed.
     */
    public enum Kind {
        EMPTY,
        PREVIOUS,
        NEXT,
        LAST_SLOT
    }
}
