/*
 * Sealed contract: apply maps a Vec3, applyAt maps one axis's Interval3.
 */
package app.epsilon;

public sealed interface Transform permits VectorOffset, SweptBox, AxisShift, AxisTransform {
  Vec3 apply(Vec3 in);

  Interval3 applyAt(int axis, Interval3 value, Vec3 delta);
}
