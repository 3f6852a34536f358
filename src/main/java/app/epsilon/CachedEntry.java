/*
 * Immutable record pairing a long timestamp and an int slot with a SlotSequence state.
 */
package app.epsilon;

record CachedEntry(long timestamp, SlotSequence state, int slot) {
}
