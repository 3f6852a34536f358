/*
 * Immutable value of four ints, with component-wise equality and hashing.
 */
package app.epsilon;

record Quad2(int p, int q, int r, int s) {}
