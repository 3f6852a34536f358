package app.epsilon;

/**
 * Angle arithmetic on the game's sine table and on the float index space.
 *
 * <p>Angles are in degrees. The sine table has SLOTS entries over one full turn, and an angle's
 * slot is floor(angle * SLOTS / 360): its unwrapped bin, masked to the table. An index is the
 * ordinal of a non-negative float: its FloatKeys key, which for such a float is its raw bits, so a
 * range of indices holds every float between two bounds. A negative float or NaN has no index.
 *
 * <p>A cell is a table slot read as an angle: cell c starts at the first float whose bin is the
 * signed slot levelOf(c), and every float of that bin lies in cell c.
 */
public final class DoubleMath {
    static final int SLOTS = 65536;
    static final int MASK = SLOTS - 1;
    // A quarter turn in slots: pitch -90 sits a quarter below 0.
    static final int QUARTER = SLOTS / 4;
    static final double SLOTS_PER_DEGREE = SLOTS / 360.0;
    private static final double RADIANS_PER_SLOT = 2 * Math.PI / SLOTS;
    // The ordinal of +Infinity, one past the last finite non-negative float.
    static final int INFINITY_INDEX = Float.floatToRawIntBits(Float.POSITIVE_INFINITY);

    private DoubleMath() {
    }

    // --- float index space ----------------------------------------------------

    /** The index of value, or -1 for a negative float or NaN. */
    public static int indexOf(float value) {
        if (Float.isNaN(value)) return -1;
        int key = FloatKeys.toKey(value);
        return key >= 0 ? key : -1;
    }

    /** The float whose index is index. */
    static float floatAt(int index) {
        return FloatKeys.fromKey(index);
    }

    /** How many ulps of b lie from b to a; negative when a is below b. */
    public static double difference(double a, double b) {
        return (a - b) / Math.ulp((float) b);
    }

    /** The unwrapped bin of an angle: floor(angle * SLOTS / 360). */
    static long binOf(double angle) {
        return (long) Math.floor(angle * SLOTS_PER_DEGREE);
    }

    /** The first float whose bin is at least bin; -Infinity or +Infinity past the float range. */
    static float firstFloat(long bin) {
        // Bins grow with the float, and so with its key: search the keys from -Infinity to +Infinity.
        long lo = FloatKeys.toKey(Float.NEGATIVE_INFINITY), hi = FloatKeys.toKey(Float.POSITIVE_INFINITY);
        while (lo < hi) {
            long mid = (lo + hi) >> 1;
            if (binOf(FloatKeys.fromKey((int) mid)) < bin) lo = mid + 1; else hi = mid;
        }
        float first = FloatKeys.fromKey((int) lo);
        // -0.0 and 0.0 are one angle: bin 0 starts at 0.0, whose index is 0.
        return first == 0f ? 0f : first;
    }

    /** The index of the last float below the start of bin step, or -1 if that float is negative. */
    public static int lowerIndex(long step) {
        return indexOf(Math.nextDown(firstFloat(step)));
    }

    /** The index of the first float of bin step, or -1 if that float is negative. */
    public static int upperIndex(long step) {
        return indexOf(firstFloat(step));
    }

    // --- bins of indexed values ---------------------------------------------------

    /** The bin of value, grouped by 2^depth slots and not wrapped, so it grows with value. */
    public static int binOf(float value, int depth) {
        return (int) (binOf(value) >> depth);
    }

    /** The key of value's table slot, grouped by 2^depth slots: equal for angles a turn apart. */
    public static int keyOf(float value, int depth) {
        return ((int) binOf(value) & MASK) >> depth;
    }

    // --- cells --------------------------------------------------------------

    /** The cell of level: its slot in the table. */
    public static int cell(int level) {
        return level & MASK;
    }

    /** The signed slot of cell, in [-SLOTS/2, SLOTS/2). */
    public static int levelOf(int cell) {
        return (short) cell;
    }

    /** The first float of cell's signed slot: the angle at which the cell starts. */
    public static float valueAt(int cell) {
        return firstFloat(levelOf(cell));
    }

    /** The cell that value lies in. */
    public static int cellOfFloat(float value) {
        return (int) binOf(value) & MASK;
    }

    /** The table slot of index's float turned by cell's angle. */
    public static int cellAt(int index, int cell) {
        return (int) binOf(floatAt(index) + valueAt(cell)) & MASK;
    }

    /** The unwrapped bin of index's float turned by cell's angle. */
    public static long cellKey(int index, int cell) {
        return binOf(floatAt(index) + valueAt(cell));
    }

    /** A key of the vertex (value, cell): the value's bits above the cell; index is the span it came from and adds nothing. */
    public static long hashOf(float value, int index, int cell) {
        return (long) Float.floatToIntBits(value) << 32 | (cell & 0xFFFFFFFFL);
    }

    // --- spans: the floats that share one bin -------------------------------------

    /** The indices that no span of FloatIndexSegment.SPANS holds: 0.0 and +Infinity. */
    public static int[] indices() {
        return new int[] {0, INFINITY_INDEX};
    }

    /** The first float of the bin that index's float lies in. */
    public static float firstValue(int index) {
        float value = floatAt(index);
        // Infinity is its own span.
        return Float.isFinite(value) ? firstFloat(binOf(value)) : value;
    }

    /** The float halfway through the bin of index's float, or NaN if the bin holds fewer than three. */
    public static float middleValue(int index) {
        int first = indexOf(firstValue(index));
        int last = lastIndex(index);
        return last - first >= 2 ? floatAt((first + last) >>> 1) : Float.NaN;
    }

    /** The last float of the bin of index's float, or NaN if the bin holds only the first. */
    public static float lastValue(int index) {
        int first = indexOf(firstValue(index));
        int last = lastIndex(index);
        return last > first ? floatAt(last) : Float.NaN;
    }

    private static int lastIndex(int index) {
        float value = floatAt(index);
        if (!Float.isFinite(value)) return index;
        return indexOf(Math.nextDown(firstFloat(binOf(value) + 1)));
    }

    // --- look directions ------------------------------------------------------

    /** The position of table slot slot among pitches ordered from -90 degrees upwards. */
    public static int positionOf(int slot) {
        return (slot + QUARTER) & MASK;
    }

    /** The table slot at position: the inverse of positionOf. */
    public static int angleAt(int position) {
        return (position - QUARTER) & MASK;
    }

    private static double sin(int slot) {
        return (float) Math.sin((slot & MASK) * RADIANS_PER_SLOT);
    }

    private static double cos(int slot) {
        return sin(slot + QUARTER);
    }

    /** The x component of the look direction at yaw slot yaw and pitch slot pitch. */
    public static double cosAt(int yaw, int pitch) {
        return -sin(yaw) * cos(pitch);
    }

    /** The z component of the look direction at yaw slot yaw and pitch slot pitch. */
    public static double sinAt(int yaw, int pitch) {
        return cos(yaw) * cos(pitch);
    }

    /** The y component of the look direction at pitch slot pitch: positive pitch looks down. */
    public static double halfWidthAt(int pitch) {
        return -sin(pitch);
    }
}
