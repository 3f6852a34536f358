package app.epsilon;

/**
 * One element of a tracked batch: an action for the player's data, dispatched on its tick.
 */
public record Item(PlayerAction action) implements Event {
}
