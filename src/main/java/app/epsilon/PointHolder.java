/*
 * Record wrapping a single Point2, implementing the Shape6 interface.
 */
package app.epsilon;

public record PointHolder(Point2 point) implements Shape6 {}
