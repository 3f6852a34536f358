package app.epsilon;

/**
 * What {@link Reducer#expand} returns: the frontiers it reached as they are (FRONTIERS_ONLY), or
 * what each of them extends to (EXTENSIONS).
 */
enum ExpansionMode {
    FRONTIERS_ONLY,
    EXTENSIONS
}
