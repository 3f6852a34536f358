/*
 * Searches a bounded float domain level by level for the first value that a cell table and
 * optional sample targets accept, and returns that value or a not-found constant. search walks
 * each level from minLevel to maxLevel and each sign, clamps a [lo, hi] window from the bounds,
 * and builds a CellTable plus one segment list per sample. It then passes each table cell's
 * decoded edges to the evaluator, which calls back into searchRange, and that calls checkCell and
 * scanRange. The fields table, segments, lo, hi, lowIndex and highIndex are per-call state that
 * search overwrites, so one instance cannot run two searches at once. Numeric settings come from
 * static accessors that resolve each value once through a bootstrap method and cache it in
 * LinkCell.
 */
package app.epsilon;

import ac.epsilon.Progress;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class IntervalSearch2 {
    private final RootSearch evaluator;
    private final RangeSegment bounds;
    /**
     * Holds only the finite samples, or null when the bounds supply none; null selects the
     * sample-free path in checkCell.
     */
    private final float[] samples;
    private final StepCounter stepCounter;
    /**
     * Rebuilt for every level and sign whose window is non-empty, and read by searchRange,
     * checkCell and scanRange during the evaluator callback.
     */
    private CellTable table;
    /**
     * Parallel to samples: segments.get(s) holds the windows built for samples[s] at the current
     * level and sign.
     */
    private List segments;
    /**
     * lo and hi are the clamped window of the current level and sign, and checkCell uses them to
     * bound each cell's index range.
     */
    private double lo;
    private double hi;
    /**
     * Inclusive index range of the domain range being scanned, passed to every nextMatch call so
     * matches stay inside it.
     */
    private int lowIndex;
    private int highIndex;

    IntervalSearch2(RootSearch evaluator, RangeSegment bounds, StepCounter stepCounter) {
        this.evaluator = evaluator;
        this.bounds = bounds;
        // The array returned by bounds.samples() is rearranged in place before its finite prefix
        // is copied out.
        this.samples = compactFinite(bounds.samples());
        this.stepCounter = stepCounter;
    }

    // Moves the finite values to the front of the array and returns a trimmed copy of them.
    private static float[] compactFinite(float[] values) {
        // Null passes through unchanged so checkCell can tell "no samples" apart from an empty
        // sample set.
        if (values == null) {
            return null;
        }
        // i never runs ahead of the read position, so each write lands on an element already read;
        // {1, NaN, 2} becomes {1, 2, 2} in place and {1, 2} after the copy.
        int i = 0;
        for (float f : values) {
            if (Float.isFinite(f)) {
                values[i++] = f;
            }
        }
        return Arrays.copyOf(values, i);
    }

    /**
     * The first non-NaN result from the evaluator wins, and the scan order is level, then sign,
     * then domain range, then cell. steps counts every domain range and every cell visited and is
     * reported on both exits.
     */
    float search(IndexRangeSet set) {
        IndexRangeSet domain = this.bounds.domain();
        int steps = 0;
        for (int level = minLevel(); level <= maxLevel(); ++level) {
            // scalb multiplies by a power of two, so each level doubles the scale of the one
            // before it; level 3 gives eight times baseScale().
            double scale = Math.scalb(baseScale(), level);
            int sign = 1;
            // sign starts at 1 and drops by 2, so the loop covers 1, -1, -3 and so on for as long
            // as sign stays at or above minSign().
            while (sign >= minSign()) {
                // For a positive sign the window is bounds clipped to [scale, scaleFactor*scale].
                // For a negative sign the bounds are mirrored as [-upper, -lower]; with bounds
                // [-10, 4] that gives lo = max(scale, -4) and hi = min(scaleFactor*scale, 10).
                this.lo = Math.max(scale, sign > 0 ? this.bounds.lower() : -((double)this.bounds.upper()));
                this.hi = Math.min(scaleFactor() * scale, sign > 0 ? this.bounds.upper() : -((double)this.bounds.lower()));
                // When the clamps cross, the window is empty and no table or segments are built
                // for this sign.
                if (this.lo <= this.hi) {
                    this.table = new CellTable(level, sign, this.stepCounter);
                    // Sized to the sample count so that one list is added per sample in sample
                    // order.
                    this.segments = new ArrayList<>(this.samples == null ? 0 : this.samples.length);
                    if (this.samples != null) {
                        for (float sample : this.samples) {
                            this.segments.add(Segmenter.buildSegments(sample, level, sign, this.lo, this.hi));
                        }
                    }
                    for (int idx = 0; idx < domain.rangeCount(); ++idx) {
                        ++steps;
                        this.lowIndex = domain.startAt(idx);
                        // Subtracting one turns the capped end into an inclusive upper index; with
                        // start 4, end 10 and a limit of 8, the range scanned is 4 to 7.
                        this.highIndex = Math.min(domain.endAt(idx), this.maxIndexLimit()) - 1;
                        // A range that is empty, or emptied by the cap, still counts as a step but
                        // has no cells to scan.
                        if (this.lowIndex > this.highIndex) continue;
                        Iterator iterator = this.table.cellsBetween(this.lowIndex, this.highIndex).iterator();
                        while (iterator.hasNext()) {
                            long[] cell = (long[])iterator.next();
                            ++steps;
                            // Cell entries hold indexes into the table's edge bits, and
                            // fromSortableBits turns those bits into the long coordinates the
                            // evaluator searches.
                            long lowEdge = LongCodec.fromSortableBits(this.table.edgeBits(cell[0]));
                            long highEdge = LongCodec.fromSortableBits(this.table.edgeBits(cell[1]));
                            // min and max order the two edges whichever way they decode;
                            // searchRange is passed as the callback that tests individual
                            // positions.
                            float result = this.evaluator.findInRange(set, Math.min(lowEdge, highEdge), Math.max(lowEdge, highEdge), this::searchRange);
                            // NaN means this cell held no accepted value, so the scan moves on to
                            // the next cell.
                            if (Float.isNaN(result)) continue;
                            Progress.setLimit(this.stepCounter, steps);
                            return result;
                        }
                    }
                }
                sign -= 2;
            }
        }
        // Reached only when every level, sign, range and cell has been tried without a hit.
        Progress.setLimit(this.stepCounter, steps);
        return IntervalSearch2.notFound();
    }

    /**
     * Steps through the sortable-long encodings from from to to, inclusive, by stride(). Each
     * encoding is decoded to a float and mapped back to its table cell, and the first float whose
     * cell passes checkCell is returned.
     */
    private float searchRange(long from, long to) {
        for (long sample = from; sample <= to; sample += IntervalSearch2.stride()) {
            float value = SortableBits.sortableLongToFloat(sample);
            if (!this.checkCell(this.table.cellOf(value))) continue;
            // Progress records how far into the span the hit was found, measured from from.
            Progress.setLimit(this.stepCounter, sample - from + IntervalSearch2.unit());
            return value;
        }
        // On a miss the whole span, plus offset(), is recorded.
        Progress.setLimit(this.stepCounter, to - from + IntervalSearch2.offset());
        return IntervalSearch2.fallback();
    }

    /**
     * Tests whether a cell holds a match inside the current window and domain range. lowBound and
     * highBound clamp the cell's index span to [lo, hi], to floorValue() below and to the cell's
     * last index above.
     */
    private boolean checkCell(long cell) {
        boolean found;
        int steps;
        long lowBound = Math.max(IntervalSearch2.floorValue(), this.table.lowerIndex(cell, this.lo));
        long highBound = Math.min(this.table.lastIndex(cell), this.table.upperIndex(cell, this.hi));
        if (this.samples == null) {
            if (IntervalSearch2.flagA() == 0) {
                while (IntervalSearch2.spinA() != 0) {
                }
            }
            // Without samples a cell matches when nextMatch, limited to lowIndex through
            // highIndex, reports at least exactKind().
            if (this.table.nextMatch(cell, lowBound, highBound, IntervalSearch2.zero(), this.lowIndex, this.highIndex) >= IntervalSearch2.exactKind()) {
                if (IntervalSearch2.spinB() == 0) {
                    while (IntervalSearch2.spinB() != 0) {
                    }
                }
                found = true;
            } else {
                found = false;
                if (IntervalSearch2.spinA() != 0) {
                    return found;
                }
            }
            while (IntervalSearch2.spinB() != 0) {
            }
            return found;
        }
        // With samples, each sample's segments are tried in order; steps counts segments examined
        // and the first sample segment that matches ends the search.
        steps = 0;
        for (int s = 0; s < this.samples.length; ++s) {
            Iterator iterator = ((List)this.segments.get(s)).iterator();
            while (iterator.hasNext()) {
                Window segment = (Window)iterator.next();
                ++steps;
                // The segment's own value window is turned into cell indexes and intersected with
                // the clamped cell bounds; an empty intersection skips the segment.
                long lowerLimit = Math.max(lowBound, this.table.lowerIndex(cell, segment.lower()));
                long upperLimit = Math.min(highBound, this.table.upperIndex(cell, segment.upper()));
                if (lowerLimit > upperLimit) continue;
                // Segments whose count equals exactKind() are walked match by match, and all other
                // counts go through scanRange with that count as a position budget.
                if (segment.count() == IntervalSearch2.exactKind()) {
                    boolean matched = false;
                    float target = this.samples[s];
                    long from = lowerLimit;
                    long to = upperLimit;
                    long prefix = cell;
                    long pos = from;
                    while (pos <= to) {
                        // nextMatch yields the next matching position at or after pos. A result
                        // below lowest() ends the walk; otherwise the value there is compared with
                        // the target and the walk resumes one unit past it.
                        long peerCount = this.table.nextMatch(prefix, pos, to, IntervalSearch2.offset(), this.lowIndex, this.highIndex);
                        if (peerCount < IntervalSearch2.lowest()) break;
                        if (Floats.matches(this.table.valueAt(prefix, peerCount), target)) {
                            matched = true;
                            break;
                        }
                        // For example, a match at 12 whose value differs from the target moves pos
                        // to 12 + unit(), so the same position is never tested twice.
                        pos = peerCount + IntervalSearch2.unit();
                    }
                    found = matched;
                } else {
                    found = this.scanRange(cell, lowerLimit, upperLimit, segment.count(), this.samples[s]);
                }
                if (!found) continue;
                Progress.setLimit(this.stepCounter, steps);
                return true;
            }
        }
        Progress.setLimit(this.stepCounter, steps);
        return false;
    }

    /**
     * Tries at most count positions starting at from and never past to. A position is accepted
     * when nextMatch from it reports at least minCount() and the value stored at that position
     * matches the target.
     */
    private boolean scanRange(long cell, long from, long to, long count, float target) {
        long range = to - from;
        for (long pos = from; pos - from < count && pos <= to; pos += IntervalSearch2.unit()) {
            if (this.table.nextMatch(cell, pos, to, count, this.lowIndex, this.highIndex) < IntervalSearch2.minCount() || !Floats.matches(this.table.valueAt(cell, pos), target)) continue;
            Progress.setLimit(this.stepCounter, pos - from + IntervalSearch2.zero());
            return true;
        }
        // On a miss the recorded work is the smaller of the count budget and the span length plus
        // offset().
        Progress.setLimit(this.stepCounter, Math.min(count, range + IntervalSearch2.offset()));
        return false;
    }

    /**
     * First level of the search loop, resolved once into cell 0. A resolution failure is cached as
     * well, so later calls rethrow the same error instead of retrying.
     */
    private static int minLevel() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, 5882219458879166892L, -882939477), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (Integer)linked.get();
    }

    /**
     * Looks up the static bootstrap method named "a" on Bootstraps once and caches it in cell 1. A
     * reflective failure is turned into the matching linkage error before being cached.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", IntervalSearch2.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The five parameter types match the five arguments that each accessor passes to
     * LinkCell.constant: lookup, name, result type, and one long and one int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Inclusive last level of the search loop, cached in cell 2.
     */
    private static int maxLevel() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 1345620045532591575L, -1137156489), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (Integer)linked.get();
    }

    /**
     * Scale at level zero, which search doubles once per level, cached in cell 3.
     */
    private static double baseScale() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "c", Double.TYPE, 7861528914210205081L, 476178911), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (Double)linked.get();
    }

    /**
     * Lowest sign value the sign loop in search reaches, cached in cell 4.
     */
    private static int minSign() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, 2647178796239409988L, 1385872578), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (Integer)linked.get();
    }

    /**
     * Multiplier on scale that sets each level's upper window edge, cached in cell 5.
     */
    private static double scaleFactor() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "a", Double.TYPE, 4964938496775891636L, -1585224658), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        return (Double)linked.get();
    }

    /**
     * Cap applied to each domain range's end before the upper index is made inclusive, cached in
     * cell 6.
     */
    private static int maxIndexLimit() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, -4403262012700498515L, 1306175810), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        return (Integer)linked.get();
    }

    /**
     * Value search returns when no level, sign or cell produced a result, cached in cell 7.
     */
    private static float notFound() {
        LinkCell linked = LinkCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCell.keep(7, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "d", Float.TYPE, 7291473271476602796L, -247400060), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(7, null, error);
            }
        }
        return ((Float)linked.get()).floatValue();
    }

    /**
     * Step between the sortable-long positions that searchRange tests, cached in cell 8.
     */
    private static long stride() {
        LinkCell linked = LinkCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCell.keep(8, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "c", Long.TYPE, 5791124333196517551L, -1275740807), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(8, null, error);
            }
        }
        return (Long)linked.get();
    }

    /**
     * Increment used to advance positions and to size the progress recorded for a hit, cached in
     * cell 9.
     */
    private static long unit() {
        LinkCell linked = LinkCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCell.keep(9, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "b", Long.TYPE, -7331083114070073599L, 866654331), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(9, null, error);
            }
        }
        return (Long)linked.get();
    }

    private static long offset() {
        LinkCell linked = LinkCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkCell.keep(10, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "d", Long.TYPE, -8918542564179240071L, 1613744284), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(10, null, error);
            }
        }
        return (Long)linked.get();
    }

    /**
     * Value searchRange returns when no position in its span passes checkCell, cached in cell 11.
     */
    private static float fallback() {
        LinkCell linked = LinkCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkCell.keep(11, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "a", Float.TYPE, -6758388021435344968L, -1179208488), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(11, null, error);
            }
        }
        return ((Float)linked.get()).floatValue();
    }

    private static long floorValue() {
        LinkCell linked = LinkCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkCell.keep(12, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "d", Long.TYPE, -7014973205712760756L, -435300154), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(12, null, error);
            }
        }
        return (Long)linked.get();
    }

    private static int flagA() {
        LinkCell linked = LinkCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkCell.keep(13, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, 7267298537479444768L, 1097861804), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(13, null, error);
            }
        }
        return (Integer)linked.get();
    }

    private static int spinA() {
        LinkCell linked = LinkCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkCell.keep(14, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, 5040415783965537449L, -1642948868), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(14, null, error);
            }
        }
        return (Integer)linked.get();
    }

    private static long zero() {
        LinkCell linked = LinkCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkCell.keep(15, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "a", Long.TYPE, 3770588762286111686L, 1713170647), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(15, null, error);
            }
        }
        return (Long)linked.get();
    }

    /**
     * Threshold shared by the sample-free test and the choice of the match-walking path in
     * checkCell, cached in cell 16.
     */
    private static long exactKind() {
        LinkCell linked = LinkCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkCell.keep(16, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "b", Long.TYPE, -4928839112042841797L, 659894172), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(16, null, error);
            }
        }
        return (Long)linked.get();
    }

    private static int spinB() {
        LinkCell linked = LinkCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkCell.keep(17, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, 7277338141932297906L, 659894172), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(17, null, error);
            }
        }
        return (Integer)linked.get();
    }

    private static long lowest() {
        LinkCell linked = LinkCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkCell.keep(18, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "a", Long.TYPE, 5800525147909421439L, -793898576), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(18, null, error);
            }
        }
        return (Long)linked.get();
    }

    /**
     * Least nextMatch result that scanRange accepts at a position, cached in cell 19.
     */
    private static long minCount() {
        LinkCell linked = LinkCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkCell.keep(19, LinkCell.constant(IntervalSearch2.bootstrapHandle(), MethodHandles.lookup(), "c", Long.TYPE, -2814344437915777277L, -1642948868), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(19, null, error);
            }
        }
        return (Long)linked.get();
    }

    // Caches each lazily resolved bootstrap value, or the error from resolving it, in its own cell.
    private static final class LinkCell {
        /**
         * Holds one slot per accessor; slots 0 through 19 are each used by exactly one accessor in
         * this class.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first writer store a cell. A caller that loses the
         * race returns the stored cell, so every caller sees the same value or error.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call, so a failed resolution is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. Its result is passed through identity(arguments[2]) with invoke, so a result
         * that cannot convert to the requested type fails with ClassCastException, which is then
         * wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception becomes
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, for any other kind,
         * IncompatibleClassChangeError, and is chained to its cause or to itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
         * The unchecked cast to T lets any throwable escape without a throws clause; the declared
         * return type is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
