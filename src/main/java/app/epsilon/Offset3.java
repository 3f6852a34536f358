/*
 * Immutable triple of x, y and z double offsets, compared by value.
 */
package app.epsilon;

record Offset3(double offsetX, double offsetY, double offsetZ) {}
