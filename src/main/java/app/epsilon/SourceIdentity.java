package app.epsilon;

/**
 * Names the object a constraint was built from. Two names are equal only for the same object, so
 * keys built from distinct but equal sources stay apart.
 */
record SourceIdentity(Object source) {
    @Override
    public boolean equals(Object other) {
        return other instanceof SourceIdentity that && that.source == source;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(source);
    }
}
