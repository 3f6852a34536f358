package app.epsilon;

/** Grouping key for dominance checks. */
record Signature2(SlotKind path, int depth) {
}
