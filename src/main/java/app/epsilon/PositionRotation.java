/*
 * Position with rotation; note that the component order is pitch, then yaw.
 */
package app.epsilon;

public record PositionRotation(Vec3 pos, float pitch, float yaw) implements PacketData {}
