/*
 * Immutable pairing of a PacketPayload entry with the Tick given as its reason.
 */
package app.epsilon;

record PendingAction(PacketPayload entry, Tick reason) {}
