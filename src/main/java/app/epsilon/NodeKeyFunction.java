/*
 * Maps a node to an int key; groupAndMerge only tries merging nodes sharing a key.
 */
package app.epsilon;

@FunctionalInterface interface NodeKeyFunction {
    int of(Object node, StepCounter counters);
}
