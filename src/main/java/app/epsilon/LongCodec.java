package app.epsilon;

/**
 * Converts between the two sortable encodings of SortableBits: the sortable bits of a double and
 * the sortable long of a float.
 */
final class LongCodec {
    private LongCodec() {
    }

    /** The float sortable long of the double whose sortable bits are given, rounded to float. */
    static long fromSortableBits(long bits) {
        return SortableBits.floatToSortableLong((float) SortableBits.fromSortableBits(bits));
    }
}
