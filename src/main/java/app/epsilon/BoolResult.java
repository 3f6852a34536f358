/*
 * Immutable wrapper around one boolean, typed both as a Value and an Operation.
 */
package app.epsilon;

public record BoolResult(boolean value) implements Value, Operation {}
