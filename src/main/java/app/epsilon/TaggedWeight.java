package app.epsilon;

/**
 * Immutable pair of a Tag2 tag and a float weight.
 */
record TaggedWeight(Tag2 tag, float weight) {}
