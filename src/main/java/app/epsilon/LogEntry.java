/*
 * One replayable change: a kind byte and the page it applies to.
 */
package app.epsilon;

record LogEntry(byte kind, PacketPayload item) {
}
