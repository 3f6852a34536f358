package app.epsilon;

import java.util.List;

/**
 * Three coordinate ranges, each [low, high] or null for unbounded, plus the constraints a point
 * must also meet.
 */
final record MeshData(double[] xRange, double[] yRange, double[] zRange, List<Constraint> constraints) {
}
