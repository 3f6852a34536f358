package app.epsilon;

/**
 * Whether a paged menu filters the values it offers (FILTERED) or offers all of them (UNFILTERED).
 */
public enum OwnerKind {
    FILTERED,
    UNFILTERED
}
