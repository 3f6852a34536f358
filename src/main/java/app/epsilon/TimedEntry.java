/*
 * Pairs a long time with a Settings2 sample.
 */
package app.epsilon;

public record TimedEntry(long time, Settings2 sample) {}
