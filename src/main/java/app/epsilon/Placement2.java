/*
 * Immutable position whose components run x, z, then y, followed by pitch and yaw.
 */
package app.epsilon;

public record Placement2(double x, double z, double y, float pitch, float yaw) {
}
