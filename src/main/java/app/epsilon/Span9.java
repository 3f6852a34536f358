/*
 * Pairs two long values, a and b, in one immutable record.
 */
package app.epsilon;

public record Span9(long a, long b) {}
