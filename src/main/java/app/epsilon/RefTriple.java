/*
 * Holds three StateRef values; a two-argument constructor fills the third slot from the first.
 */
package app.epsilon;

record RefTriple(StateRef first, StateRef second, StateRef third) {
    RefTriple(StateRef first, StateRef second) {
        // For example, new RefTriple(a, b) yields (a, b, a).
        this(first, second, first);
    }
}
