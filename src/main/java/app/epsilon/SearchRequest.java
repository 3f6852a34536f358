package app.epsilon;

/** A collision search request: the box expressions to search around, the entity, and the sweep mode. */
record SearchRequest(Vector[] boxes, Vector entity, Bundle sweepMode) implements Variant {
}
