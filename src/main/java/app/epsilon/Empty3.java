/*
 * Record with no components that implements the Operation interface.
 */
package app.epsilon;

public record Empty3() implements Operation {}
