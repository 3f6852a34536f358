package app.epsilon;

/**
 * A state of the search tree that a {@link StateSource} resolves to.
 */
interface Node {
}
