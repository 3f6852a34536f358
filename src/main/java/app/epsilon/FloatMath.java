package app.epsilon;

/**
 * The table behind SimpleFloatRange: the angles, in degrees, at which the slots of the game's sine
 * table start (see DoubleMath), listed in slot order, so the table is sorted. A range holds slots
 * by key; a key is a slot wrapped to the table.
 */
final class FloatMath {
    /** Every slot of the table. */
    static final IndexRangeSet DEFAULT_SET = IndexRangeSet.range(0, DoubleMath.SLOTS);

    private FloatMath() {
    }

    /** The value at position index of the table. */
    static float tableValue(int index) {
        return slotValue(slotOf(index));
    }

    /** The slot at position index of the table: the table lists the slots in order. */
    static int slotOf(int index) {
        return index;
    }

    /** The key of a slot: the slot wrapped to the table. */
    static int keyOf(int slot) {
        return slot & DoubleMath.MASK;
    }

    /** The slot a key stands for. */
    static int slotFromKey(int key) {
        return key & DoubleMath.MASK;
    }

    /** The angle at which slot starts: slot * 360 / SLOTS, exact in float. */
    static float slotValue(int slot) {
        return (float) (slot * 360.0 / DoubleMath.SLOTS);
    }
}
