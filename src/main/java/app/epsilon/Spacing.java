/*
 * Player action of float start and end values with a count.
 */
package app.epsilon;

public record Spacing(float start, int count, float end) implements PlayerAction {
}
