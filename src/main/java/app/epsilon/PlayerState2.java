/*
 * Immutable record of a StatePhase plus two flags, an index, a count and a SlotSequence location.
 */
package app.epsilon;

record PlayerState2(StatePhase phase, boolean active, int index, SlotSequence location, int count, boolean ready) {
}
