package app.epsilon;

/**
 * Direction in which a collision query is run.
 */
enum Kind {
    FORWARD,
    REVERSED
}
