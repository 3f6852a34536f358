package app.epsilon;

/**
 * One client action as PlayerData.composeMessage judges it: the action, whether it was
 * validated, whether it is impossible in the current state, and its index in the round.
 */
public record ActionMarker(Operation action, boolean validated, boolean impossible, int index) {
}
