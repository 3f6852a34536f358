package app.epsilon;

/**
 * Slices of one axis: slice n runs from shape bound indices[n] and box bound values[n]; only the
 * first count slices are in use.
 */
final class RouteSlice {
    final int[] indices;
    final int[] values;
    final int count;

    RouteSlice(int[] indices, int[] values, int count) {
        this.indices = indices;
        this.values = values;
        this.count = count;
    }
}
