package app.epsilon;

/**
 * Flag bits of an Identity. EventTracker stores identities with DEFAULT, no flag set.
 */
public record Flags(int bits) {
    public static final Flags DEFAULT = new Flags(0);
}
