/*
 * Record holding two Placement values, an int mask and an int.
 */
package app.epsilon;

record Window2(Placement d1, int mask, int d2, Placement d3) {}
