/*
 * Combines two nodes into one; groupAndMerge treats a null result as no merge.
 */
package app.epsilon;

@FunctionalInterface interface NodeCombiner {
    Object of(Object a, Object b, StepCounter counters);
}
