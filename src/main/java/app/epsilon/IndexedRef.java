package app.epsilon;

/**
 * Immutable pair; record equality compares both the index and the ref.
 */
record IndexedRef(
        int index,
        Vector ref
) { }
