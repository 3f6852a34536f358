package app.epsilon;

/**
 * A client information packet: PlayerData gives it no message of its own.
 */
public record InfoPacket() implements Operation {
}
