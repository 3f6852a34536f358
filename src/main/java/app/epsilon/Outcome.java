/*
 * Pairs a SequenceRelation with an index, as built by compareSequences.
 */
package app.epsilon;

record Outcome(SequenceRelation relation, int index) {}
