/*
 * Immutable pair of two long values with record-generated equality and accessors.
 */
package app.epsilon;

record LongPair(long first, long second) {
}
