/*
 * Holds an immutable set of float anchors that several named attributes point into, and derives
 * new spans by re-pointing or appending anchors. The slots array maps each Attribute ordinal to an
 * index in the anchor list, so attributes can share one anchor and a change to it shows through
 * all of them. Most change methods copy the list and slots, append an anchor, re-point one slot
 * and call compact() to drop anchors nothing refers to and renumber the rest. An optional pair of
 * anchor indices, created only by solve(), stands in for the TARGET slot when reading values.
 * Numeric and message constants come from accessor methods that resolve each value once through
 * ConstantCell and cache it, or cache the linkage error.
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
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Nothing here changes after construction. Each operation returns a new span, and compact() gives
 * anchors a canonical numbering that equals() and hashCode() depend on.
 */
public final class FloatSpan {

    /**
     * Unmodifiable list of anchors. Compacted spans hold only anchors that a slot or the pair
     * refers to, ordered by first reference.
     */
    private final List<Anchor> anchors;
    /**
     * Indexed by Attribute ordinal, each entry an index into anchors. The array may be shared
     * between instances, so no code may write into it once it has reached a constructor.
     */
    private final int[] slots;
    /**
     * Indices of two anchors whose average replaces the TARGET value. It is null unless solve()
     * produced this span or it was carried over from one.
     */
    private final IntPair pair;

    /**
     * ANY matches every value. BOUNDED needs a finite value whose magnitude is at most
     * boundLimit(). UNBOUNDED is the exact complement, so NaN and both infinities always count as
     * UNBOUNDED.
     */
    static boolean matchesKind(float value, BoundKind kind) {
        boolean bounded = Float.isFinite(value) && Math.abs(value) <= boundLimit();
        return switch (kind) {
            case ANY -> true;
            case BOUNDED -> bounded;
            case UNBOUNDED -> !bounded;
        };
    }

    /**
     * Builds an unpaired span.
     */
    private FloatSpan(List<Anchor> anchors, int[] slots) {
        this(anchors, slots, null);
    }

    /**
     * Every instance comes through here, so the anchor list is always copied and the slots and
     * pair are kept as given.
     */
    private FloatSpan(List<Anchor> anchors, int[] slots, IntPair pair) {
        // List.copyOf yields an unmodifiable list and throws on null elements, so every anchor
        // must be non-null.
        this.anchors = List.copyOf(anchors);
        // The slots array is stored as is, not cloned; callers pass either a fresh clone or an
        // array that nobody writes to.
        this.slots = slots;
        this.pair = pair;
    }

    /**
     * Makes eight known anchors, one per argument, in argument order. Slots 0 and 1 point at the
     * first two anchors, and the accessor methods place the other six.
     */
    public static FloatSpan of(float first, float second, float third, float fourth, float fifth, float sixth, float seventh, float eighth) {
        var anchors = List.of(
                Anchor.ofValue(first),
                Anchor.ofValue(second),
                Anchor.ofValue(third),
                Anchor.ofValue(fourth),
                Anchor.ofValue(fifth),
                Anchor.ofValue(sixth),
                Anchor.ofValue(seventh),
                Anchor.ofValue(eighth));
        // Any slot entry not assigned below keeps the default 0 and so refers to the first anchor.
        var slotIndices = new int[slotCount()];
        slotIndices[0] = 0;
        slotIndices[1] = 1;
        slotIndices[thirdSlot()] = thirdIndex();
        slotIndices[fourthSlot()] = fourthIndex();
        slotIndices[fifthSlot()] = fifthIndex();
        slotIndices[sixthSlot()] = sixthIndex();
        slotIndices[seventhSlot()] = seventhIndex();
        slotIndices[eighthSlot()] = eighthIndex();
        // Not compacted, so an anchor that no slot names stays in the list; equality with a span
        // built another way can depend on this.
        return new FloatSpan(anchors, slotIndices);
    }

    /**
     * Replaces the START anchor with one built from the empty range, which leaves the start
     * unknown.
     */
    public FloatSpan reset() {
        return withPoint(SimpleFloatRange.EMPTY);
    }

    /**
     * Appends an anchor made from the range and re-points START to it. Other slots that shared the
     * old START anchor keep it, and the pair is carried over.
     */
    public FloatSpan withPoint(FloatRange2 range) {
        var copy = new ArrayList<>(anchors);
        var newSlots = slots.clone();
        // The new anchor goes at the current size, so it is appended past every existing index and
        // no existing slot is disturbed.
        newSlots[Attribute.START.ordinal()] = copy.size();
        copy.add(Anchor.ofRange(range));
        // compact() drops the old START anchor when no other slot or the pair still points at it.
        return new FloatSpan(copy, newSlots, pair).compact();
    }

