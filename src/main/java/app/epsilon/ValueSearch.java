/*
 * Finds, among the indexed samples of a Series, the one whose spread from CurveSolver.pointSpread
 * is lowest, and returns it as a SlipShape. search builds a single-use instance, scan chooses
 * which indices to score, refine narrows a prefix of the range to a likely minimum, and evaluate
 * scores one index and updates the shared best, bestValue and bestIndex fields. Each score needs a
 * friction value, read straight from the series when useDirect is set and otherwise taken from the
 * sampler through CurveSolver.lastHit. Every sample charges the tracker range.depth() steps and
 * then one markStep. Numeric tuning values come from bootstrap calls that are resolved lazily and
 * cached in LinkageCell slots.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds the state of one search. The best-so-far fields are mutated by evaluate with no
 * synchronization, so one instance should serve a single call.
 */
final class ValueSearch {
    private static final int iterations = ValueSearch.constant0();
    private static final long offset = ValueSearch.constant1();
    /**
     * Source of candidates: end() bounds the whole scan, first() bounds the refined prefix,
     * sampleAt gives each candidate shape, and depth() is the step cost charged per sample.
     */
    private final Series range;
    /**
     * Chooses where friction comes from. True reads range.valueAt; false resolves it through
     * CurveSolver.lastHit on sampler, which also supplies the spacing that sampler.gapAt feeds
     * into evaluate's margin.
     */
    private final boolean useDirect;
    private final FloatSet sampler;
    private final Point32 baseline;
    private final Point32 scale;
    private final MotionParams context;
    /**
     * Step accounting shared with CurveSolver and the series. Each sampled index adds
     * range.depth() before sampling and calls markStep once before scoring.
     */
    private final StepCounter tracker;
    /**
     * Computed once from context by CurveSolver.speedAt. It scales the sample-spacing term in
     * evaluate's confidence radius.
     */
    private final double weight;
    /**
     * Winning sample so far, written only by evaluate. It starts null, so search needs scan to
     * have recorded at least one sample before it reads this field.
     */
    private SlipShape best;
    /**
     * Index of best, used only to break ties: an equal spread at a smaller index replaces the
     * record.
     */
    private long bestIndex;
    /**
     * Spread of best. evaluate compares each new spread against it, and scan reads it as the
     * anchor once the refined point has been scored.
     */
    private double bestValue;

    /**
     * Starts the best-so-far state from two bootstrap constants and computes weight once, so
     * CurveSolver.speedAt runs once per search rather than once per sample.
     */
    private ValueSearch(final Series range, final boolean useDirect, final FloatSet sampler, final Point32 baseline, final MotionParams context, final Point32 scale, final StepCounter tracker) {
        this.bestIndex = ValueSearch.constant2();
        this.bestValue = ValueSearch.constant3();
        this.range = range;
        this.useDirect = useDirect;
        this.sampler = sampler;
        this.baseline = baseline;
        this.context = context;
        this.scale = scale;
        this.tracker = tracker;
        this.weight = CurveSolver.speedAt(context);
    }

    /**
     * Builds a result for a given shape with CurveSolver.firstHit, whereas scoring during the scan
     * uses CurveSolver.lastHit. The returned friction is the sampler float at that first hit
     * index.
     */
    static SlipShape resultOf(final Vec3 start, final FloatSet sampler, final Point32 baseline, final MotionParams context, final Point32 scale, final StepCounter tracker) {
        final long hitIndex = CurveSolver.firstHit(sampler, baseline, start, context, scale, tracker);
        return new SlipShape(start, sampler.floatAt(hitIndex, tracker));
    }

    /**
     * Runs one full scan and returns the winner. With useDirect the stored SlipShape already
     * carries the series value and is returned as is. Otherwise only its shape is kept and the
     * friction is recomputed through resultOf, so the returned friction can differ from the one
     * used for scoring.
     */
    static SlipShape search(final Series range, final boolean useDirect, final FloatSet sampler, final Point32 baseline, final MotionParams context, final Point32 scale, final StepCounter tracker) {
        final ValueSearch valueSearch = new ValueSearch(range, useDirect, sampler, baseline, context, scale, tracker);
        valueSearch.scan();
        SlipShape result;
        if (useDirect) {
            if (ValueSearch.constant4() == 0) {
                while (true) {
                    if (ValueSearch.constant5() == 0) {
                        break;
                    }
                }
            }
            result = valueSearch.best;
        }
        else {
            // best is null here if scan recorded nothing, and calling shape() on it then throws
            // NullPointerException.
            final Vec3 bestShape = valueSearch.best.shape();
            result = resultOf(bestShape, sampler, baseline, context, scale, tracker);
        }
        return result;
    }

