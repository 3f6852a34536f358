package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * A segment of the float index space (see DoubleMath): the indices start to start + size - 1, one
 * per position. Positions firstFull to lastFull are full: their floats share a bin with their
 * neighbours, so a run of them can be walked by its ends. firstFull = size and lastFull = size - 1
 * mark a segment without such positions.
 */
public record FloatIndexSegment(int start, int size, int firstFull, int lastFull) {
    /** The whole index space, 0.0 to +Infinity, walked position by position. */
    public static final FloatIndexSegment DEFAULT = plain(0, DoubleMath.INFINITY_INDEX + 1);
    /** One segment per binade of the positive finite floats; DoubleMath.indices() holds the rest. */
    public static final List<FloatIndexSegment> SPANS = binades();

    static FloatIndexSegment plain(int start, int size) {
        return new FloatIndexSegment(start, size, size, size - 1);
    }

    private static List<FloatIndexSegment> binades() {
        List<FloatIndexSegment> spans = new ArrayList<>();
        int binade = 1 << 23;
        // The subnormals start after 0.0; every later binade holds 2^23 floats.
        for (int start = 1; start < DoubleMath.INFINITY_INDEX; start = (start & -binade) + binade) {
            int size = (start & -binade) + binade - start;
            // A float one ulp wide is narrower than a bin when its binade's ulp is below 360 / SLOTS.
            float ulp = Math.ulp(DoubleMath.floatAt(start));
            boolean full = ulp * DoubleMath.SLOTS_PER_DEGREE < 1;
            spans.add(full ? new FloatIndexSegment(start, size, 0, size - 1) : plain(start, size));
        }
        return List.copyOf(spans);
    }

    /** The index at position. */
    public int at(int position) {
        return start + position;
    }

    /** The index at position, as a slot to sample. */
    public int slotAt(int position) {
        return at(position);
    }

    /** The float at position. */
    public float valueAt(int position) {
        return DoubleMath.floatAt(at(position));
    }

    /** The first position in [from, to) whose index set holds, or -1 if none. */
    public int nextStart(IndexRangeSet set, int from, int to) {
        int end = Math.min(to, size);
        for (int r = 0; r < set.rangeCount() && from < end; r++) {
            // Ranges are sorted: skip those that end before from's index.
            if (set.endAt(r) <= at(from)) continue;
            int position = Math.max(from, set.startAt(r) - start);
            return position < end ? position : -1;
        }
        return -1;
    }

    /** Same as nextStart: the first position in [from, to) whose index signal holds, or -1. */
    public int nextSetIndex(IndexRangeSet signal, int from, int to) {
        return nextStart(signal, from, to);
    }

    /** The position after the run of positions from position on whose indices set holds, at most size. */
    public int runEnd(IndexRangeSet set, int position) {
        for (int r = 0; r < set.rangeCount(); r++) {
            if (set.startAt(r) <= at(position) && at(position) < set.endAt(r)) {
                return (int) Math.min((long) set.endAt(r) - start, size);
            }
        }
        return position;
    }

    /** Adds the indices of positions [from, to) to sink. */
    public void visit(IndexSink sink, int from, int to) {
        sink.addRange(at(from), at(to));
    }

    /** Same as visit: adds the indices of positions [from, to) to sink. */
    public void emit(IndexSink sink, int from, int to) {
        visit(sink, from, to);
    }
}
