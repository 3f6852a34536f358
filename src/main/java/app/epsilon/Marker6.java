/*
 * Record of an index, a count and an active flag.
 */
package app.epsilon;

public record Marker6(int index, int count, boolean active) implements Operation {}
