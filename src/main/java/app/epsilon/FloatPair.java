/*
 * Holds two float values, upper and lower, as an immutable record.
 */
package app.epsilon;

record FloatPair(float upper, float lower) {}