    /**
     * Checks every anchor in the list, including ones reached only through the pair, and is false
     * for an empty list.
     */
    public boolean isPartial() {
        for (var anchor : anchors) {
            if (!anchor.known) {
                return true;
            }
        }
        return false;
    }

    public boolean isPaired() {
        return pair != null;
    }

    /**
     * Returns the anchor value for the attribute's slot, or empty when that anchor is unknown.
     */
    public Optional<Float> valueAt(Attribute attribute) {
        Anchor anchor;
        // For a paired span TARGET is read from the two paired anchors, never from its own slot.
        if (attribute == Attribute.TARGET && pair != null) {
            var pt1 = anchors.get(pair.first());
            var pt2 = anchors.get(pair.second());
            if (pt1.known && pt2.known) {
                // averageFloat throws IllegalArgumentException when the two values fail
                // nearlyEqual(), so this call can throw, not just return empty.
                return Optional.of(averageFloat(pt1.value(), pt2.value()));
            }
            return Optional.empty();
        }
        // Every other attribute, and TARGET on an unpaired span, reads its own slot.
        anchor = anchors.get(slots[attribute.ordinal()]);
        return anchor.known ? Optional.of(anchor.value()) : Optional.empty();
    }

    /**
     * Returns the range of the START anchor whether or not the anchor's value is known.
     */
    public FloatRange2 getStartPoint() {
        return anchors.get(slots[Attribute.START.ordinal()]).range;
    }

    public FloatRange2 getEndPoint() {
        // The end point is the second paired anchor when paired, and otherwise the TARGET slot's
        // anchor.
        var pt2 = pair == null ? anchors.get(slots[Attribute.TARGET.ordinal()]) : anchors.get(pair.second());
        return pt2.range;
    }

    public boolean isStartOpen() {
        return !anchors.get(slots[Attribute.START.ordinal()]).known;
    }

    /**
     * True when the end anchor chosen by getEndPoint() has a non-null range.
     */
    public boolean hasEndPoint() {
        return getEndPoint() != null;
    }

    /**
     * Replaces the START anchor in place rather than appending, so every slot sharing that index,
     * and the pair if it names it, sees the new anchor.
     */
    public FloatSpan transformStart(IndexRangeSet signal) {
        var copy = new ArrayList<>(anchors);
        var index = slots[Attribute.START.ordinal()];
        var current = copy.get(index);
        // The new anchor is unknown with a zero value, keeps the old kind, and takes the old range
        // with its range set swapped for the signal.
        var point = new Anchor(false, 0, current.kind, current.range.withRangeSet(signal));
        copy.set(index, point);
        // No anchor becomes unreferenced here, so compact() is skipped and the unchanged slots
        // array is shared with this span.
        return new FloatSpan(copy, slots, pair);
    }

    /**
     * Reads the range at the first element of its range set, even when the START anchor holds a
     * known value.
     */
    public float getStartValue() {
        var sp = anchors.get(slots[Attribute.START.ordinal()]);
        return sp.range.valueAt(sp.range.rangeSet().first());
    }

    /**
     * Uses the known value of each relevant anchor, or else its range value at the first range-set
     * element.
     */
    public float getMidValue() {
        if (pair == null) {
            var p1 = anchors.get(slots[Attribute.TARGET.ordinal()]);
            // Unpaired case: only the TARGET slot's anchor is consulted.
            return p1.known ? p1.value() : p1.range.valueAt(p1.range.rangeSet().first());
        }

        var pt1 = anchors.get(pair.first());
        var p1 = pt1.known ? pt1.value() : pt1.range.valueAt(pt1.range.rangeSet().first());
        var pt2 = anchors.get(pair.second());
        var p2 = pt2.known ? pt2.value() : pt2.range.valueAt(pt2.range.rangeSet().first());
        // Paired case: the two resolved values are combined by averageFloat, which throws if they
        // fail nearlyEqual().
        return averageFloat(p1, p2);
    }

    /**
     * Points SIDE at END's anchor and SIDE_ANGLE at END_ANGLE's anchor. Nothing is copied, so the
     * pairs share anchors, and compact() drops the old SIDE anchors if nothing else uses them.
     */
    public FloatSpan swapSides() {
        var newSlots = slots.clone();
        newSlots[Attribute.SIDE.ordinal()] = newSlots[Attribute.END.ordinal()];
        newSlots[Attribute.SIDE_ANGLE.ordinal()] = newSlots[Attribute.END_ANGLE.ordinal()];
        return new FloatSpan(anchors, newSlots, pair).compact();
    }