    private void scan() {
        // total is the exclusive upper end of the final scan. probeLimit caps the refined prefix
        // at range.first(), and Math.min keeps it from ever passing total.
        final long total = this.range.end();
        final long probeLimit = Math.min(this.range.first(), total);
        // Short prefixes are scored index by index. Longer ones go through refine and a local
        // walk. Narrowing by comparing two interior points finds the lowest spread reliably only
        // when the spread over the prefix falls and then rises.
        if (probeLimit <= ValueSearch.constant6()) {
            if (ValueSearch.constant7() == 0) {
                while (true) {
                    if (ValueSearch.constant7() == 0) {
                        break;
                    }
                }
            }
            // Every index in this loop is scored, so no refined guess is needed on this branch.
            for (long index = ValueSearch.constant8(); index < probeLimit; index += ValueSearch.constant9()) {
                this.evaluate(index);
            }
        }
        else {
            // refine only locates an index and never touches best, so the apex is passed to
            // evaluate next to record it.
            final long apex = this.refine(probeLimit);
            this.evaluate(apex);
            // After the apex is scored, bestValue is at most the apex's own spread, because
            // evaluate either records it or keeps a value no larger. The walks below compare
            // evaluate's lowered value against this fixed anchor, not against the moving best.
            final double anchor = this.bestValue;
            // walk away from the refined point on both sides until the value rises above it
            final int firstStride = ValueSearch.constant10();
            final long firstLimit = ValueSearch.constant11();
            long firstIdx = apex + firstStride;
            // Each walk stops at the first of three conditions: the probe budget runs out, the
            // index reaches the limit, or an index has an optimistic value (spread minus margin)
            // above anchor. Multiplying the remaining distance by the stride keeps the limit test
            // correct whether the stride counts up or down. evaluate sits last in the condition,
            // so no index is scored past the limit or the budget; the loop body is empty because
            // the condition does the work.
            for (long probe = ValueSearch.constant12(); probe < ValueSearch.constant13() && (firstLimit - firstIdx) * firstStride >= ValueSearch.constant11() && !(this.evaluate(firstIdx) > anchor); probe += ValueSearch.constant14(), firstIdx += firstStride) {
            }
            // Bounds the forward walk relative to the end of the refined prefix. Indices from
            // probeLimit on are scored by the closing loop anyway.
            final long forwardLimit = probeLimit - ValueSearch.constant15();
            final int forwardStride = 1;
            long forwardIdx = apex + forwardStride;
            for (long probe = ValueSearch.constant16(); probe < ValueSearch.constant17() && (forwardLimit - forwardIdx) * forwardStride >= ValueSearch.constant16() && !(this.evaluate(forwardIdx) > anchor); probe += ValueSearch.constant15(), forwardIdx += forwardStride) {
            }
        }
        // Indices past the prefix are never refined. Both branches score them with a plain scan,
        // so the refined search covers only the prefix.
        for (long index = probeLimit; index < total; index += ValueSearch.constant15()) {
            this.evaluate(index);
        }
    }

