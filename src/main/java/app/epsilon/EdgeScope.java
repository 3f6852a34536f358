package app.epsilon;

/**
 * Which edges a search follows: only those that stay inside its scope (CANONICAL), or all of them
 * (ALL).
 */
enum EdgeScope {
    CANONICAL,
    ALL
}
