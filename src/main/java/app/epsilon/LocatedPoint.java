/*
 * Holds an x and z coordinate paired with a Side value.
 */
package app.epsilon;

record LocatedPoint(double x, double z, Side side) {
}
