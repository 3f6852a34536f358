/*
 * Immutable slot marker pairing an item with its slot index and a Tick position.
 */
package app.epsilon;

record SlotEntry2(
   Command3 item,
   int slot,
   Tick position
) implements SlotMarker {
}
