/*
 * Immutable key pairing a namespace and path with major and minor numbers; equality and hashing
 * cover all four components.
 */
package app.epsilon;

public record ResourceKey(String namespace, String path, int major, int minor) {}
