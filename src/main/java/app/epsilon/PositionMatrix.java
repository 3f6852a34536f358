/*
 * Record pairing a Placement with a double matrix; both must be non-null.
 */
package app.epsilon;

import java.util.Objects;

record PositionMatrix(Placement position, double[][] matrix) {

    PositionMatrix {
        Objects.requireNonNull(position);
        Objects.requireNonNull(matrix);
    }
}
