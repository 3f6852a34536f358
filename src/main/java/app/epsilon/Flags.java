package app.epsilon;

/**
 * Flag bits of an Identity, or of a NodeState. EventTracker stores identities with DEFAULT, no
 * flag set; a teleport step clears a state's flags.
 */
public record Flags(int bits) {
    public static final Flags DEFAULT = new Flags(0);

    /** These flags with no bit set. */
    Flags cleared() {
        return DEFAULT;
    }
}
