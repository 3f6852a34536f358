package app.epsilon;

/**
 * A handshake-phase packet: PlayerData places it in the NONE phase and always alerts on it while
 * fire ticks hold their marker.
 */
public record HandshakePacket() implements Operation {
}
