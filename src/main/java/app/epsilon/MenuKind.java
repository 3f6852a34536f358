package app.epsilon;

import java.util.Locale;

/**
 * The kind of a menu or book; Reach.canReach reads it and SlotState filters slot names by it.
 * DEFAULT has no book of its own, so its index is negative.
 */
public enum MenuKind {
    DEFAULT,
    NORMAL,
    EXTENDED,
    INSTANT,
    DIRECT,
    STATIC;

    /** The book index whose bits SlotState reads: one less than the ordinal, so DEFAULT gives -1. */
    int index() {
        return ordinal() - 1;
    }

    /** Whether a slot name names this kind, ignoring case; a null name matches none. */
    boolean matches(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).equals(name().toLowerCase(Locale.ROOT));
    }
}
