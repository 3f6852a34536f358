package app.epsilon;

/** A block cell by its x, y and z. */
record Triple(int first, int second, int third) {
}
