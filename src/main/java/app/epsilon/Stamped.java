/*
 * Record pairing a long time value with a boolean valid flag.
 */
package app.epsilon;

record Stamped(long time, boolean valid) {}
