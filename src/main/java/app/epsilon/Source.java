package app.epsilon;

/**
 * A cursor and the offsets from "from" to "to" (both inclusive) that it covers.
 */
public record Source(PageCursor cursor, int from, int to) {
    /** The part of these offsets that lies inside range. */
    Source clip(LongRange range) {
        return new Source(cursor, (int) Math.max(from, range.start()), (int) Math.min(to, range.end()));
    }
}
