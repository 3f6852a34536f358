/*
 * Immutable record of two indices, a step count and two flags.
 */
package app.epsilon;

record PackedState(int startIndex, int endIndex, int stepCount, boolean reversed, boolean complete) {
}
