package app.epsilon;

/**
 * A wrapped client packet: PlayerData places it in the WRAPPER phase (WRAPPER_IMPOSSIBLE when
 * impossible) and reports it while the player sneaks.
 */
public record WrapperPacket() implements Operation {
}
