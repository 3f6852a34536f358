package app.epsilon;

/**
 * A key paired with a label.
 */
record NamedRef(Identifier key, String label) {
}
