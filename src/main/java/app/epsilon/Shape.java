/*
 * Contract for searchable shapes that paint, report bounds and counts, transform, and sample
 * values by index; search simply forwards to find.
 */
package app.epsilon;

interface Shape extends Searcher {
  BoundingBox2 paintWith(StepCounter rt);
  Vec3 bounds();
  int pointCount();
  int segmentCount();

  Shape transform(Transform transform);

  double valueAt(int index, StepCounter rt);

  /** Delegates to {@code find}. */
  default void search(PointSet pointSet, Context v, Plotter s) {
    find(pointSet, v, s);
  }

  BoundingBox2 toPaint();
}
