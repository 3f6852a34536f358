package app.epsilon;

/**
 * A packet's data passed on as it was read, one element of an event batch.
 */
public record Payload(PacketData packet) {
}
