package app.epsilon;

/**
 * Kind of a sound pool: one pattern, or a plain list of entries.
 */
enum ToneType {
    PATTERN,
    LIST
}
