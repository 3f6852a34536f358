/*
 * An ReplayedAction wrapping one int index; equal when the indices match.
 */
package app.epsilon;

public record SlotIndex(int index) implements ReplayedAction {
}
