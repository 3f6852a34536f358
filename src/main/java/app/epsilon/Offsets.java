/*
 * Holds base and blob offsets, a sign, a permutation offset and a permutation length.
 */
package app.epsilon;

public record Offsets(long baseOff, int sign, long permOff, long blobOff, int permLen) {}
