package app.epsilon;

/**
 * Relation between two lists of constraints, as an Outcome reports it.
 */
enum Mode3 {
    EQUAL,
    SAME,
    MATCH,
    IMPLIES,
    IMPLIED_BY,
    EXTRA,
    DIFFERS_AT,
    SINGLE_DIFFERENCE,
    UNRELATED
}
