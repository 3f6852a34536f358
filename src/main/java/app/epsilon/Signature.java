package app.epsilon;

/**
 * Names a lane of a search by its index.
 */
record Signature(int lane) {
}