    /**
     * Appends a known anchor for the end value and points END at it.
     */
    public FloatSpan withEnd(float world) {
        // NaN and infinite inputs leave the span unchanged and return this same instance.
        if (!Float.isFinite(world)) {
            return this;
        }
        int index = Attribute.END.ordinal();
        List<Anchor> copy = new ArrayList<>(anchors);
        int[] newSlots = slots.clone();
        newSlots[index] = copy.size();
        copy.add(Anchor.ofValue(world));
        return new FloatSpan(copy, newSlots, pair).compact();
    }

    /**
     * Stores a normalised angle as a new END_ANGLE anchor; non-finite input returns this
     * unchanged.
     */
    public FloatSpan withWrappedAngle(float dir) {
        if (!Float.isFinite(dir)) {
            return this;
        }
        int index = Attribute.END_ANGLE.ordinal();
        // Java's float remainder keeps the sign of the dividend, so negative input gives a
        // negative remainder before clamping. Math.clamp throws IllegalArgumentException if
        // angleMin() exceeds angleMax().
        float angle = Math.clamp(dir % wrapPeriod(), angleMin(), angleMax());
        List<Anchor> copy = new ArrayList<>(anchors);
        int[] newSlots = slots.clone();
        newSlots[index] = copy.size();
        copy.add(Anchor.ofValue(angle));
        return new FloatSpan(copy, newSlots, pair).compact();
    }


    /**
     * Sets MID and MID_ANGLE in two append-and-compact steps. If both values were appended in one
     * step, an anchor dropped by the first compaction would not be renumbered.
     */
    public FloatSpan withBounds(float mid, float midAngle) {
        int index = Attribute.MID.ordinal();
        List<Anchor> copy = new ArrayList<>(anchors);
        int[] newSlots = slots.clone();
        newSlots[index] = copy.size();
        copy.add(Anchor.ofValue(mid));
        var result = new FloatSpan(copy, newSlots, pair).compact();

        // After the first compaction indices have been renumbered, so this step reads result's
        // anchors, slots and pair, not this span's.
        index = Attribute.MID_ANGLE.ordinal();
        copy = new ArrayList<>(result.anchors);
        newSlots = result.slots.clone();
        newSlots[index] = copy.size();
        copy.add(Anchor.ofValue(midAngle));
        return new FloatSpan(copy, newSlots, result.pair).compact();
    }


    /**
     * Appends a known anchor and re-points MID to it; the pair is kept.
     */
    public FloatSpan withMid(float mid) {
        int index = Attribute.MID.ordinal();
        List<Anchor> copy = new ArrayList<>(anchors);
        int[] newSlots = slots.clone();
        newSlots[index] = copy.size();
        copy.add(Anchor.ofValue(mid));
        return new FloatSpan(copy, newSlots, pair).compact();
    }

    /**
     * Appends a known anchor for START and re-points it. Unlike withPoint() the new anchor carries
     * a value, not a range.
     */
    public FloatSpan withStart(float local) {
        int index = Attribute.START.ordinal();
        List<Anchor> copy = new ArrayList<>(anchors);
        int[] newSlots = slots.clone();
        newSlots[index] = copy.size();
        copy.add(Anchor.ofValue(local));
        return new FloatSpan(copy, newSlots, pair).compact();
    }

    /**
     * Appends a known anchor and re-points TARGET.
     */
    public FloatSpan withTarget(float target) {
        int index = Attribute.TARGET.ordinal();
        List<Anchor> copy = new ArrayList<>(anchors);
        int[] newSlots = slots.clone();
        newSlots[index] = copy.size();
        copy.add(Anchor.ofValue(target));
        // Built without the pair, so the result is always unpaired and valueAt(TARGET) reads this
        // new anchor.
        return new FloatSpan(copy, newSlots).compact();
    }


    /**
     * Starts from the other span's anchors, slots and pair, then replaces its END and END_ANGLE
     * with this span's end anchors. This span contributes nothing else.
     */
    public FloatSpan concat(FloatSpan other) {
        var copy = new ArrayList<>(other.anchors);
        var newSlots = other.slots.clone();
        var endIndex = copy.size();
        copy.add(anchors.get(slots[Attribute.END.ordinal()]));
        newSlots[Attribute.END.ordinal()] = endIndex;
        // If END and END_ANGLE share one anchor here, they share the single appended copy in the
        // result as well. Otherwise a second anchor is appended.
        if (slots[Attribute.END_ANGLE.ordinal()] == slots[Attribute.END.ordinal()]) {
            newSlots[Attribute.END_ANGLE.ordinal()] = endIndex;
        } else {
            newSlots[Attribute.END_ANGLE.ordinal()] = copy.size();
            copy.add(anchors.get(slots[Attribute.END_ANGLE.ordinal()]));
        }
        // compact() removes the other span's former end anchors when no other slot still points at
        // them.
        return new FloatSpan(copy, newSlots, other.pair).compact();
    }

