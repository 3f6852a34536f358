/*
 * Immutable pair of two ints with value-based equals and hashCode.
 */
package app.epsilon;

record IntPair4(int first, int second) {
}
