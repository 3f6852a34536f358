/*
 * Records an Axis part together with its start and end tick counts.
 */
package app.epsilon;

record TimedSpan(Axis part, long startTick, long endTick) {
}
