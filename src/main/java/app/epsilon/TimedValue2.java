/*
 * Immutable pairing of any value with a long ts component.
 */
package app.epsilon;

record TimedValue2(Object value, long ts) {}
