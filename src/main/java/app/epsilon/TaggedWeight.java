package app.epsilon;

/**
 * Immutable pair of a Mode2 tag and a float weight.
 */
record TaggedWeight(Mode2 tag, float weight) {}
