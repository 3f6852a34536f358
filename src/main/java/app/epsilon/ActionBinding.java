package app.epsilon;

/**
 * A timeline entry that binds the client's acknowledgement to the teleport it answers.
 */
public record ActionBinding(TeleportTarget target) implements Event {
}
