/*
 * Selection variant naming one element by int position, with no range check.
 */
package app.epsilon;

record Index(int index) implements Selection {}
