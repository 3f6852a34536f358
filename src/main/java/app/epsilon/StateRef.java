package app.epsilon;

/**
 * A reference to one tracked state, by its id.
 */
record StateRef(int id) {
}
