package app.epsilon;

/**
 * The approach ManeuverResult.computeSafeRange settles on: the yaw to steer towards and, when the
 * allowed yaws are narrower than the whole circle, the impulse window [min, max] that keeps the
 * player in the safe range (null when any yaw will do).
 */
public record ComputedSafeRange(float yaw, float[] impulse) {
}
