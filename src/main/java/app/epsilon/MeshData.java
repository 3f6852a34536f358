package app.epsilon;

import java.util.List;

/**
 * Three coordinate arrays plus a list of parts.
 */
final record MeshData(double[] xs, double[] ys, double[] zs, List parts) {
}
