package app.epsilon;

/** A frontier kept as a search result. */
record Leaf(Frontier node) implements Candidate {
}
