package app.epsilon;

/**
 * One movement of a player's entity as the client sent it: the position and rotation (the
 * position only when hasPosition), its own ground flag, the teleport it answers if any, and the
 * location it was judged against.
 */
public record PlayerMovement(int entityId, boolean hasPosition, double x, double y, double z, float yaw, float pitch,
                             boolean onGround, TeleportTarget teleportTarget, LocationRecord location) {
}
