package app.epsilon;

import java.util.List;

/**
 * The cells of one level and sign of IntervalSearch2: a cell is a step, a float whose magnitude
 * lies in the binade [2^level, 2^(level + 1)), and its positions are the counts 1, 2, ... of that
 * step; the value at a position is sign * (count * step), multiplied in float. A cell is named by
 * the sortable long of its step (see SortableBits), and the values' keys are their FloatKeys keys.
 * Counts go up to 2^24, the last that a float holds exactly. Probes are charged to the counter,
 * which may be null.
 */
final class CellTable {
    /** The greatest count: every count up to it is exact in float. */
    static final long MAX_COUNT = 1L << 24;

    private final int level;
    private final int sign;
    private final StepCounter counter;

    CellTable(int level, int sign, StepCounter counter) {
        this.level = level;
        this.sign = sign;
        this.counter = counter;
    }

    /**
     * The runs of steps of this level that can give a value whose key lies in [lowIndex,
     * highIndex] with this table's sign, each as the pair {first cell, last cell}; at most one.
     */
    List<long[]> cellsBetween(int lowIndex, int highIndex) {
        float first = Math.scalb(1.0f, level);
        float last = Math.nextDown(Math.scalb(1.0f, level + 1));
        // A step can reach values from itself up, so it must not pass the farthest value.
        float reach = sign > 0 ? FloatKeys.fromKey(highIndex) : -FloatKeys.fromKey(lowIndex);
        last = Math.min(last, reach);
        if (!(first > 0.0f) || !Float.isFinite(first) || !(first <= last)) {
            return List.of();
        }
        return List.<long[]>of(new long[] {cellOf(first), cellOf(last)});
    }

    /** The sortable bits of the double of cell's step. */
    long edgeBits(long cell) {
        return SortableBits.toSortableBits(step(cell));
    }

    /** The cell whose step is value's magnitude. */
    long cellOf(float value) {
        return SortableBits.floatToSortableLong(Math.abs(value));
    }

    /** The value at count pos of the cell. */
    float valueAt(long cell, long pos) {
        return sign * magnitude(step(cell), pos);
    }

    /** The least count whose value's magnitude is at least lo; lastIndex + 1 when there is none. */
    long lowerIndex(long cell, double lo) {
        float step = step(cell);
        long last = lastIndex(cell);
        if (Double.isNaN(lo) || magnitude(step, last) < lo) {
            return last + 1;
        }
        long pos = Math.clamp((long) Math.ceil(lo / step), 1, last);
        // The float product may round either way: settle on the exact first count.
        while (pos > 1 && magnitude(step, pos - 1) >= lo) pos--;
        while (magnitude(step, pos) < lo) pos++;
        return pos;
    }

    /** The greatest count whose value's magnitude is at most hi; 0 when there is none. */
    long upperIndex(long cell, double hi) {
        float step = step(cell);
        long last = lastIndex(cell);
        if (Double.isNaN(hi) || magnitude(step, 1) > hi) {
            return 0;
        }
        long pos = Math.clamp((long) Math.floor(hi / step), 1, last);
        while (pos < last && magnitude(step, pos + 1) <= hi) pos++;
        while (magnitude(step, pos) > hi) pos--;
        return pos;
    }

    /** The greatest count of the cell whose value is finite, at most MAX_COUNT. */
    long lastIndex(long cell) {
        float step = step(cell);
        long pos = (long) Math.min(MAX_COUNT, Math.floor(Float.MAX_VALUE / (double) step));
        while (pos > 1 && !Float.isFinite(magnitude(step, pos))) pos--;
        return Math.max(pos, 1);
    }

    /**
     * The first count in [from, to] whose value's key lies in [lowIndex, highIndex], looking at
     * no more than count counts when count is positive; -1 when there is none.
     */
    long nextMatch(long cell, long from, long to, long count, int lowIndex, int highIndex) {
        long first = Math.max(from, 1);
        long last = count > 0 ? Math.min(to, from + count - 1) : to;
        if (first > last) {
            return -1;
        }
        // Keys rise with the count for a positive sign and fall for a negative one.
        long low = first;
        long high = last + 1;
        int probes = 0;
        while (low < high) {
            long mid = (low + high) >>> 1;
            probes++;
            int key = FloatKeys.toKey(valueAt(cell, mid));
            if (sign > 0 ? key < lowIndex : key > highIndex) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        if (counter != null) {
            counter.addBw(probes);
        }
        if (low > last) {
            return -1;
        }
        int key = FloatKeys.toKey(valueAt(cell, low));
        return key >= lowIndex && key <= highIndex ? low : -1;
    }

    private static float step(long cell) {
        return SortableBits.sortableLongToFloat(cell);
    }

    private static float magnitude(float step, long pos) {
        return Math.abs((float) pos * step);
    }
}
