/*
 * Serializable single-method callback that maps an x, z position to an Interval3.
 */
package app.epsilon;

import java.io.Serializable;

@FunctionalInterface
interface PointProjector extends Serializable {
    Interval3 over(double xPosition, double zPosition);
}