    /**
     * Points MID and MID_ANGLE at the anchors of END and END_ANGLE, so they share those anchors
     * afterwards.
     */
    public FloatSpan mirrorBounds() {
        var newSlots = slots.clone();
        newSlots[Attribute.MID.ordinal()] = newSlots[Attribute.END.ordinal()];
        newSlots[Attribute.MID_ANGLE.ordinal()] = newSlots[Attribute.END_ANGLE.ordinal()];
        return new FloatSpan(anchors, newSlots, pair).compact();
    }

    /**
     * Makes TARGET share the START anchor.
     */
    public FloatSpan collapseToStart() {
        var newSlots = slots.clone();
        newSlots[Attribute.TARGET.ordinal()] = newSlots[Attribute.START.ordinal()];
        // The pair is dropped here. After this, solve() returns the span unchanged because START
        // and TARGET share an anchor.
        return new FloatSpan(anchors, newSlots).compact();
    }

    /**
     * Makes START share the END anchor; the pair is kept.
     */
    public FloatSpan collapseToEnd() {
        var newSlots = slots.clone();
        newSlots[Attribute.START.ordinal()] = newSlots[Attribute.END.ordinal()];
        return new FloatSpan(anchors, newSlots, pair).compact();
    }

    /**
     * Splits an unpaired span into candidates for how START and TARGET relate. The result has
     * zero, one or two spans, with the bounded candidate first. A paired span throws
     * IllegalStateException.
     */
    public List<FloatSpan> solve() {
        if (pair != null) {
            throw new IllegalStateException(pairedSplitMessage());
        }
        var slot = slots[Attribute.START.ordinal()];
        var midSlot = slots[Attribute.TARGET.ordinal()];
        var leftPt = anchors.get(slot);
        var midPt = anchors.get(midSlot);

        // START and TARGET already share an anchor, so there is nothing to split.
        if (slot == midSlot) {
            return List.of(this);
        }

        // A known NaN on either side also returns the span unsplit.
        if ((leftPt.known && Float.isNaN(leftPt.value())) || (midPt.known && Float.isNaN(midPt.value()))) {
            return List.of(this);
        }

        // When both values are known, a gap with lowerGap() <= gap < upperGap() needs no split.
        // Both infinite with the same sign gives a NaN gap, so both comparisons are false and the
        // span is returned as is.
        if (leftPt.known && midPt.known) {
            float gap = leftPt.value() - midPt.value();
            if (!(gap < lowerGap()) && !(gap >= upperGap())) {
                return List.of(this);
            }
        }

        var results = new ArrayList<FloatSpan>();
        // Bounded candidate: both anchors are narrowed to BOUNDED, and either narrowing may come
        // back null and rule this candidate out.
        var left = leftPt.narrow(BoundKind.BOUNDED);
        var right = midPt.narrow(BoundKind.BOUNDED);
        if (left != null && right != null) {
            var adjusted = new ArrayList<>(anchors);
            adjusted.set(slot, left);
            adjusted.set(midSlot, right);
            // Slots are unchanged, and the two anchors are tied together as the pair so that
            // TARGET later reads their average.
            results.add(new FloatSpan(adjusted, slots, new IntPair(slot, midSlot)).compact());
        }

        // Unbounded candidate: the two anchors are merged into one, which is then narrowed. A null
        // from either step rules this candidate out.
        var betweenPt = leftPt.merge(midPt);
        if (betweenPt != null) {
            betweenPt = betweenPt.narrow(BoundKind.UNBOUNDED);
        }

        if (betweenPt != null) {
            var adjusted = new ArrayList<>(anchors);
            adjusted.set(slot, betweenPt);
            var adjSlots = slots.clone();
            // Every slot that pointed at the TARGET anchor is redirected to the merged anchor, so
            // TARGET and START share it and compact() drops the old TARGET anchor.
            for (int index = 0; index < adjSlots.length; index++) {
                if (adjSlots[index] == midSlot) {
                    adjSlots[index] = slot;
                }
            }
            results.add(new FloatSpan(adjusted, adjSlots).compact());
        }

        // The list is immutable and may be empty when neither candidate survives narrowing.
        return List.copyOf(results);
    }

    /**
     * Loose equality used to guard the averaging helpers. It holds when either argument is NaN,
     * when both are finite and either equal or both within nearLimit() in magnitude, and otherwise
     * only when they are exactly equal.
     */
    public static boolean nearlyEqual(float first, float second) {
        // NaN on either side is accepted immediately.
        if (Float.isNaN(first) || Float.isNaN(second)) {
            return true;
        }

        if (Float.isFinite(first) && Float.isFinite(second)) {
            if (first == second) {
                return true;
            }

            // Two distinct finite values pass only when both lie within nearLimit() of zero; one
            // value outside that range is enough to fail.
            return Math.abs(first) <= nearLimit() && Math.abs(second) <= nearLimit();
        }

        // At least one value is infinite: +Inf matches +Inf, but +Inf against 1.0f or -Inf fails.
        return first == second;
    }

