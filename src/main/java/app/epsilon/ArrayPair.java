/*
 * A Variant command pairing an array of weights with bones.
 */
package app.epsilon;

public record ArrayPair(Vector[] weights, Vector[] bones)
        implements Variant {}
