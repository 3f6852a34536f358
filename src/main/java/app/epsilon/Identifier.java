package app.epsilon;

/**
 * A key, compared by its text.
 */
record Identifier(String value) {
}
