package app.epsilon;

/**
 * Immutable pair; record equality compares both the ref and the vector.
 */
record IndexedRef(
        int ref,
        Vector vector
) { }