    // Narrows the range by comparing the spread at two interior points, then scans what is left for the lowest spread.
    private long refine(final long length) {
        // low and high are inclusive bounds on the candidates; the closing loop visits low through
        // high with <=.
        long low = ValueSearch.constant16();
        long high = length - ValueSearch.constant14();
        while (high - low >= ValueSearch.constant18()) {
            // left and right are placed gap in from each end of the window, and the window shrinks
            // on one side per pass until it is narrower than the divisor.
            final long gap = (high - low) / ValueSearch.constant18();
            final long left = low + gap;
            final long right = high - gap;
            // Each probe costs range.depth() steps plus one markStep, the same accounting evaluate
            // uses.
            this.tracker.addSteps(this.range.depth());
            final Vec3 vLeft = this.range.sampleAt(left, this.tracker);
            TimedValue3 leftReading;
            if (this.useDirect) {
                // In direct mode there is no sampler index, so the tick is a constant. refine
                // reads only the SlipShape.
                leftReading = new TimedValue3(new SlipShape(vLeft, this.range.valueAt(left, this.tracker)), ValueSearch.constant19());
            }
            else {
                // lastHit picks the sampler index whose float becomes the friction; the index is
                // kept as the reading's tick.
                final long leftIdx = CurveSolver.lastHit(this.sampler, this.baseline, vLeft, this.context, this.scale, this.tracker);
                leftReading = new TimedValue3(new SlipShape(vLeft, this.sampler.floatAt(leftIdx, this.tracker)), leftIdx);
            }
            final SlipShape sLeft = leftReading.value();
            this.tracker.markStep();
            // eLeft is the raw spread with no margin subtracted, unlike evaluate's return value.
            final double eLeft = CurveSolver.pointSpread(this.baseline, sLeft.shape(), this.context, sLeft.friction(), this.scale);
            this.tracker.addSteps(this.range.depth());
            final Vec3 vRight = this.range.sampleAt(right, this.tracker);
            TimedValue3 rightReading;
            if (this.useDirect) {
                rightReading = new TimedValue3(new SlipShape(vRight, this.range.valueAt(right, this.tracker)), ValueSearch.constant20());
            }
            else {
                final long rightIdx = CurveSolver.lastHit(this.sampler, this.baseline, vRight, this.context, this.scale, this.tracker);
                rightReading = new TimedValue3(new SlipShape(vRight, this.sampler.floatAt(rightIdx, this.tracker)), rightIdx);
            }
            final SlipShape sRight = rightReading.value();
            this.tracker.markStep();
            final double eRight = CurveSolver.pointSpread(this.baseline, sRight.shape(), this.context, sRight.friction(), this.scale);
            // When the left spread is no worse, the right end is cut off, so ties shrink the
            // window from the right. Otherwise the left end moves past left.
            if (eLeft <= eRight) {
                high = right - ValueSearch.constant9();
            }
            else {
                low = left + ValueSearch.constant14();
            }
        }
        // After narrowing, the remaining window is scanned in order, with low as the seed best.
        long bestAt = low;
        this.tracker.addSteps(this.range.depth());
        final Vec3 seedShape = this.range.sampleAt(low, this.tracker);
        TimedValue3 seedReading;
        if (this.useDirect) {
            if (ValueSearch.constant7() == 0) {
                while (true) {
                    if (ValueSearch.constant5() == 0) {
                        break;
                    }
                }
            }
            seedReading = new TimedValue3(new SlipShape(seedShape, this.range.valueAt(low, this.tracker)), ValueSearch.constant19());
        }
        else {
            final long seedIdx = CurveSolver.lastHit(this.sampler, this.baseline, seedShape, this.context, this.scale, this.tracker);
            seedReading = new TimedValue3(new SlipShape(seedShape, this.sampler.floatAt(seedIdx, this.tracker)), seedIdx);
        }
        final SlipShape seedResult = seedReading.value();
        this.tracker.markStep();
        double bestError = CurveSolver.pointSpread(this.baseline, seedResult.shape(), this.context, seedResult.friction(), this.scale);
        // Strict < keeps the earliest index among equal spreads, matching evaluate's preference
        // for smaller indices.
        for (long i = low + ValueSearch.constant21(); i <= high; i += ValueSearch.constant15()) {
            this.tracker.addSteps(this.range.depth());
            final Vec3 shape = this.range.sampleAt(i, this.tracker);
            TimedValue3 reading;
            if (this.useDirect) {
                reading = new TimedValue3(new SlipShape(shape, this.range.valueAt(i, this.tracker)), ValueSearch.constant22());
            }
            else {
                final long rev = CurveSolver.lastHit(this.sampler, this.baseline, shape, this.context, this.scale, this.tracker);
                reading = new TimedValue3(new SlipShape(shape, this.sampler.floatAt(rev, this.tracker)), rev);
            }
            final SlipShape s = reading.value();
            this.tracker.markStep();
            final double err = CurveSolver.pointSpread(this.baseline, s.shape(), this.context, s.friction(), this.scale);
            if (err < bestError) {
                bestError = err;
                bestAt = i;
            }
        }
        // Only the index is returned. The spread found here is discarded, and scan recomputes it
        // through evaluate.
        return bestAt;
    }

