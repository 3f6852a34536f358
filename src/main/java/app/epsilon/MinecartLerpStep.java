package app.epsilon;

/**
 * One interpolation step of a minecart move: position, movement, rotation and weight.
 */
public record MinecartLerpStep(Vec3 position, Vec3 movement, float yaw, float pitch, float weight) {
}
