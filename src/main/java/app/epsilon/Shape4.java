/*
 * Immutable record of a named shape with flags, weight, scale and a parent Shape4 link.
 */
package app.epsilon;

public record Shape4(String name, int level, int index, boolean enabled, boolean hidden, boolean fixed, Shape4 parent, float weight, float scale) {
}