    /**
     * Walks from the second value toward the first with stepToBoundary, then walks back forward
     * from where it stopped. It throws IllegalArgumentException unless the values pass
     * nearlyEqual().
     */
    public static float averageFloat(float first, float second) {
        if (!nearlyEqual(first, second)) {
            throw new IllegalArgumentException(midpointMessage());
        }

        // The first pass uses negativeMarker() as the direction, and stepToBoundary treats any
        // negative direction as stepping backward. No step counts are collected here.
        float gapLost = stepToBoundary(first, second, negativeMarker(), null);
        return stepToBoundary(first, gapLost, 1, null);
    }

    /**
     * Runs the same two passes as averageFloat but returns how many steps each took, as a LongPair
     * of the first and second counts.
     */
    static LongPair findStepRange(float first, float second) {
        if (!nearlyEqual(first, second)) {
            throw new IllegalArgumentException(stepRangeMessage());
        }

        // One-element arrays act as out-parameters, since stepToBoundary returns only the float
        // position.
        long[] delta = new long[1];
        long[] span = new long[1];
        float gapLost = stepToBoundary(first, second, negativeMarker(), delta);
        stepToBoundary(first, gapLost, 1, span);
        return new LongPair(delta[0], span[0]);
    }

    // Steps from start toward target in the given direction, counting the steps taken;
    // where the spacing stays uniform it jumps ahead with a binary search.
    private static float stepToBoundary(float target, float start, int direction, long[] stepCount) {
        // Only stepCount[0] is used, and a null array means steps are not counted. The loop
        // repeats until the direction-specific gap test fails.
        var gapLost = start;

        // A negative direction continues while target minus position is below backwardGap(); any
        // other direction continues while it is at least forwardGap().
        while (direction < 0 ? target - gapLost < backwardGap() : target - gapLost >= forwardGap()) {
            float next = gapLost + direction * stepSize();
            float afterNext = next + direction * wrapPeriod();
            // The step is measured in double, after float rounding of next, so it is the actual
            // float spacing at this position and not the nominal stepSize().
            double step = (double) next - gapLost;

            // The jump is allowed only when the next two moves have equal spacing, the exponent of
            // the position after both matches the current one, and both sit on the same side of
            // the sign pivots; otherwise the spacing may change part way through the jump.
            boolean uniform = step == (double) afterNext - next
                && Math.getExponent(afterNext) == Math.getExponent(gapLost)
                && (afterNext > afterSignPivot()) == (gapLost > beforeSignPivot());

            // Near a spacing change the method falls back to a single step and adds
            // singleStepCount() to the count.
            if (!uniform) {
                gapLost = next;
                if (stepCount != null) {
                    stepCount[0] += singleStepCount();
                }
                continue;
            }

            double far = Math.abs((double) gapLost);
            double dec = Math.abs(step);
            // Math.scalb gives exponentBase() times two to the power of the current exponent,
            // which sizes how far the current exponent range reaches.
            double scaled = Math.scalb(exponentBase(), Math.getExponent(gapLost));
            long end;
            // Moving away from directionPivot() bounds the jump by distance to the upper edge of
            // the exponent range; moving toward it bounds the jump by distance to the lower edge.
            // Either way end is a step count.
            if ((gapLost > directionPivot()) == (direction > 0)) {
                end = (long) Math.ceil((exponentScale() * scaled - far - exponentMargin()) / dec);
            } else {
                end = (long) Math.floor((far - exponentMargin() - scaled) / dec) + stepIncrement();
            }

            // Binary search over step counts in [searchStart(), end): counts below low keep the
            // loop condition true and counts at or past stop make it false.
            long low = searchStart();
            long stop = end;
            while (low < stop) {
                // Unsigned shift halves the sum without overflowing to a negative midpoint when
                // both bounds are non-negative.
                long mid = (low + stop) >>> 1;
                // The probe is rounded to float so the test sees the same value the position would
                // take after that many float steps.
                float probe = (float) (gapLost + mid * step);
                boolean stayValid = (direction < 0) ? (target - probe < backwardGap()) : (target - probe >= forwardGap());
                if (stayValid) {
                    low = mid + stepIncrement();
                } else {
                    stop = mid;
                }
            }

            // Jumps by the counted number of steps in one assignment and adds the same count to
            // the total.
            gapLost = (float) (gapLost + low * step);
            if (stepCount != null) {
                stepCount[0] += low;
            }
        }

        return gapLost;
    }

