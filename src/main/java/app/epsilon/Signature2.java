package app.epsilon;

/** Grouping key for dominance checks. */
record Signature2(Kind4 path, int depth) {
}
