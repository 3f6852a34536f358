package app.epsilon;

/**
 * The client released its use-item key: the action of a digging packet with the
 * SHOOT_ARROW_FINISH_EATING action.
 */
public record ResetPacket() implements Operation {
}
