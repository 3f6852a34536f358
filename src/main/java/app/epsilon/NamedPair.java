/*
 * Package-private immutable pair of two strings, key and name.
 */
package app.epsilon;

record NamedPair(String key, String name) {}
