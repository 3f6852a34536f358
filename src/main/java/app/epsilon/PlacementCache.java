package app.epsilon;

/**
 * A placement mapped onto the branches of one timeline position (tick and cursor), kept so that
 * entities at the same position reuse it; mapped is null when the mapping failed.
 */
record PlacementCache(Placement placement, int tick, int cursor, Placement mapped) {
}
