package app.epsilon;

/**
 * The hotbar slot the client selected (HELD_ITEM_CHANGE), as an entry of its tick on the timeline.
 */
record HeldSlot(int slot) implements Event {
}
