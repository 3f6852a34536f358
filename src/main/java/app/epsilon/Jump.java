/*
 * Replayed action carrying only an int target, compared by value.
 */
package app.epsilon;

public record Jump(int target) implements ReplayedAction {
}
