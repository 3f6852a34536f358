/*
 * Immutable tuple: a source frontier, a target origin, a pruned flag and a weight.
 */
package app.epsilon;

record Snapshot7(Frontier source, Origin target, boolean pruned, long weight) {
}
