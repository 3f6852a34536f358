/*
 * Maps a tick delay, center point, horizontal radius and efficiency to a Keyframe.
 */
package app.epsilon;

@FunctionalInterface
public interface ShapeFactory {
    Keyframe over(int delayTicks, Vec3 center, double horizontalRadius, double efficiency);
}
