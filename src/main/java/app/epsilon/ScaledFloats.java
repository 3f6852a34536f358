/*
 * Pairs a single float scale with an array of float values.
 */
package app.epsilon;

record ScaledFloats(float scale, float[] values) {
}
