package app.epsilon;

/** Grouping key for dominance checks. */
record DominanceKey(SlotKind path, int depth) {
}
