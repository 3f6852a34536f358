package app.epsilon;

/**
 * Side of a boundary on which a located point lies.
 */
enum Side {
    NEGATIVE,
    POSITIVE
}
