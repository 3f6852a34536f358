package app.epsilon;

/**
 * A target point with the view angles to apply.
 *
 * @param targetX x coordinate of the target point
 * @param targetY y coordinate of the target point
 * @param targetZ z coordinate of the target point
 * @param yaw the yaw to apply
 * @param pitch the pitch to apply
 * @param onTarget whether the target is hit
 */
public record AimSample(double targetX, double targetY, double targetZ, float yaw, float pitch,
                        boolean onTarget) {
}
