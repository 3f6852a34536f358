package app.epsilon;

/**
 * A client packet that belongs to no later phase: PlayerData places it in the NONE phase and
 * always alerts on it while fire ticks hold their marker.
 */
public record ClientPacket() implements Operation {
}
