package app.epsilon;

/**
 * Equal only when both lane and span are equal.
 */
record Binding6(Signature lane, Constraint span) {
}
