/*
 * Immutable value holding two boolean flags, with record-generated equality and accessors.
 */
package app.epsilon;

public record BooleanPair(boolean first, boolean second) {
}
