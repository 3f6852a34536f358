/*
 * Pairs a long value with a boolean flag named initial.
 */
package app.epsilon;

record Flag(long value, boolean initial) {}
