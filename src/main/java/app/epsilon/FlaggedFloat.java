/*
 * Immutable Block record pairing a float scale with a boolean flag.
 */
package app.epsilon;

public record FlaggedFloat(float scale, boolean enabled) implements Block {
}
