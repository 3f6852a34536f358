package app.epsilon;

/**
 * The item that a SlotEntry2 holds at its slot.
 */
interface Command3 {
}