    /**
     * For an unpaired span returns unpairedBound(). For a paired span returns the first paired
     * anchor's value, or unknownBound() when that anchor is unknown; the second paired anchor is
     * never read.
     */
    public float getBoundValue() {
        if (pair == null)
            return unpairedBound();
        var pt1 = anchors.get(pair.first());
        var start = pt1.known ? pt1.value() : unknownBound();
        return start;
    }

    // Drops anchors no slot refers to and renumbers the slots.
    private FloatSpan compact() {
        // remap maps old anchor indices to new ones, and entries below zero mean not yet assigned.
        var remap = new int[anchors.size()];
        Arrays.fill(remap, negativeMarker());

        var results = new ArrayList<Anchor>(anchors.size());
        var oldToNew = new int[slots.length];

        // Slots are visited in ordinal order, so anchors are renumbered by first reference. With
        // anchors [A,B,C] and slots [2,0,2], C becomes 0, A becomes 1, B is dropped, and slots
        // become [0,1,0].
        for (int index = 0; index < slots.length; index++) {
            var slot = slots[index];
            if (remap[slot] < 0) {
                remap[slot] = results.size();
                results.add(anchors.get(slot));
            }
            // Slots sharing an old anchor still share one new anchor, since they read the same
            // remap entry.
            oldToNew[index] = remap[slot];
        }

        // Pair anchors are interned after all slots, so an anchor only the pair uses lands at the
        // end of the list.
        IntPair remappedPair = null;
        if (pair != null) {
            int remappedFirst = internPoint(pair.first(), remap, results);
            int remappedSecond = internPoint(pair.second(), remap, results);
            remappedPair = new IntPair(remappedFirst, remappedSecond);
        }

        // The rebuilt list and slots are fresh objects, so the result shares no mutable state with
        // this span.
        return new FloatSpan(results, oldToNew, remappedPair);
    }

    /**
     * Returns the new index of an old anchor, appending it to results on first use; shared by both
     * pair indices so a pair naming one anchor twice keeps a single copy.
     */
    private int internPoint(int sourceSlot, int[] remap, List<Anchor> results) {
        if (remap[sourceSlot] < 0) {
            remap[sourceSlot] = results.size();
            results.add(anchors.get(sourceSlot));
        }
        return remap[sourceSlot];
    }

    /**
     * Structural equality over anchors, slot contents and pair. Two spans holding the same values
     * but numbered differently, such as one from of() before any compaction, compare unequal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof FloatSpan that
            && anchors.equals(that.anchors)
            && Arrays.equals(slots, that.slots)
            && Objects.equals(pair, that.pair);
    }

    /**
     * Matches equals(): each field used there feeds the hash, with the slots hashed by content
     * through Arrays.hashCode.
     */
    @Override
    public int hashCode() {
        // The array is sized by hashFieldCount(); any entry not set below stays null and still
        // takes part in Objects.hash.
        Object[] fields = new Object[hashFieldCount()];
        fields[0] = anchors;
        fields[1] = Arrays.hashCode(slots);
        // thirdIndex() doubles as the hash position of the pair, so hashFieldCount() must exceed
        // it or this line throws ArrayIndexOutOfBoundsException.
        fields[thirdIndex()] = pair;
        return Objects.hash(fields);
    }

    /**
     * Hashes the shape of the span rather than its exact contents: slot layout, each anchor's
     * known flag and kind, plus its bits when known or its range set size when unknown, and the
     * pair indices.
     */
    int structuralHash() {
        var result = Arrays.hashCode(slots);
        for (var anchor : anchors) {
            result = Hashing.mixHash(result, anchor.known ? 1 : 0);
            result = Hashing.mixHash(result, anchor.kind.ordinal());
            // Unknown anchors whose range sets differ but have the same size contribute the same
            // value here.
            result = Hashing.mixHash(result, anchor.known ? anchor.bits : anchor.range.rangeSet().size());
        }
        if (pair == null) {
            return result;
        }
        result = Hashing.mixHash(result, pair.first());
        result = Hashing.mixHash(result, pair.second());
        return result;
    }

