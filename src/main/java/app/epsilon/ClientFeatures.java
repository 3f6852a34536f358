package app.epsilon;

/**
 * An immutable set of ClientFeature, one bit per feature ordinal.
 */
public record ClientFeatures(int bits) {
    public static final ClientFeatures EMPTY = new ClientFeatures(0);
    /** What an Identity built without features holds. */
    public static final ClientFeatures DEFAULT = EMPTY;

    public ClientFeatures with(ClientFeature feature) {
        return new ClientFeatures(bits | 1 << feature.ordinal());
    }
}