    // Records the sample if it beats the best so far and returns its spread reduced by a confidence margin.
    private double evaluate(final long index) {
        // Sampling follows the same steps as in refine: depth steps, shape, friction from the
        // series or from lastHit, then one markStep before scoring.
        this.tracker.addSteps(this.range.depth());
        final Vec3 shape = this.range.sampleAt(index, this.tracker);
        TimedValue3 reading;
        if (this.useDirect) {
            if (ValueSearch.constant5() == 0) {
                while (true) {
                    if (ValueSearch.constant4() == 0) {
                        break;
                    }
                }
            }
            // The tick is not read in direct mode, since the spacing term below then comes from a
            // constant.
            reading = new TimedValue3(new SlipShape(shape, this.range.valueAt(index, this.tracker)), ValueSearch.constant20());
        }
        else {
            // hitIdx is stored as the tick so the spacing lookup below can reuse it without
            // another lastHit.
            final long hitIdx = CurveSolver.lastHit(this.sampler, this.baseline, shape, this.context, this.scale, this.tracker);
            reading = new TimedValue3(new SlipShape(shape, this.sampler.floatAt(hitIdx, this.tracker)), hitIdx);
        }
        final SlipShape slippage = reading.value();
        this.tracker.markStep();
        final double error = CurveSolver.pointSpread(this.baseline, slippage.shape(), this.context, slippage.friction(), this.scale);
        checked: {
            notBetter: {
                // A sample replaces the record when its spread is strictly lower, or equal at a
                // smaller index. Example: with bestValue 2.0 at index 7, a spread of 2.0 at index
                // 5 replaces it, but the same spread at index 9 does not. Scoring an index that is
                // already recorded leaves the record alone.
                if (!(error < this.bestValue)) {
                    if (ValueSearch.constant5() == 0) {
                        while (true) {
                            if (ValueSearch.constant23() == 0) {
                                break;
                            }
                        }
                    }
                    // A NaN spread is never recorded: it fails the < test and is unequal to any
                    // bestValue.
                    if (error != this.bestValue) {
                        break notBetter;
                    }
                    if (ValueSearch.constant7() == 0) {
                        while (true) {
                            if (ValueSearch.constant4() == 0) {
                                break;
                            }
                        }
                    }
                    if (index >= this.bestIndex) {
                        break notBetter;
                    }
                }
                // All three fields change together, so bestValue and bestIndex describe the sample
                // stored in best.
                this.bestValue = error;
                this.best = reading.value();
                this.bestIndex = index;
                if (ValueSearch.constant5() != 0) {
                    break checked;
                }
            }
            while (true) {
                if (ValueSearch.constant7() == 0) {
                    break;
                }
            }
        }
        double baseTol;
        if (this.useDirect) {
            if (ValueSearch.constant4() == 0) {
                while (true) {
                    if (ValueSearch.constant23() == 0) {
                        break;
                    }
                }
            }
            baseTol = ValueSearch.constant24();
        }
        else {
            // The spacing for the margin is the sampler gap at the same index that supplied the
            // friction.
            final long frizIdx = reading.tick();
            baseTol = this.sampler.gapAt(frizIdx, this.tracker);
        }
        if (this.useDirect || ValueSearch.constant23() == 0) {
            while (true) {
                if (ValueSearch.constant23() == 0) {
                    break;
                }
            }
        }
        final double tolSpacing = baseTol;
        // confRadius grows with the friction-dependent tolerance and with weight times the
        // spacing, so coarser spacing or a larger speedAt widens the margin.
        final double confRadius = Math.sqrt(ValueSearch.constant25()) * CurveSolver.toleranceFor(this.context.phase(), reading.value().friction(), this.scale) + this.weight * tolSpacing;
        // The result is error minus (factor times sqrt(error) times confRadius, plus confRadius
        // squared). Example: error 9 with confRadius 1 subtracts three times the factor plus 1. If
        // the constants and confRadius are non-negative, the value never exceeds error, so a wider
        // margin makes scan's walks go further before stopping.
        return error - (ValueSearch.constant26() * Math.sqrt(error) * confRadius + confRadius * confRadius);
    }

