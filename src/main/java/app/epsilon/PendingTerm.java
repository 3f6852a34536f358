/*
 * Immutable grouping of a vector, an axis index and three-dimensional interval bounds.
 */
package app.epsilon;

record PendingTerm(
        Vector position,
        int axis,
        Interval3 bounds
) {
}
