package app.epsilon;

/**
 * Marks an entry that stands at an inventory slot.
 */
interface SlotMarker {
}
