/*
 * Reads a packed bit by splitting a key into block index and in-block offset.
 */
package app.epsilon;

record PackedTable(ConstraintSet bitCodec, int[] table) {
    long lookupBits(long l) {
        return ConstraintSet.contains(this.table[ConstraintSet.blockOf(l)], ConstraintSet.offsetOf(l));
    }
}
