/*
 * Record holding one int index, implementing the Operation interface.
 */
package app.epsilon;

public record Label(int index) implements Operation {}
