/*
 * Immutable record of three long components: start, end and length.
 */
package app.epsilon;

public record LogInterval(long start, long end, long length) {}
