/*
 * Represents a set of floats as inclusive start/end pairs of encoded long codes, followed by
 * floats held one by one as raw int bits, and gives every element an index. Indices below
 * getSize() walk the encoded blocks in order, and the rest select exactValues. Factories build
 * sets from float arrays, from one float or from the neighborhood of a float. The fromLongRanges
 * family cuts subsets by index; fromRangeList and fromStartEnd first flatten, or pack, sort and
 * merge, their input. Lookups and the binary and galloping searches move between indices, codes
 * and floats through bitsAtIndex and decodeBits. Instances never write to their arrays after
 * construction, which lets ALL, neighborhoodOf and union share one FULL_RANGES array, and each
 * named constant is resolved once through a ConstantBootstrap handle and cached in a Linkage cell.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class FloatSet {
    // A FloatSet holds ranges of encoded float values plus floats that are
    // kept individually as raw bits. Numeric constants are resolved lazily
    // through ConstantBootstrap.
    public static final float EPSILON = epsilonValue();
    /**
     * Static fields initialize in textual order, so EPSILON, MIN_BITS, SIGN_MASK, IMPLICIT_BIT and
     * PACK_SHIFT resolve before the static block runs. A LinkageError from any resolver is an
     * Error, so it escapes class initialization unwrapped, and later uses of the class then fail
     * with NoClassDefFoundError.
     */
    public static final long MIN_BITS = minBitsValue();
    private static final long SIGN_MASK = signMaskValue();
    private static final long IMPLICIT_BIT = implicitBitValue();
    /**
     * Shared by ALL, by every neighborhoodOf result and by union results that had ranges, so no
     * code may write into it.
     */
    private static final long[] FULL_RANGES;
    /**
     * The set of FULL_RANGES with no exact values. union and complement hand back this very
     * instance, which lets the this == that test in union return early on later calls.
     */
    private static final FloatSet ALL;

    // Inclusive start/end pairs of encoded values.
    private final long[] ranges;
    // Floats kept outside the ranges, as raw float bits.
    private final int[] exactValues;
    // Number of encoded values covered by the ranges.
    private final long size;
    /**
     * Resolved together with the other static fields. fromStartEnd calls packShift() directly when
     * it unpacks starts.
     */
    private static final int PACK_SHIFT = packShift();

    static {
        // Sized by boundsPerRange(); the two writes below need at least two slots.
        final long[] fullRanges = new long[boundsPerRange()];
        fullRanges[0] = fullRangeStart();
        fullRanges[1] = fullRangeEnd();
        FULL_RANGES = fullRanges;
        // Built only after FULL_RANGES is assigned, because the constructor sums its pairs to get
        // size.
        ALL = new FloatSet(FULL_RANGES, new int[0]);
    }

    /**
     * Stores both arrays without copying them. Starting from indexOrigin(), it adds end - start +
     * rangeStep() for each inclusive pair, so every pair must list its start before its end.
     */
    private FloatSet(final long[] ranges, final int[] exactValues) {
        this.ranges = ranges;
        this.exactValues = exactValues;
        long size = indexOrigin();
        // Pairs are read two slots at a time, so ranges.length is expected to be even.
        for (int i = 0; i < ranges.length; i += 2)
            size += ranges[i+1] - ranges[i] + rangeStep();
        this.size = size;
    }

    /**
     * The value stays an exact value even when it is encodable, so the set has no ranges and size
     * stays at indexOrigin(). Raw bits keep -0.0f and each NaN payload distinct, and indexOfFloat
     * still finds the value through its exact scan.
     */
    public static FloatSet singletonOf(final float value) {
        return new FloatSet(new long[0],
            new int[] { Float.floatToRawIntBits(value) });
    }

    /**
     * Encodable floats become (merged) ranges of encoded values; all other
     * floats are kept as sorted exact values.
     */
    static FloatSet fromFloats(final float[] floats) {
        // Room for one start/end pair per float, which is the most needed when no two codes merge.
        final long[] longValues = new long[boundsPerRange() * floats.length];
        final int[] values = new int[floats.length];
        int i = 0;
        int j = 0;
        for (final float f : floats) {
            // Non-encodable floats go to the exact list; floatToRawIntBits keeps each NaN's own
            // bit pattern.
            if (!isEncodable(f)) {
                values[j++] = Float.floatToRawIntBits(f);
            } else {
                // The float is scaled by 2^scaleExponent() and truncated toward zero. Scaled
                // values below linearLimit() are used directly as codes; larger ones are placed in
                // exponent buckets below.
                final long scaled = (long) Math.scalb((double) f, scaleExponent());
                final long bits;
                if (scaled < linearLimit())
                    bits = scaled;
                else {
                    // exp comes from the scaled value's bit length, which is bitWidth() minus its
                    // leading zero count, less magnitudeOffset().
                    final int exp = bitWidth() - Long.numberOfLeadingZeros(scaled) - magnitudeOffset();
                    // Shifts bind looser than subtraction. So implicitBitValue() is shifted by exp
                    // - 1, subtracted from scaled, and the difference is shifted right by exp to
                    // give the offset inside bucket exp - 1, which follows linearLimit().
                    bits = linearLimit() + (exp - 1) * bucketSize() + (scaled - (implicitBitValue() << exp - 1) >>> exp);
                }
                // A code exactly unitStep() past the last end extends that pair. For example, c, c
                // + unitStep() and c + 2 * unitStep() become the single pair [c, c + 2 *
                // unitStep()]. Any other code, including a repeat or a smaller one, opens a new
                // pair, so merged ranges come only from ascending input.
                if (i > 0 && longValues[i-1] + unitStep() == bits)
                    longValues[i-1] = bits;
                else {
                    longValues[i++] = bits;
                    longValues[i++] = bits;
                }
            }
        }
        // Keeps the j values found. Arrays.sort orders them as signed ints, which matches numeric
        // order only for non-negative floats: all negatives come first, starting at -0.0f and
        // growing in magnitude, so -1.0f sorts before -2.0f.
        final int[] sortedValues = Arrays.copyOf(values, j);
        Arrays.sort(sortedValues);
        // Trimmed to the i filled slots, so pairs stay whole.
        return new FloatSet(Arrays.copyOf(longValues, i), sortedValues);
    }

    /**
     * Works on the floatToIntBits pattern, which folds every NaN into one canonical pattern. The
     * sign test rejects every negative float, including -0.0f. For non-negative floats, bit
     * patterns follow numeric order, so comparing against maxEncodable()'s pattern is a comparison
     * of values. +0.0f is accepted outright; otherwise the exponent field decides.
     */
    static boolean isEncodable(final float f) {
        final int bits = Float.floatToIntBits(f);
        if (bits < 0)
            return false;
        if (bits > Float.floatToIntBits(maxEncodable()))
            return false;
        if (bits == 0)
            return true;
        // exp is the pattern shifted right by exponentShift(). The sign bit is already known to be
        // clear, so only the exponent and any higher fields remain.
        final int exp = bits >>> exponentShift();
        if (exp < minExponent())
            return false;
        else if (exp >= fullExponent())
            return true;
        // Between minExponent() and fullExponent(), the low fractionBits() - exp bits must all be
        // zero. Subtraction binds tighter than &, so the mask is (1 << (fractionBits() - exp)) -
        // 1, and a larger exp leaves fewer bits that must be clear.
        return (bits & (1 << (fractionBits() - exp)) - 1) == 0;
    }

    /**
     * Moves `from' by `delta' steps, clamped to the allowed range.
     */
    static float stepFloat(final float from, final int delta) {
        // delta * stepSize() and the addition run in float, so the result rounds to float. A NaN
        // from stays NaN: the < test fails, and Math.min returns NaN.
        final float f = from + delta * stepSize();
        if (f < stepFloor())
            return stepFloor();
        else
            return Math.min(f, stepCeiling());
    }

    /**
     * Returns ALL for an encodable float. Otherwise returns the full ranges
     * together with `f' and nearby floats that are not encodable.
     */
    public static FloatSet neighborhoodOf(final float f) {
        // Encodable floats get the shared ALL instance, not a new set.
        if (isEncodable(f))
            return ALL;
        // stepFloat(NaN, 0) yields a NaN. NaN input therefore gives a one-value set with no
        // ranges, unlike the paths below, which all carry FULL_RANGES.
        if (Float.isNaN(f))
            return singletonOf(stepFloat(f, 0));
        final List<Integer> result = new ArrayList<>();
        // The list keeps insertion order, and contains() compares Integer values, so each bit
        // pattern enters only once.
        result.add(Float.floatToRawIntBits(f));
        // Infinite floats, and floats whose magnitude is at or beyond neighborhoodLimit(), keep
        // only f itself.
        if (Float.isFinite(f) && Math.abs(f) < neighborhoodLimit()) {
            // Adds every non-encodable float that lies firstOffset() through lastOffset() steps
            // from f. Clamping in stepFloat can map several offsets to the same float, and
            // contains() drops those repeats.
            for (int i = firstOffset(); i <= lastOffset(); ++i) {
                final float candidate = stepFloat(f, i);
                if (!isEncodable(candidate)) {
                    final int bits = Float.floatToRawIntBits(candidate);
                    if (!result.contains(bits))
                        result.add(bits);
                }
            }
            // result.size() is reread on every pass, so values added in this loop are visited too.
            // Each value strictly between stepFloor() and neighborCeiling() adds its non-encodable
            // lower and upper step, and the loop ends once every listed value has been visited.
            for (int ii = 0; ii < result.size(); ++ii) {
                final float f2 = Float.intBitsToFloat(result.get(ii));
                if (f2 > stepFloor() && f2 < neighborCeiling()) {
                    // stepDown() is the delta for the lower neighbor, in contrast to the fixed
                    // delta of 1 used for the upper one.
                    final float belowF2 = stepFloat(f2, stepDown());
                    if (!isEncodable(belowF2)) {
                        final int bits = Float.floatToRawIntBits(belowF2);
                        if (!result.contains(bits))
                            result.add(bits);
                    }
                    final float aboveF2 = stepFloat(f2, 1);
                    if (!isEncodable(aboveF2)) {
                        final int bits = Float.floatToRawIntBits(aboveF2);
                        if (!result.contains(bits))
                            result.add(bits);
                    }
                }
            }
        }
        // The size check runs on the whole list, before any filtering.
        if (result.size() > maxNeighbors())
            throw new AssertionError(neighborsMessage());
        // Drops excludedBits() and anything outside [minAllowed(), maxEncodable()]. A NaN fails
        // both comparisons and is dropped. Sorting is by signed bit pattern, as in fromFloats.
        final int[] values = result.stream().mapToInt(Integer::intValue).
                filter(i -> i != excludedBits()).
                filter(i -> Float.intBitsToFloat(i) >= minAllowed() &&
                        Float.intBitsToFloat(i) <= maxEncodable()).
                sorted().toArray();
        // Shares FULL_RANGES even when no exact values survive; such a result is equal to ALL
        // under equals() but is a different instance.
        return new FloatSet(FULL_RANGES, values);
    }

    /**
     * Starts from ALL when this set has any ranges, otherwise from an empty set, then unions in
     * the neighborhood of each exact value in turn. An encodable exact value contributes ALL,
     * after which every union result carries FULL_RANGES. A set with neither ranges nor exact
     * values gives an empty set.
     */
    public FloatSet complement() {
        FloatSet result =
                ranges.length > 0 ? FloatSet.ALL : new FloatSet(new long[0],
                        new int[0]);
        for (final int i : exactValues)
            result = result.union(neighborhoodOf(Float.intBitsToFloat(i)));
        return result;
    }

    /**
     * Returns the union of both sets. When either set has ranges, exact
     * values that are encodable are dropped, since the full ranges hold them.
     */
    private FloatSet union(final FloatSet that) {
        // The same instance has nothing to merge, which also skips the scans when ALL meets ALL.
        if (this == that)
            return this;
        // Ranges on either side make the result use FULL_RANGES, whatever pairs the inputs
        // actually held.
        final boolean hadFull = this.ranges.length > 0 || that.ranges.length > 0;
        int[] values = new int[this.exactValues.length + that.exactValues.length];
        int i = 0;
        // Slots 0 and 1 hold the two inputs, so one loop scans this set's values before that
        // set's.
        final int[][] valueSets = new int[boundsPerPair()][];
        valueSets[0] = this.exactValues;
        valueSets[1] = that.exactValues;
        for (final int[] xValues : valueSets) {
            for (final int xValue : xValues) {
                // With full ranges present, encodable exact values are dropped as already covered.
                if (hadFull && isEncodable(Float.intBitsToFloat(xValue)))
                    continue;
                // Linear check against the values kept so far: {A, B} with {B, C} keeps A, B, C.
                // The cost is quadratic in the number of exact values.
                boolean seenAlready = false;
                for (int j = 0; j < i; ++j) {
                    if (values[j] == xValue) {
                        seenAlready = true;
                        break;
                    }
                }
                if (!seenAlready)
                    values[i++] = xValue;
            }
        }
        // Returning ALL rather than a new set with no exact values keeps the identity shortcut
        // above working for later unions.
        if (hadFull && i == 0)
            return ALL;
        values = Arrays.copyOf(values, i);
        // Sorted by signed bit pattern, the same order fromFloats and neighborhoodOf use.
        Arrays.sort(values);
        return new FloatSet(hadFull ? FULL_RANGES : new long[0], values);
    }

    /**
     * Returns the subset at the index ranges given by `ranges'.
     */
    public FloatSet fromRangeList(final List<LongRange2> ranges,
                                  final StepCounter counters) {
        // Reports the list length, capped at listCostCap(), only when counters is given and the
        // count exceeds indexOrigin().
        final long count = ranges.size();
        if (counters != null && count > indexOrigin())
            counters.addAs((int) Math.min(count, listCostCap()));
        // Flattens each LongRange2 into its min and max, in list order, as the inclusive index
        // pairs fromLongRanges expects. Nothing is sorted or merged here.
        final long[] longValues = new long[boundsPerEntry() * ranges.size()];
        int i = 0;
        for (final LongRange2 lr : ranges) {
            longValues[i++] = lr.min();
            longValues[i++] = lr.max();
        }
        return fromLongRanges(longValues, counters);
    }

    /**
     * Returns the subset at the index ranges given by start/end pairs.
     * Each pair is packed as start and length into one long, sorted, and
     * overlapping ranges are merged.
     */
    public FloatSet fromStartEnd(final long[] startValues,
                                 final long[] endValues,
                                 final int count, final StepCounter counters) {
        // Work is startEndCost() per pair. It is capped at costCap() before the int cast.
        final long work = startEndCost() * count;
        if (counters != null && work > indexStart())
            counters.addAs((int) Math.min(work, costCap()));
        final long[] longValues = new long[count];
        for (int i = 0; i < count; ++i)
            longValues[i] = (startValues[i] << startShift()) | (endValues[i] - startValues[i]);
        Arrays.sort(longValues);
        final long[] ranges = new long[boundsPerPair() * count];
        int i = 0;
        for (final long endRange : longValues) {
            // Unpacking uses packShift() and lengthMask(), which must match startShift() and the
            // packed length width.
            final long start = endRange >>> packShift();
            final long end = start + (endRange & lengthMask());
            // A pair that starts at or before the last kept end is folded in, keeping the larger
            // end. So [5, 7] then [6, 9] become [5, 9], and [5, 7] then [7, 8] become [5, 8],
            // while [5, 7] then [8, 9] stay two pairs.
            if (i > 0 && start <= ranges[i-1])
                ranges[i-1] = Math.max(ranges[i-1], end);
            else {
                ranges[i++] = start;
                ranges[i++] = end;
            }
        }
        // Only the i filled slots are passed on.
        return fromLongRanges(Arrays.copyOf(ranges, i), counters);
    }

    /**
     * Returns the subset at the inclusive index ranges in `r'. Indices below
     * getSize() select encoded values from the ranges, the rest select exact
     * values.
     */
    public FloatSet fromLongRanges(final long[] r, final StepCounter counters) {
        // The estimate is request pairs times this set's pairs, the same shape as the nested loop
        // below.
        final long work = (long) (r.length / boundsPerEntry()) * (this.ranges.length / boundsPerPair());
        if (counters != null && work > rangeWorkThreshold())
            counters.addAs((int) Math.min(work, costCap()));
        final long size = getSize();
        // Output pair buffer. Exact values gather in a list because their count is known only
        // after the scan.
        long[] doubleRanges = new long[this.ranges.length + r.length];
        int i = 0;
        final List<Integer> exactValues = new ArrayList<>();
        for (int j = 0; j < r.length; j += 2) {
            final long r1 = r[j], r2 = r[j+1];
            // Only the upper end is checked against getEnd(). A low r1 is absorbed by the Math.max
            // calls below.
            if (r2 >= getEnd())
                throw new IndexOutOfBoundsException();
            // rangeStart is the index of block k's first value. Each pass adds the block's length
            // to get rangeEnd, one past its last index, and that becomes the next block's
            // rangeStart.
            long rangeStart = indexOrigin();
            for (int k = 0; k < this.ranges.length; k += 2) {
                final long s1 = Math.max(r1, rangeStart);
                final long rangeEnd = rangeStart + this.ranges[k+1] - this.ranges[k] + rangeStep();
                // s1..s2 is the overlap of the request with block k; the block's last index is
                // rangeEnd - singleStep().
                final long s2 = Math.min(r2, rangeEnd - singleStep());
                if (s1 <= s2) {
                    // Indices within a block map one to one onto codes: code = block start +
                    // (index - rangeStart).
                    final long d1 = this.ranges[k] + s1 - rangeStart;
                    final long d2 = this.ranges[k] + s2 - rangeStart;
                    // A code that continues the previous output pair by exactly nextStep() extends
                    // it. A request spanning two touching blocks, or two back-to-back requests,
                    // can therefore yield one pair.
                    if (i > 0 && doubleRanges[i-1] + nextStep() == d1)
                        doubleRanges[i-1] = d2;
                    else {
                        doubleRanges[i++] = d1;
                        doubleRanges[i++] = d2;
                    }
                }
                rangeStart = rangeEnd;
            }
            // Indices at or above size select exact values by offset from size. They are appended
            // in request order, so overlapping requests repeat a value, and out-of-order requests
            // leave the list unsorted.
            for (long l = Math.max(r1, size); l <= r2; l += unitStep())
                exactValues.add(this.exactValues[(int) (l - size)]);
        }
        int[] exactValuesArray = new int[exactValues.size()];
        for (int m = 0; m < exactValuesArray.length; ++m)
            exactValuesArray[m] = exactValues.get(m);
        // A second report covers building the result: one unit per output pair plus
        // exactValueCost() per exact value. It is reported when it exceeds fullRangeStart().
        final long setCreationWork = i / boundsPerPair() + exactValueCost() * exactValuesArray.length;
        if (counters != null && setCreationWork > fullRangeStart())
            counters.addAs((int) Math.min(setCreationWork, costCap()));
        return new FloatSet(Arrays.copyOf(doubleRanges, i), exactValuesArray);
    }

    /** The one-value subset at the index `mark'. */
    FloatSet advance(final long mark, final StepCounter counters) {
        // An index in the exact part gives a set with no ranges and one exact value; an index in
        // the range part gives one single-code pair.
        return fromLongRanges(new long[] {mark, mark}, counters);
    }

    /** The subset at the inclusive index ranges of `ranges' (LongRange2 items). */
    FloatSet advanceAll(final List ranges, final StepCounter counters) {
        // The raw List is cast element by element, so a non-LongRange2 element fails with
        // ClassCastException when it is reached.
        final long[] r = new long[ranges.size() * 2];
        for (int k = 0; k < ranges.size(); k++) {
            final LongRange2 range = (LongRange2) ranges.get(k);
            r[2 * k] = range.min();
            r[2 * k + 1] = range.max();
        }
        return fromLongRanges(r, counters);
    }

    public long getSize() {
        return this.size;
    }

    public long getEnd() {
        // One past the last valid index: range values come first, then exact values.
        return getSize() + exactValues.length;
    }

    /** The element count under the name Either reads it by, to tell an empty or a one-value set. */
    long rawBits() {
        return getEnd();
    }

    /** The element count, read as the curve's stepping mode: 1 for a one-value curve. */
    long mode() {
        return getEnd();
    }

    /** The index of f in the set, as indexOfFloat gives it: the metric's value at f. */
    long valueAt(final float f, final StepCounter counters) {
        return indexOfFloat(f, counters);
    }

    /** The value of a one-value set. */
    float pointValue() {
        return getFirstFloat();
    }

    /**
     * Range values precede exact values in index order, so the first range code wins. A set with
     * neither fails with ArrayIndexOutOfBoundsException.
     */
    float getFirstFloat() {
        return ranges.length > 0 ? decodeBits(ranges[0]) :
                Float.intBitsToFloat(exactValues[0]);
    }

    /**
     * Valid indices run from indexOrigin() up to, but not including, size + exactValues.length. At
     * or above size the index is an offset into exactValues; below it, bitsAtIndex finds the code,
     * and decodeBits turns it back into a float.
     */
    public float floatAt(final long index, final StepCounter counters) {
        if (index < indexOrigin() || index >= size + exactValues.length)
            throw new IndexOutOfBoundsException();
        if (index >= size)
            return Float.intBitsToFloat(exactValues[(int) (index - size)]);
        else
            return decodeBits(bitsAtIndex(index, counters));
    }

    /**
     * Returns the larger distance from the value at index to its nearest neighbor on each side.
     * For a range index the neighbors are the adjacent indices. For an exact index they are
     * located among the range values by value. Each exact value then tightens the bound on its
     * side.
     */
    public double gapAt(final long index, final StepCounter counters) {
        final float f = floatAt(index, counters);
        // firstIndexWhere finds the first range value above f, assuming range values rise with
        // index; one step back is the last range value not above f. That step may land below
        // indexOrigin(), which the next test treats as having no lower neighbor.
        final long prevIndex = index < size ? index - singleStep() :
                firstIndexWhere((final float ff) -> ff > f, counters) - unitStep();
        double prevFloat = prevIndex >= indexOrigin() ? (double) floatAt(prevIndex, counters) :
                lowSentinel();
        // For an exact index, the upper neighbor is the range index right after prevIndex. Any
        // index at or past size falls back to highSentinel().
        final long nextIndex = index < size ? index + unitStep() : prevIndex + singleStep();
        double nextFloat = nextIndex < size ? (double) floatAt(nextIndex, counters) :
                highSentinel();
        // Exact values are not kept in value order, so all of them are scanned. A value equal to f
        // tightens neither side.
        for (final int exactValue : exactValues) {
            float extraF = Float.intBitsToFloat(exactValue);
            if (extraF < f)
                prevFloat = Math.max(prevFloat, extraF);
            else if (extraF > f)
                nextFloat = Math.min(nextFloat, extraF);
        }
        // A lower bound still equal to lowSentinelMark() is not used as a neighbor and becomes
        // nearestFloor(); otherwise it becomes the distance f - prevFloat. The upper side does the
        // same with highSentinelMark() and overlapFloor().
        if (prevFloat == lowSentinelMark())
            prevFloat = nearestFloor();
        else
            prevFloat = f - prevFloat;
        if (nextFloat == highSentinelMark())
            nextFloat = overlapFloor();
        else
            nextFloat = nextFloat - f;
        return Math.max(prevFloat, nextFloat);
    }

    /**
     * Encodable floats are encoded and looked up in the ranges. Other floats, and encodable floats
     * that fall in no block, go to a linear scan of exact raw bits, which tells -0.0f from +0.0f.
     * A float found nowhere gives notFound().
     */
    public long indexOfFloat(final float f, final StepCounter counters) {
        if (isEncodable(f)) {
            final long work = this.ranges.length / boundsPerRange();
            if (counters != null && work > rangeWorkThreshold())
                counters.addAs((int) Math.min(work, indexCostCap()));
            // Same scheme as fromFloats but with its own constants: scale, a linear part below
            // indexLinearLimit(), then exponent buckets that start after decodeLinearLimit().
            final long scaled = (long) Math.scalb((double) f, indexScaleExponent());
            final long bits;
            if (scaled < indexLinearLimit())
                bits = scaled;
            else {
                final int exp = indexBitWidth() - Long.numberOfLeadingZeros(scaled) - indexMagnitudeOffset();
                bits = decodeLinearLimit() + (exp - 1) * indexBucketSize() + (scaled - (indexLinearLimit() << exp - 1) >>> exp);
            }
            long index = indexStart();
            for (int i = 0; i < this.ranges.length; i += 2) {
                // Blocks are scanned in order, and the scan stops at the first block that starts
                // past the code, which assumes blocks ascend by start. A hit returns the block's
                // first index plus the code's offset in the block.
                if (bits < this.ranges[i])
                    break;
                if (bits <= this.ranges[i+1])
                    return index + bits - this.ranges[i];
                index += this.ranges[i+1] - this.ranges[i] + unitStep();
            }
        }
        final int bits = Float.floatToRawIntBits(f);
        for (int i = 0; i < this.exactValues.length; ++i) {
            if (this.exactValues[i] == bits)
                return getSize() + i;
        }
        return notFound();
    }

    /**
     * Treats the incoming index as an offset from the first block and subtracts block lengths
     * until it falls inside one. With a first block of length L = end - start + singleStep(),
     * index L maps to the second block's start. An index past the last block raises
     * IndexOutOfBoundsException.
     */
    private long bitsAtIndex(long index, final StepCounter counters) {
        final long work = ranges.length / boundsPerEntry();
        if (counters != null && work > indexOrigin())
            counters.addAs((int) Math.min(work, bitsCostCap()));
        for (int i = 0; i < ranges.length; i += 2) {
            final long rangeSize = ranges[i+1] - ranges[i] + singleStep();
            if (index < rangeSize)
                return ranges[i] + index;
            index -= rangeSize;
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Inverts the code mapping. Codes below decodeLinearLimit() stand for themselves. Above it,
     * subtracting implicitBitValue() leaves an exponent field above decodeExponentShift() and a
     * fraction under decodeFractionMask(), rebuilt as (decodeLinearLimit() << (exp - 1)) +
     * (fraction << exp).
     */
    private static float decodeBits(final long bits) {
        long effectiveBits;
        if (bits < decodeLinearLimit()) {
            effectiveBits = bits;
        } else {
            final long bits2 = bits - implicitBitValue();
            final int exp = (int) (bits2 >>> decodeExponentShift()) + 1;
            final long fraction = bits2 & decodeFractionMask();
            effectiveBits = (decodeLinearLimit() << exp - 1) + (fraction << exp);
        }
        // Thrown directly, so this AssertionError fires whether or not assertions are enabled.
        if (effectiveBits > maxDecodedBits()) {
            throw new AssertionError(decodeMessage());
        }
        // long times float is computed in float, so effectiveBits is rounded to float precision
        // before the scale is applied.
        return effectiveBits * decodeScale();
    }

    /**
     * Clips [min, max] to [overlapFloor(), overlapCeiling()]; an empty clipped interval gives
     * false. When the top reaches overlapCutoff(), a bottom below exactCutoff() gives true.
     * Otherwise min is rounded to the nearest float and moved up with Math.nextUp if it rounded
     * below min, so the answer is whether some float lies in the interval. Lower intervals compare
     * their scaled bounds as whole numbers. A NaN bound makes every comparison false, so the
     * result is false.
     */
    public static boolean rangesOverlap(final double min, final double max) {
        final double clippedMin = Math.max(min, overlapFloor());
        final double clippedMax = Math.min(max, overlapCeiling());
        if (clippedMin > clippedMax)
            return false;
        if (clippedMax >= overlapCutoff()) {
            if (clippedMin < exactCutoff())
                return true;
            final float f = (float) clippedMin;
            return (f >= clippedMin ? f : Math.nextUp(f)) <= clippedMax;
        }
        return Math.floor(clippedMax * floorScale()) >= Math.ceil(clippedMin * ceilScale());
    }

    /**
     * Checks only the exact values, not the range values. Bounds are inclusive, and a NaN value or
     * bound never matches.
     */
    public boolean containsInRange(final double min, final double max) {
        for (final int i : exactValues) {
            final float f = Float.intBitsToFloat(i);
            if (f >= min && f <= max)
                return true;
        }
        return false;
    }

    /**
     * Binary search over range indices from fullRangeStart() to getSize(), assuming the check is
     * false and then true as the index rises. It returns the first index where the check holds, or
     * getSize() when none does; exact values are never searched. The unsigned shift halves the sum
     * correctly even if it passes Long.MAX_VALUE.
     */
    public long firstIndexWhere(final ReachCheck reached,
                                final StepCounter counters) {
        long lower = fullRangeStart(), upper = getSize();
        while (lower < upper) {
            final long average = (lower + upper) >>> 1;
            if (reached.reached(decodeBits(bitsAtIndex(average, counters))))
                upper = average;
            else
                lower = average + nextStep();
        }
        return lower;
    }

    /**
     * Gives the same answer as firstIndexWhere for a rising check, found by galloping out from
     * index. The cost then grows with the distance to the answer rather than with the set size. A
     * doubling walk brackets the boundary, and a binary search narrows [lower, upper).
     */
    public long firstIndexWhereFrom(final ReachCheck reached, final long index,
                            final StepCounter counters) {
        final long size = this.getSize();
        final long start = Math.max(index, indexStart());
        long lower, upper;
        // The start lies inside the ranges and the check does not yet hold there, so the answer
        // lies after start.
        if (start < size &&
                !reached.reached(decodeBits(bitsAtIndex(start, counters)))) {
            // Search forward with growing steps until the condition holds.
            lower = start + rangeStep();
            upper = size;
            long interval = singleStep();
            while (true) {
                // Probe gaps double after each miss, and each miss moves lower just past the
                // probe. Running past size leaves upper at size.
                final long probe = lower + interval - rangeStep();
                if (probe >= size)
                    break;
                if (reached.reached(decodeBits(bitsAtIndex(probe, counters)))) {
                    upper = probe;
                    break;
                }
                lower = probe + unitStep();
                interval <<= 1;
            }
        } else {
            // Search backward with growing steps until the condition fails.
            upper = Math.min(start, size);
            long interval = rangeStep();
            while (true) {
                final long probe = upper - interval;
                if (probe < fullRangeStart()) {
                    // Below the first index, the whole prefix from indexOrigin() stays in play.
                    lower = indexOrigin();
                    break;
                }
                if (!reached.reached(decodeBits(bitsAtIndex(probe, counters)))) {
                    lower = probe + singleStep();
                    break;
                }
                upper = probe;
                interval <<= 1;
            }
        }
        // For a rising check, the walk leaves the check failing below lower and holding at upper;
        // halving keeps that until the two meet.
        while (lower < upper) {
            final long average = (lower + upper) >>> 1;
            if (reached.reached(decodeBits(bitsAtIndex(average, counters))))
                upper = average;
            else
                lower = average + singleStep();
        }
        return lower;
    }

    /**
     * Clamps d to [nearestFloor(), nearestCeiling()], rounds it to float and encodes it as
     * fromFloats does. It returns that code's index, or the first index of the block that follows
     * a gap. A code past every block gives the index just after the last block. A NaN d survives
     * both clamps, and the (long) cast of the scaled NaN yields 0.
     */
    public long indexOfNearest(final double d, final StepCounter counters) {
        final long work = this.ranges.length / boundsPerEntry();
        if (counters != null && work > indexStart())
            counters.addAs((int) Math.min(work, costCap()));
        final long scaled = (long) Math.scalb((double) (float) Math.min(Math.max(d, nearestFloor()), nearestCeiling()), scaleExponent());
        final long bits;
        if (scaled < linearLimit())
            bits = scaled;
        else {
            final int exp = bitWidth() - Long.numberOfLeadingZeros(scaled) - magnitudeOffset();
            bits = linearLimit() + (exp - 1) * bucketSize() + (scaled - (implicitBitValue() << exp - 1) >>> exp);
        }
        long index = indexStart();
        for (int i = 0; i < this.ranges.length; i += 2) {
            // The first block whose end reaches the code wins. Math.max moves a code that falls in
            // the gap before the block to the block's first index.
            if (bits <= this.ranges[i+1])
                return index + Math.max(bits, this.ranges[i]) - this.ranges[i];
            index += this.ranges[i+1] - this.ranges[i] + singleStep();
        }
        return index;
    }

    @Override
    public boolean equals(final Object object) {
        // size is derived from ranges, so comparing both arrays by content covers every field.
        return object instanceof FloatSet &&
                Arrays.equals(this.ranges, ((FloatSet) object).ranges) &&
                Arrays.equals(this.exactValues, ((FloatSet) object).exactValues);
    }
    @Override
    public int hashCode() {
        // Combines the same two arrays that equals compares, so equal sets get equal hashes.
        return hashMultiplier() * Arrays.hashCode(this.ranges) +
                Arrays.hashCode(this.exactValues);
    }

    /**
     * Pattern shared by every constant helper below. It reads its fixed cell; if the cell is
     * empty, it resolves the value through Linkage.constant with the number bootstrap, this
     * class's lookup, the name argument, the wanted type and two numeric arguments. It then stores
     * the value, or the LinkageError, with keep. A cached failure is rethrown on every later read,
     * and when threads race, keep returns whichever result landed first.
     */
    private static long minBitsValue() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -3515704340775890959L,
                        2058136670), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // The cast unboxes the stored Long; get() throws first when the cell holds an error.
        return (long) linked.get();
    }

    /**
     * Finds ConstantBootstrap's static method a with numberBootstrapType() and caches the handle
     * in its own cell. A reflective failure is first converted to a LinkageError by
     * Linkage.failure.
     */
    private static MethodHandle numberBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, target class, a long and an int, returning Object: the shape of the argument
     * lists the numeric helpers pass to Linkage.constant.
     */
    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Feeds the public EPSILON field during class initialization.
     */
    private static float epsilonValue() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 8947198285132706227L,
                        706540865), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Feeds SIGN_MASK during class initialization.
     */
    private static long signMaskValue() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 7792641754382816038L,
                        -1894339667), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Feeds IMPLICIT_BIT and is also called directly by the code mapping in fromFloats,
     * indexOfNearest and decodeBits.
     */
    private static long implicitBitValue() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 5681750012693195272L,
                        1123017395), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Backs PACK_SHIFT and the unpacking shift in fromStartEnd.
     */
    private static int packShift() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -6498481248972503722L,
                        1653913330), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Sizes FULL_RANGES and the fromFloats buffer, and divides the pair count in the work estimate
     * of indexOfFloat.
     */
    private static int boundsPerRange() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -6923557712192775893L,
                        1572711555), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * First code of FULL_RANGES. It is also the lower search bound in both searches and the
     * reporting threshold for setCreationWork.
     */
    private static long fullRangeStart() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -5650611065342163154L,
                        -1971643648), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Last code of FULL_RANGES.
     */
    private static long fullRangeEnd() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 6852064682980836855L,
                        -1016404591), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Starting value of size in the constructor, lowest valid index in floatAt and fromLongRanges,
     * and a reporting threshold.
     */
    private static long indexOrigin() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -879308381048495184L,
                        -348795972), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Added per pair when the constructor and fromLongRanges count block lengths. It is also the
     * first offset and first gap in firstIndexWhereFrom.
     */
    private static long rangeStep() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -6586576866533663681L,
                        -585074044), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Power of two applied by Math.scalb before truncation in fromFloats and indexOfNearest.
     */
    private static int scaleExponent() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 6955450019161510943L,
                        -1036067053), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Scaled values below this become codes directly in fromFloats and indexOfNearest, and the
     * exponent buckets start here.
     */
    private static long linearLimit() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 2736859741165344703L,
                        1189766813), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Combined with Long.numberOfLeadingZeros to turn the scaled value's bit length into exp.
     */
    private static int bitWidth() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 4509842616666668435L,
                        -778377855), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Subtracted when fromFloats and indexOfNearest compute exp.
     */
    private static int magnitudeOffset() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 8563259380207827837L,
                        1039813810), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Codes per exponent bucket in fromFloats and indexOfNearest.
     */
    private static long bucketSize() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 1371627196114105625L,
                        1346557880), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Adjacency gap for merging in fromFloats, step over exact indices in fromLongRanges, and
     * block-length term in indexOfFloat.
     */
    private static long unitStep() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -3734601074413672162L,
                        240134341), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Upper bound compared as a bit pattern in isEncodable, and as a float in the neighborhoodOf
     * filter.
     */
    private static float maxEncodable() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 5903461291305803740L,
                        735247153), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Shift in isEncodable that leaves the exponent field as exp.
     */
    private static int exponentShift() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 2249839160278142369L,
                        265704765), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Exponents below this are not encodable.
     */
    private static int minExponent() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 8312296023097735783L,
                        -1207267638), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Exponents at or above this are encodable without the fraction test.
     */
    private static int fullExponent() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1777395833439879755L,
                        657607913), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Width the fraction test in isEncodable starts from before subtracting exp.
     */
    private static int fractionBits() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1622419702072928803L,
                        1615197378), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * One step in stepFloat, multiplied by delta in float arithmetic.
     */
    private static float stepSize() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 6616123786505096122L,
                        -1461261417), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Lower clamp in stepFloat and exclusive lower bound on the values neighborhoodOf expands.
     */
    private static float stepFloor() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -564938972630863930L,
                        -1438666087), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Upper clamp in stepFloat.
     */
    private static float stepCeiling() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -8517401012564914977L,
                        -579571561), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Magnitude bound below which neighborhoodOf looks for neighbors.
     */
    private static float neighborhoodLimit() {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -3744593785356925146L,
                        267898704), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * First step offset, inclusive, tried around f in neighborhoodOf.
     */
    private static int firstOffset() {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 6723233791622973018L,
                        104522762), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Last step offset, inclusive, tried around f in neighborhoodOf.
     */
    private static int lastOffset() {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1982503362792284005L,
                        -1686094685), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Exclusive upper bound on the values neighborhoodOf expands further.
     */
    private static float neighborCeiling() {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -2529691359526970934L,
                        67821917), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Delta that stepFloat receives for the lower neighbor in neighborhoodOf.
     */
    private static int stepDown() {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1185548722794827240L,
                        795870700), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Largest neighbor list neighborhoodOf accepts before raising its AssertionError.
     */
    private static int maxNeighbors() {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 2702633657616299914L,
                        1808221263), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Text constant resolved through textBootstrap rather than the number bootstrap. It is
     * resolved only when the neighborhoodOf AssertionError is built.
     */
    private static String neighborsMessage() {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35,
                        Linkage.constant(textBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -679643597), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same lookup as numberBootstrap under textBootstrapType(), cached in its own cell.
     */
    private static MethodHandle textBootstrap() {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", textBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(36, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Takes a String in place of the long argument and declares a String result.
     */
    private static MethodType textBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * One raw bit pattern removed from every neighborhoodOf result.
     */
    private static int excludedBits() {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 4375372296336720730L,
                        456336832), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Lowest float kept by the neighborhoodOf filter.
     */
    private static float minAllowed() {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -6600515639930001180L,
                        -1932432705), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Sizes the input array in union and the output in fromStartEnd, and divides this set's pair
     * count in the estimate of fromLongRanges.
     */
    private static int boundsPerPair() {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 294770802962335548L,
                        -766300580), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cap on the list length reported by fromRangeList.
     */
    private static long listCostCap() {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 4567170963059274869L,
                        1091278960), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slots per flattened request in fromRangeList, and the per-pair divisor in the estimates of
     * fromLongRanges, bitsAtIndex and indexOfNearest.
     */
    private static int boundsPerEntry() {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -8577046712342703380L,
                        -1638402943), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Reported work per pair in fromStartEnd.
     */
    private static long startEndCost() {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -2848734044424308792L,
                        1629527399), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Starting index for the scans in indexOfFloat and indexOfNearest, lowest start in
     * firstIndexWhereFrom, and a reporting threshold.
     */
    private static long indexStart() {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 1852571784880923109L,
                        -328662574), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cap on reported work in fromStartEnd, fromLongRanges and indexOfNearest.
     */
    private static long costCap() {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -8683373205538685149L,
                        -1019746334), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Shift that packs each start into the high bits in fromStartEnd.
     */
    private static int startShift() {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 1941251674179935562L,
                        -8571201), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Mask that reads each packed length back in fromStartEnd.
     */
    private static long lengthMask() {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 7578092727034231305L,
                        701017244), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Reporting threshold in fromLongRanges and indexOfFloat.
     */
    private static long rangeWorkThreshold() {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -1566656181760041963L,
                        -10644803), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Index step for block ends in fromLongRanges and bitsAtIndex, for neighbors in gapAt, and in
     * firstIndexWhereFrom.
     */
    private static long singleStep() {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 1045467463869818971L,
                        -1116961688), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Merge gap between output codes in fromLongRanges, and the step past a failed probe in
     * firstIndexWhere.
     */
    private static long nextStep() {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -284341346265778456L,
                        2142964456), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Reported work per exact value when fromLongRanges builds its result.
     */
    private static long exactValueCost() {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -7169935447115671473L,
                        1572711555), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Starting lower neighbor in gapAt when no range value lies below.
     */
    private static double lowSentinel() {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 8735611393285665335L,
                        1051283699), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Starting upper neighbor in gapAt when no range value lies above.
     */
    private static double highSentinel() {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 4901938885409499557L,
                        -1552764991), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Value gapAt reads as having no lower neighbor.
     */
    private static double lowSentinelMark() {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 8050455256462937920L,
                        -185132474), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Lower clamp in indexOfNearest, and the lower gap gapAt uses when there is no lower neighbor.
     */
    private static double nearestFloor() {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -9054809702672282511L,
                        -1438666087), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Value gapAt reads as having no upper neighbor.
     */
    private static double highSentinelMark() {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -3198704491831770830L,
                        50216637), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Lower clip in rangesOverlap, and the upper gap gapAt uses when there is no upper neighbor.
     */
    private static double overlapFloor() {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -8659247964593045344L,
                        -1492493789), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cap on reported work in indexOfFloat.
     */
    private static long indexCostCap() {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage.keep(57,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -1340536838948594081L,
                        1185457694), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(57, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Scaling power used by indexOfFloat in place of scaleExponent().
     */
    private static int indexScaleExponent() {
        Linkage linked = Linkage.cells.get(58);
        if (linked == null) {
            try {
                linked = Linkage.keep(58,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -2517511354064096560L,
                        916415133), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(58, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Linear limit used by indexOfFloat, also shifted to form its bucket offset.
     */
    private static long indexLinearLimit() {
        Linkage linked = Linkage.cells.get(59);
        if (linked == null) {
            try {
                linked = Linkage.keep(59,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 6293848240372154706L,
                        986620773), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(59, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Bit width used by indexOfFloat for exp.
     */
    private static int indexBitWidth() {
        Linkage linked = Linkage.cells.get(60);
        if (linked == null) {
            try {
                linked = Linkage.keep(60,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 364260559383721085L,
                        1790426155), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(60, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Offset subtracted by indexOfFloat for exp.
     */
    private static int indexMagnitudeOffset() {
        Linkage linked = Linkage.cells.get(61);
        if (linked == null) {
            try {
                linked = Linkage.keep(61,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 8757755768818250566L,
                        -1152643923), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(61, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Splits linear from bucketed codes in decodeBits and starts the buckets in indexOfFloat.
     */
    private static long decodeLinearLimit() {
        Linkage linked = Linkage.cells.get(62);
        if (linked == null) {
            try {
                linked = Linkage.keep(62,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -6754180480663397603L,
                        1660812900), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(62, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Codes per bucket in indexOfFloat.
     */
    private static long indexBucketSize() {
        Linkage linked = Linkage.cells.get(63);
        if (linked == null) {
            try {
                linked = Linkage.keep(63,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -1142662196600319236L,
                        -136193719), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(63, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Result of indexOfFloat for a float found neither in the ranges nor among the exact values.
     */
    private static long notFound() {
        Linkage linked = Linkage.cells.get(64);
        if (linked == null) {
            try {
                linked = Linkage.keep(64,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 1716369558732381384L,
                        104522762), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(64, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cap on reported work in bitsAtIndex.
     */
    private static long bitsCostCap() {
        Linkage linked = Linkage.cells.get(65);
        if (linked == null) {
            try {
                linked = Linkage.keep(65,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -1740564105020866642L,
                        -870418660), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(65, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Shift in decodeBits that isolates the exponent field.
     */
    private static int decodeExponentShift() {
        Linkage linked = Linkage.cells.get(66);
        if (linked == null) {
            try {
                linked = Linkage.keep(66,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 8503028918347221650L,
                        -94930977), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(66, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Mask in decodeBits that isolates the fraction.
     */
    private static long decodeFractionMask() {
        Linkage linked = Linkage.cells.get(67);
        if (linked == null) {
            try {
                linked = Linkage.keep(67,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -55775380268702466L,
                        -897792654), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(67, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Largest rebuilt value decodeBits accepts.
     */
    private static long maxDecodedBits() {
        Linkage linked = Linkage.cells.get(68);
        if (linked == null) {
            try {
                linked = Linkage.keep(68,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 347533550590875203L,
                        2063692444), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(68, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Text for the decodeBits AssertionError, resolved only when that error is built.
     */
    private static String decodeMessage() {
        Linkage linked = Linkage.cells.get(69);
        if (linked == null) {
            try {
                linked = Linkage.keep(69,
                        Linkage.constant(textBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 2507575), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(69, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Float factor applied to the rebuilt value in decodeBits.
     */
    private static float decodeScale() {
        Linkage linked = Linkage.cells.get(70);
        if (linked == null) {
            try {
                linked = Linkage.keep(70,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 1220222769183676184L,
                        1717170257), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(70, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Upper clip in rangesOverlap.
     */
    private static double overlapCeiling() {
        Linkage linked = Linkage.cells.get(71);
        if (linked == null) {
            try {
                linked = Linkage.keep(71,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -6467647073202927354L,
                        643994055), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(71, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Top bound at or above which rangesOverlap switches to the float-based test.
     */
    private static double overlapCutoff() {
        Linkage linked = Linkage.cells.get(72);
        if (linked == null) {
            try {
                linked = Linkage.keep(72,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -6829889283427692953L,
                        1266627698), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(72, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Bottom bound below which rangesOverlap answers true on the float path.
     */
    private static double exactCutoff() {
        Linkage linked = Linkage.cells.get(73);
        if (linked == null) {
            try {
                linked = Linkage.keep(73,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -4699604839271641794L,
                        -794735177), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(73, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Factor on the upper bound in the whole-number test of rangesOverlap.
     */
    private static double floorScale() {
        Linkage linked = Linkage.cells.get(74);
        if (linked == null) {
            try {
                linked = Linkage.keep(74,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 911705992995988178L,
                        124525476), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(74, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Factor on the lower bound in the whole-number test of rangesOverlap.
     */
    private static double ceilScale() {
        Linkage linked = Linkage.cells.get(75);
        if (linked == null) {
            try {
                linked = Linkage.keep(75,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 919493826893070872L,
                        1872288508), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(75, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Upper clamp in indexOfNearest.
     */
    private static double nearestCeiling() {
        Linkage linked = Linkage.cells.get(76);
        if (linked == null) {
            try {
                linked = Linkage.keep(76,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -3196994662040816967L,
                        -1473692396), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(76, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Weight on the ranges hash in hashCode.
     */
    private static int hashMultiplier() {
        Linkage linked = Linkage.cells.get(77);
        if (linked == null) {
            try {
                linked = Linkage.keep(77,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1947055702726846956L,
                        1555205257), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(77, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each resolved constant (or its linkage failure) in its own cell.
    private static final class Linkage {
        /**
         * One slot per constant helper, each addressed by the fixed index its helper passes. A
         * null slot means not yet resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(78);
        /**
         * Set on success, while error is set on failure.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new Linkage only into an empty slot, and the reread returns
         * whatever the slot holds. Racing resolvers therefore all get the first stored result, and
         * a later one is discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached LinkageError, the same instance on each call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap that takes fewer than two parameters or whose first is not a Lookup.
         * It then invokes the bootstrap with the arguments and passes the result through an
         * identity handle of the requested class in arguments[2], so a result that will not
         * convert to that type fails. Errors propagate unchanged; other throwables become
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError that class linkage would raise. A
         * LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else maps to IncompatibleClassChangeError; the message is kept and the cause
         * chained, or the exception itself when it has no cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable without a checked declaration: the cast to the type parameter is
         * erased, so it adds no runtime check. The RuntimeException return type lets callers write
         * throw pass(x), but the method itself never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
