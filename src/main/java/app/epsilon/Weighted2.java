/*
 * Immutable triple of an int index, a double score and a flag.
 */
package app.epsilon;

public record Weighted2(int index, double score, boolean requested) {}