    /**
     * Resolves one numeric constant on first use. It calls the bootstrap handle with a lookup, a
     * name, the expected result type and two numbers, then stores the value, or the LinkageError,
     * in its own LinkageCell slot so later calls reuse it. Every constant accessor below follows
     * this pattern with its own slot.
     */
    private static int constant0() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "d", int.class, 6955530856925457960L,
                        -559090236), null);
            } catch (LinkageError error) {
                // A failed resolution is cached as well, so each later call rethrows the same
                // error instead of retrying.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        // get throws the cached error if one is stored. The cast unboxes the Object that
        // LinkageCell.constant produced.
        return (int) linked.get();
    }

    /**
     * Looks up the static bootstrap method a on ConstantBootstrap once and caches the handle in
     * slot 1, which every constant accessor shares.
     */
    private static MethodHandle handle0() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", type0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are turned into the matching LinkageError so they can be
                // cached and rethrown like any other linkage failure.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature the bootstrap must have: lookup, name, result class, a long and an int, returning
     * Object. findStatic fails unless the types match exactly.
     */
    private static MethodType type0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slots are assigned in order: constant0 uses slot 0, handle0 uses slot 1, and each other
     * constantN uses slot N + 1, up to slot 27 for constant26.
     */
    private static long constant1() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "a", long.class, 7026316238912667469L,
                        -1790530676), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Initial bestIndex set by the constructor. It matters only for equal-spread ties before the
     * first record.
     */
    private static long constant2() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "a", long.class, 5470210418633096199L,
                        1501425877), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Initial bestValue. evaluate records a sample only if its spread is below this value, or
     * equal to it at a smaller index than bestIndex.
     */
    private static double constant3() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "b", double.class, -6991958726050694426L,
                        220249984), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int constant4() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "c", int.class, -1878000236038322340L,
                        -350248284), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant5() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "d", int.class, 5033021298560478446L,
                        1068813154), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Threshold at or below which scan scores the whole prefix instead of refining it.
     */
    private static long constant6() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "a", long.class, 3948390428665283223L,
                        245966174), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int constant7() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "b", int.class, 420819841297549365L,
                        -1532936721), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long constant8() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "c", long.class, 1398095643824444845L,
                        1068813154), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant9() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "d", long.class, -8116244580588945173L,
                        -2091044491), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int constant10() {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "c", int.class, 6148131585467063725L,
                        -1382515977), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Limit for scan's first walk, checked against the remaining distance times firstStride.
     */
    private static long constant11() {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "d", long.class, -7353166414462071178L,
                        1141420782), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant12() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "a", long.class, -669857846568884913L,
                        -1532936721), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Probe budget for scan's first walk.
     */
    private static long constant13() {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "c", long.class, 7958688293442230550L,
                        694744466), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant14() {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "c", long.class, 1262916764120539333L,
                        -325404617), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant15() {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "a", long.class, -5454409278781140405L,
                        -1437386139), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant16() {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "b", long.class, 6557400259096870116L,
                        -350248284), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Probe budget for scan's forward walk.
     */
    private static long constant17() {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "d", long.class, 3603023948652011963L,
                        -1783809033), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Divisor for refine's gap. refine keeps narrowing while the window is at least this wide.
     */
    private static long constant18() {
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "c", long.class, -5049874619923586562L,
                        1994718576), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(19, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant19() {
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "a", long.class, 2087429154321492466L,
                        -1173584751), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(20, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant20() {
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "d", long.class, 7427745480990493110L,
                        -383328253), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(21, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant21() {
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "b", long.class, -5032357371339041487L,
                        -1537327469), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(22, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant22() {
        LinkageCell linked = LinkageCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(23,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "b", long.class, 1690117333175938954L,
                        -1382515977), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(23, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int constant23() {
        LinkageCell linked = LinkageCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(24,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "a", int.class, 2424396411569098437L,
                        737406512), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(24, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Spacing used in place of sampler.gapAt when useDirect is set.
     */
    private static double constant24() {
        LinkageCell linked = LinkageCell.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(25,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "b", double.class, 3288918361939613147L,
                        -1945164995), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(25, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Its square root multiplies the friction tolerance in evaluate's confRadius.
     */
    private static double constant25() {
        LinkageCell linked = LinkageCell.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(26,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "b", double.class, -9209842805790395022L,
                        -751103761), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(26, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Factor on sqrt(error) times confRadius in evaluate's margin.
     */
    private static double constant26() {
        LinkageCell linked = LinkageCell.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(27,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "c", double.class, 1737463302496754664L,
                        -966192916), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(27, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Table of resolved values or linkage errors, one slot per accessor. keep writes a slot only
     * while it is null, so a cell is never replaced.
     */
    private static final class LinkageCell
    {
        /**
         * A null slot means not yet resolved. The static initializer allocates the array.
         */
        static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;
        
        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet lets the first writer win when threads race. The cell read back may come
         * from another thread, so callers must use the returned cell rather than the one they
         * built.
         */
        static LinkageCell keep(final int n, final Object value, final LinkageError error) {
            LinkageCell.cells.compareAndSet(n, null, new LinkageCell(value, error));
            return LinkageCell.cells.get(n);
        }
        
        /**
         * Rethrows the stored error on every call, so a failed constant fails the same way on each
         * access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        /**
         * Rejects handles whose first parameter is not a Lookup or that take fewer than two
         * parameters, then invokes the handle with the arguments. The result passes through an
         * identity handle on the requested class (array[2]), which converts it to that type.
         * Errors propagate unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        /**
         * Maps a reflective failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original cause when there is one, otherwise the exception itself,
            // so the reflective detail is kept.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            // The size must cover every slot index the accessors use, 0 through 27.
            cells = new AtomicReferenceArray<LinkageCell>(28);
        }
    }
}
