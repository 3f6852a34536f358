package app.epsilon;

/**
 * What a chain (BlockState) is: known with no links, known with links, or not known.
 */
enum BlockProperty {
    EMPTY,
    LINKED,
    UNKNOWN
}
