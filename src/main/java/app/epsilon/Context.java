package app.epsilon;

/**
 * How a Searcher walks the points it is given: from the root, directly, or step by step.
 */
enum Context {
    ROOT,
    DIRECT,
    STEPPING
}
