/*
 * Immutable pairing of a name with an enabled flag.
 */
package app.epsilon;

public record NamedFlag(String name, boolean enabled) {}
