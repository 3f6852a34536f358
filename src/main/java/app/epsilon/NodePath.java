/*
 * Pairs a PredictionPlayer node with a NodeState path.
 */
package app.epsilon;

record NodePath(PredictionPlayer node, NodeState path) {
}
