/*
 * Block record with two strings, several ints, a long and two booleans.
 */
package app.epsilon;

public record ItemStats(String name, String group, int damage, int count, int height, long flags, int edge, boolean bright, boolean active) implements Block {
}