    /**
     * Looks up the static method named a on ConstantDecoder with the numeric bootstrap type and
     * caches the handle in cell 1.
     */
    private static MethodHandle numberBootstrap() {
        ConstantCell linked = ConstantCell.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to a LinkageError and cached, so every later
                // call rethrows it instead of retrying the lookup.
                linked = ConstantCell.keep(1, null, ConstantCell.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCell.keep(1, null, error);
            }
        }
        // get() throws the cached error if linking failed, so each numeric accessor fails the same
        // way.
        return (MethodHandle) linked.get();
    }

    /**
     * Method type of the numeric bootstrap: lookup, name, result class, a long and an int,
     * returning Object.
     */
    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Resolves once through the numeric bootstrap, passing an empty name, the float result type
     * and two numeric arguments, then caches the value in cell 2. The accessors below follow the
     * same pattern, each with its own cell index and result type. It bounds BOUNDED in
     * matchesKind.
     */
    private static float boundLimit() {
        ConstantCell linked = ConstantCell.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(2,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -1607840240473235317L,
                        113195143), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(2, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Length of the slots array built by of(), so it must cover every Attribute ordinal the span
     * reads.
     */
    private static int slotCount() {
        ConstantCell linked = ConstantCell.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(6,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -4164691271080444286L,
                        -707819911), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot position that of() assigns the third anchor to; thirdIndex() gives the anchor index
     * stored there.
     */
    private static int thirdSlot() {
        ConstantCell linked = ConstantCell.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(7,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -7673803942033111573L,
                        529334196), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Also used by hashCode() as the array position of the pair.
     */
    private static int thirdIndex() {
        ConstantCell linked = ConstantCell.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(8,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -2132715722566178454L,
                        653428689), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot position for the fourth anchor in of().
     */
    private static int fourthSlot() {
        ConstantCell linked = ConstantCell.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(9,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -222253109661436353L,
                        338524277), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fourthIndex() {
        ConstantCell linked = ConstantCell.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(10,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -2695605115931058665L,
                        223441243), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot position for the fifth anchor in of().
     */
    private static int fifthSlot() {
        ConstantCell linked = ConstantCell.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(11,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -3025093964905519395L,
                        652052826), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fifthIndex() {
        ConstantCell linked = ConstantCell.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(12,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 8998195376314862455L,
                        -655832018), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot position for the sixth anchor in of().
     */
    private static int sixthSlot() {
        ConstantCell linked = ConstantCell.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(13,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -6846643190185095024L,
                        1867387676), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int sixthIndex() {
        ConstantCell linked = ConstantCell.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(14,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 5286371673553610008L,
                        -1597413671), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot position for the seventh anchor in of().
     */
    private static int seventhSlot() {
        ConstantCell linked = ConstantCell.cells.get(15);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(15,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -7338145894293513189L,
                        41939117), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int seventhIndex() {
        ConstantCell linked = ConstantCell.cells.get(16);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(16,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 535662158927823576L,
                        -782026833), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot position for the eighth anchor in of().
     */
    private static int eighthSlot() {
        ConstantCell linked = ConstantCell.cells.get(17);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(17,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -2795475294669563623L,
                        -1053807627), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int eighthIndex() {
        ConstantCell linked = ConstantCell.cells.get(18);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(18,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -3808747200015174304L,
                        -2078013517), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Modulus for withWrappedAngle, and the spacing of the look-ahead move in stepToBoundary's
     * uniformity check.
     */
    private static float wrapPeriod() {
        ConstantCell linked = ConstantCell.cells.get(19);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(19,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -1309487415296421374L,
                        2055031124), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(19, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Lower clamp bound for withWrappedAngle.
     */
    private static float angleMin() {
        ConstantCell linked = ConstantCell.cells.get(20);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(20,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -7532708224837083138L,
                        -1387642794), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(20, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Upper clamp bound for withWrappedAngle.
     */
    private static float angleMax() {
        ConstantCell linked = ConstantCell.cells.get(21);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(21,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 4131827582492626232L,
                        -1812910294), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(21, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Message for the IllegalStateException that solve() throws on a paired span, resolved through
     * the string bootstrap.
     */
    private static String pairedSplitMessage() {
        ConstantCell linked = ConstantCell.cells.get(22);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(22,
                        ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1846826800), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(22, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same lookup as numberBootstrap but with the string type, cached in cell 23.
     */
    private static MethodHandle stringBootstrap() {
        ConstantCell linked = ConstantCell.cells.get(23);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(23, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantCell.keep(23, null, ConstantCell.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCell.keep(23, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * String bootstrap type: lookup, name, result class, a String and an int, returning String.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Inclusive lower edge of the gap window in solve().
     */
    private static float lowerGap() {
        ConstantCell linked = ConstantCell.cells.get(24);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(24,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 7803966135140624167L,
                        2086304940), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(24, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Exclusive upper edge of the gap window in solve().
     */
    private static float upperGap() {
        ConstantCell linked = ConstantCell.cells.get(25);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(25,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 1461016692826370345L,
                        -712929582), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(25, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Magnitude limit under which nearlyEqual() accepts two distinct finite values.
     */
    private static float nearLimit() {
        ConstantCell linked = ConstantCell.cells.get(26);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(26,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -2265066564207931982L,
                        832660050), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(26, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Message for averageFloat's IllegalArgumentException.
     */
    private static String midpointMessage() {
        ConstantCell linked = ConstantCell.cells.get(27);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(27,
                        ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -2111547231), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Fill value for unassigned entries in compact() and the backward direction passed to
     * stepToBoundary.
     */
    private static int negativeMarker() {
        ConstantCell linked = ConstantCell.cells.get(28);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(28,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -3873368323204023417L,
                        727243660), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(28, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Message for findStepRange's IllegalArgumentException.
     */
    private static String stepRangeMessage() {
        ConstantCell linked = ConstantCell.cells.get(29);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(29,
                        ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -1198094376), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(29, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Loop threshold for backward walks in stepToBoundary.
     */
    private static float backwardGap() {
        ConstantCell linked = ConstantCell.cells.get(30);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(30,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -277245662901708632L,
                        -1539579971), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(30, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Loop threshold for forward walks in stepToBoundary.
     */
    private static float forwardGap() {
        ConstantCell linked = ConstantCell.cells.get(31);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(31,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 2419041105620834234L,
                        1434796879), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(31, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Nominal increment of one step in stepToBoundary.
     */
    private static float stepSize() {
        ConstantCell linked = ConstantCell.cells.get(32);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(32,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -7885907238074685171L,
                        730091550), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(32, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Pivot compared against the look-ahead position in the uniformity test.
     */
    private static float afterSignPivot() {
        ConstantCell linked = ConstantCell.cells.get(33);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(33,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -3753941284577626391L,
                        43132858), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(33, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Pivot compared against the current position in the uniformity test.
     */
    private static float beforeSignPivot() {
        ConstantCell linked = ConstantCell.cells.get(34);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(34,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -1560657826013145750L,
                        1651714489), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(34, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Factor scaled by the current exponent to size a jump.
     */
    private static double exponentBase() {
        ConstantCell linked = ConstantCell.cells.get(35);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(35,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 7446314655714361532L,
                        1212278246), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(35, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Decides which exponent edge bounds a jump.
     */
    private static float directionPivot() {
        ConstantCell linked = ConstantCell.cells.get(36);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(36,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 6427744287789450878L,
                        1584572410), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(36, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Multiplier on the scaled value when the jump heads toward the upper exponent edge.
     */
    private static double exponentScale() {
        ConstantCell linked = ConstantCell.cells.get(37);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(37,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -5523835842889345988L,
                        890440936), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(37, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Subtracted in both jump bound formulas.
     */
    private static double exponentMargin() {
        ConstantCell linked = ConstantCell.cells.get(38);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(38,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 6238740536440332823L,
                        -872689267), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(38, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Added to the midpoint in the binary search and to the floor-based jump bound.
     */
    private static long stepIncrement() {
        ConstantCell linked = ConstantCell.cells.get(39);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(39,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -2669903656839703116L,
                        -2020779013), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(39, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Lower bound of the binary search over step counts.
     */
    private static long searchStart() {
        ConstantCell linked = ConstantCell.cells.get(40);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(40,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 395546412346922407L,
                        -1152168781), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(40, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Count added for each fallback single step.
     */
    private static long singleStepCount() {
        ConstantCell linked = ConstantCell.cells.get(41);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(41,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -4320936887138870359L,
                        -1808599562), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(41, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Value getBoundValue() returns for an unpaired span.
     */
    private static float unpairedBound() {
        ConstantCell linked = ConstantCell.cells.get(42);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(42,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -4780497007095064486L,
                        -2042478102), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(42, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Value getBoundValue() returns when the first paired anchor is unknown.
     */
    private static float unknownBound() {
        ConstantCell linked = ConstantCell.cells.get(43);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(43,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -6730257132085042718L,
                        -1859354450), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(43, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Length of the array hashed by hashCode().
     */
    private static int hashFieldCount() {
        ConstantCell linked = ConstantCell.cells.get(44);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(44,
                        ConstantCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -535920555707653329L,
                        659219685), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(44, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily resolved constants, each kept in its own cell together with any linkage failure.
    private static final class ConstantCell {
        /**
         * One cell per accessor index, so the length must exceed the highest index any accessor
         * uses. compareAndSet makes the first stored result win when threads race.
         */
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(45);
        /**
         * Resolved constant, or null when linking failed.
         */
        final Object value;
        /**
         * Linkage failure rethrown by get(), or null on success.
         */
        final LinkageError error;

        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Racing threads may each resolve the constant, but only the first cell stored is kept,
         * and every caller returns that stored cell so all see one value or one error.
         */
        static ConstantCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached LinkageError on every call, so a failed constant never yields a
         * value.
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
         * Invokes the bootstrap with the given arguments and returns its result as the class in
         * arguments[2]. Errors propagate unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a handle with fewer than two parameters or one whose first parameter is
                // not a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle forces the result to the requested class, unboxing for
                // primitives, so a wrong type or a null for a primitive throws and is then wrapped
                // as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is returned directly rather than wrapped
            // again.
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
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
