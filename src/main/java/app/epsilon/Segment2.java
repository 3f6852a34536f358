/*
 * One step of a path: its color, end point and integer length.
 */
package app.epsilon;

public record Segment2(Vec3 color, float x, float y, int length) {}
