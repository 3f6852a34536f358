/*
 * Immutable record pairing start and end Vec3 points with float width, height and depth.
 */
package app.epsilon;

public record Bounds4(Vec3 start, Vec3 end, float width, float height, float depth) {
}
