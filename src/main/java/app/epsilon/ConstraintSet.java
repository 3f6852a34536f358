/*
 * Holds an immutable set of alternative difference-bound systems over numbered vertices, one
 * DistMatrix per MatrixKey, together with a level vertex, a flat flag, owner tickets and stamped
 * marks, and derives new sets by tightening, adding or dropping vertices. Each derived set applies
 * withBound, relax, addVertex or subMatrix to every entry and drops any entry whose result is
 * null; when no entry survives, the operation returns null. covers decides whether one set
 * subsumes another by mapping vertices through bind and comparing matrix costs under per-vertex
 * potentials. Times and serials are packed as a block, which names a vertex, and an offset.
 * Numeric constants come from static accessors that resolve each value once through a bootstrap
 * method handle and cache it, or its LinkageError, in a shared CallCell slot.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances never change after construction: each method that returns a ConstraintSet yields this,
 * a new instance, or null when no alternative stays feasible. Work is reported to an optional
 * StepCounter, and every method accepts null for it.
 */
final class ConstraintSet {
    /**
     * Resolved during class initialization through its accessor, so a failed resolution surfaces
     * when the class is first initialized, not on first use.
     */
    static final long lowBound = lowBoundValue();
    static final long highBound = highBoundValue();

    /**
     * Each of these statics is also resolved at class initialization, in declaration order, and
     * each caches its result in its own CallCell slot.
     */
    private static final int intLow = intLowValue();
    private static final int intHigh = intHighValue();
    private static final long longLow = longLowValue();
    private static final long longHigh = longHighValue();
    /**
     * Divisor for the floored BigInteger quotients in withOwner; it is the same value consistent
     * uses as a long through strideValue().
     */
    private static final BigInteger stride = BigInteger.valueOf(strideValue());
    /**
     * A power of two added to each signed half of a UUID in uuidToBig, so both halves are shifted
     * by the same amount before they are combined.
     */
    private static final BigInteger uuidOffset = BigInteger.ONE.shiftLeft(uuidOffsetBits());
    /**
     * All ones below bit uuidMaskBits(); withOwner subtracts a label's number from it to measure
     * the label from the top of that range instead of the bottom.
     */
    private static final BigInteger uuidMask = BigInteger.ONE.shiftLeft(uuidMaskBits()).subtract(BigInteger.ONE);

    /**
     * Deduplicated in insertion order and immutable. covers walks this list and the other set's
     * list as a merge by index, so entries must stay grouped in nondecreasing index order; build
     * adds indices in ascending order and every other operation maps entries in order, which keeps
     * that.
     */
    private final List<MatrixKey> entries;
    /**
     * Vertex index that operations treat as the current level; withLevel, reflectRange and
     * shiftRange move it to the vertex they add, and shiftUp sets it to 0.
     */
    private final int level;
    /**
     * When true, withMark does not record marks at all: setting a mark returns this and clearing
     * one returns null.
     */
    private final boolean flat;
    /**
     * Tickets pairing an encoded serial with a UUID; withOwner adds a ticket only when no ticket
     * with that UUID is present, so each UUID appears at most once and keeps its first serial.
     */
    private final List<Ticket> owners;
    private final List<Stamped> marks;
    /**
     * Computed once in the constructor from all five other fields; equals checks it first as a
     * cheap rejection.
     */
    private final int hash;

    /**
     * Private because callers must pass entries that already hold the required index order; only
     * entries are copied here, and owners and marks come in as the immutable lists that callers
     * build with List.of or List.copyOf.
     */
    private ConstraintSet(List<MatrixKey> es, int lvl, boolean f, List<Ticket> owns, List<Stamped> mks, StepCounter steps) {
        // The LinkedHashSet removes repeated MatrixKey objects, such as the same unchanged key
        // added by both branches in withMark, while keeping the first position of each.
        entries = List.copyOf(new LinkedHashSet<>(es));
        level = lvl;
        flat = f;
        owners = owns;
        marks = mks;
        // Slots 0 and 1 are fixed and the rest come from the slot accessors; those three indices
        // must differ from each other and from 0 and 1 and stay below hashFieldCount(), or a field
        // is overwritten or the store throws. Objects.hash depends on slot order, so reordering
        // changes every hash.
        Object[] hs = new Object[hashFieldCount()];
        hs[0] = entries;
        hs[1] = level;
        hs[flatSlot()] = flat;
        hs[ownersSlot()] = owners;
        hs[marksSlot()] = marks;
        hash = Objects.hash(hs);
        // Counts both the incoming list and the deduplicated one, so duplicates still cost work.
        reportProgress(steps, es.size() + entries.size() + owns.size() + mks.size());
    }

    /**
     * A null counter means no accounting, which lets callers such as contains run checks without
     * charging work.
     */
    static void reportProgress(StepCounter steps, int am) {
        if ((steps) != null) {
            steps.addAm(am);
        }
    }

    boolean hasOwners() {
        return !owners.isEmpty();
    }

    /**
     * A cost between two sets rather than a metric: the same instance costs 0, otherwise each
     * owner and mark of this adds 1, and each position adds 1 when both lists hold the identical
     * MatrixKey object and mx squared otherwise. Example: 2 owners, no marks, three entries of
     * 4-vertex matrices with only the first shared gives 2 + 1 + 16 + 16 = 35. other must have at
     * least as many entries as this, and this must have at least one.
     */
    int distance(ConstraintSet other) {
        if (this == other) {
            return 0;
        }
        int mx = entries.getFirst().matrix.size();
        int d = owners.size() + marks.size();
        for (int i = 0; i < entries.size(); i++) {
            // Compares references, not equals, so equal but separately built keys count as
            // different.
            d += entries.get(i) == other.entries.get(i) ? 1 : mx * mx;
        }
        return d;
    }

    /**
     * Builds a non-flat-seeded set, where the start flag becomes the flat flag, with the caller's
     * second start bound feeding each entry's lower bound on vertex 1.
     */
    static ConstraintSet create(boolean start, long startBoundSecond, StepCounter steps) {
        return build(start, startBoundSecond, false, steps);
    }

    /**
     * Uses minLong() as the second start bound and selects the alternate pair of bounds for vertex
     * flatSlot() in build.
     */
    static ConstraintSet createDefault(boolean start, StepCounter steps) {
        return build(start, minLong(), true, steps);
    }

    /**
     * Tries one matrix per index i from 0 through maxLevel() inclusive and keeps only those that
     * stay feasible through three tightening steps; a null from any step skips that i. The result
     * starts at level baseLevel() with no owners or marks, or is null when every i fails.
     */
    private static ConstraintSet build(boolean start, long startBoundSecond, boolean all, StepCounter steps) {
        List<MatrixKey> m = new ArrayList<>();
        for (int i = 0; i <= maxLevel(); i++) {
            // Negating floorDiv of (i minus the start bound) gives the ceiling of (start bound
            // minus i) over the divisor, clamped below by zeroLong(). Example with a divisor of 4,
            // i = 5 and a start bound of 12: floorDiv(-7, 4) is -2, so the bound is 2, the ceiling
            // of 7/4.
            long lo = Math.max(zeroLong(), -Math.floorDiv(i - startBoundSecond, stepDiv()));
            // Indices below splitIndex() take altLowBound() as the upper bound; the rest get
            // floorDiv(topIndex() - i, stepScale()), which falls as i grows.
            long hi = i < splitIndex()
                    ? altLowBound()
                    : Math.floorDiv(topIndex() - i, stepScale());
            DistMatrix dm = new DistMatrix(ownersSlot(), steps);
            dm = dm.withBound(1, lo, hi, steps);
            // all picks between two bound pairs for vertex flatSlot(): spanStart() with zeroLong()
            // for create, offsetStep() with highBoundValue() for createDefault.
            if ((dm) != null) dm = dm.withBound(flatSlot(), !all ? spanStart() : offsetStep(), !all ? zeroLong() : highBoundValue(), steps);
            if ((dm) != null) dm = dm.relax(splitIndex(), 1, altLowBound(), steps);
            if ((dm) != null) m.add(new MatrixKey(i, dm, steps));
        }
        int lvl = baseLevel();
        List<Ticket> owns = List.of();
        List<Stamped> mks = List.of();
        return m.isEmpty() ? null : new ConstraintSet(m, lvl, start, owns, mks, steps);
    }

    int level() {
        return level;
    }

    /**
     * Packs the current level as the block with the given offset.
     */
    long encodeAt(int i) {
        return encode(level, i);
    }

    /**
     * Packs a block and an offset into one long; the int block is widened before the multiply
     * because rowStride() is a long, so the product cannot overflow int. Example: block 3, offset
     * 7 and a stride of 1000 give 3007. Negative parts and offsets above maxSpan() are rejected.
     */
    static long encode(int block, int offset) {
        if (block < 0 || offset < 0 || offset > maxSpan()) {
            throw new IllegalArgumentException();
        }
        return block * rowStride() + offset;
    }

    /**
     * Division truncates toward zero, and toIntExact throws ArithmeticException when the quotient
     * does not fit an int; the result indexes a matrix vertex in the methods that use it.
     */
    static int blockOf(long time) {
        return Math.toIntExact(time / blockSize());
    }

    /**
     * Java's remainder keeps the sign of time, so a negative time gives a negative or zero offset.
     */
    static int offsetOf(long time) {
        return (int) (time % offsetModulus());
    }

    /** The bit at offset in word, 0 or 1: one bit of a table of words (see PackedTable). */
    static long contains(int word, int offset) {
        // Java masks an int shift distance to its low five bits, so an offset of 33 reads bit 1;
        // the 0 or 1 result is widened to long.
        return word >>> offset & 1;
    }

    ConstraintSet withFlat(boolean f, StepCounter steps) {
        // Returning this when nothing changes keeps reference identity, which rebuild, covers and
        // distance use as a fast path.
        return f == flat ? this : new ConstraintSet(entries, level, f, owners, marks, steps);
    }

    /**
     * Bounds the current level vertex; see filterSpan.
     */
    ConstraintSet restrict(long low, long high, StepCounter steps) {
        return filterSpan(level, low, high, steps);
    }

    /**
     * Applies the bound to vertex atLevel in every entry and keeps the original MatrixKey object
     * when its matrix comes back unchanged, so rebuild can detect a no-op by identity.
     */
    ConstraintSet filterSpan(int atLevel, long low, long high, StepCounter steps) {
        List<MatrixKey> m = new ArrayList<>();
        for (MatrixKey mk : entries) {
            DistMatrix dm = mk.matrix.withBound(atLevel, low, high, steps);
            if ((dm) != null) m.add(dm == mk.matrix ? mk : new MatrixKey(mk.index, dm, steps));
        }
        return rebuild(m, steps);
    }

    /**
     * Shared tail of the filtering operations: when every surviving key is the very object already
     * at its position, this is returned, so callers can compare results with ==. An empty list
     * means every alternative failed and yields null.
     */
    private ConstraintSet rebuild(List<MatrixKey> m, StepCounter steps) {
        reportProgress(steps, entries.size());
        if (m.size() == entries.size()) {
            boolean id = true;
            for (int i = 0; id && i < m.size(); i++) id = m.get(i) == entries.get(i);
            if (id) return this;
        }
        return m.isEmpty() ? null : new ConstraintSet(m, level, flat, owners, marks, steps);
    }

    /**
     * Adds one vertex to every matrix and ties it to the current level with weights newHigh and
     * -newHigh in opposite directions; only expectedLevel() and 1 are accepted as newHigh. The new
     * vertex, whose index nl is the old vertex count, becomes the level of the result.
     */
    ConstraintSet withLevel(int newHigh, StepCounter steps) {
        if (newHigh != expectedLevel() && newHigh != 1) throw new IllegalArgumentException();
        List<MatrixKey> m = new ArrayList<>();
        // Read before addVertex, so nl is the index of the vertex about to be added; all entries
        // are assumed to share one vertex count.
        int nl = entries.getFirst().matrix.size();
        for (MatrixKey mk : entries) {
            DistMatrix dm = mk.matrix.addVertex(steps);
            dm = dm.withBound(nl, spanStart(), spanEnd(), steps);
            if ((dm) != null) dm = dm.relax(nl, 1, minLong(), steps);
            if ((dm) != null) dm = dm.relax(nl, level, newHigh, steps);
            if ((dm) != null) dm = dm.relax(level, nl, -newHigh, steps);
            if ((dm) != null) m.add(new MatrixKey(mk.index, dm, steps));
        }
        return m.isEmpty() ? null : new ConstraintSet(m, nl, flat, owners, marks, steps);
    }

    /**
     * Splits each entry into up to two alternatives on a fresh vertex mid, which becomes the new
     * level, so the entry count can double. low must be at least offsetBase() and not above high.
     */
    ConstraintSet reflectRange(long low, long high, StepCounter steps) {
        if (low < offsetBase() || low > high) throw new IllegalArgumentException();
        List<MatrixKey> m = new ArrayList<>();
        int mid = entries.getFirst().matrix.size();
        for (MatrixKey mk : entries) {
            // First alternative: mid lies between low and high relative to the old level, with
            // edges of high and -low, and is bounded against vertex 1 by mirrorBound().
            DistMatrix a = mk.matrix.addVertex(steps).relax(mid, level, high, steps);
            if ((a) != null) a = a.relax(level, mid, -low, steps);
            if ((a) != null) a = a.relax(mid, 1, mirrorBound(), steps);
            if ((a) != null) m.add(new MatrixKey(mk.index, a, steps));
            // Second alternative: mid is tied to vertex 1 by zeroLong() in both directions, and
            // vertex 1 gets an edge of high to the old level; both alternatives start from the
            // unmodified original matrix.
            DistMatrix b = mk.matrix.addVertex(steps).relax(mid, 1, zeroLong(), steps);
            if ((b) != null) b = b.relax(1, mid, zeroLong(), steps);
            if ((b) != null) b = b.relax(1, level, high, steps);
            if ((b) != null) m.add(new MatrixKey(mk.index, b, steps));
        }
        return m.isEmpty() ? null : new ConstraintSet(m, mid, flat, owners, marks, steps);
    }

    /**
     * Adds one vertex per matrix, bounds it by minLong() and upperBound(), and links it to the old
     * level with high and -low, giving one alternative per entry; unlike reflectRange it does not
     * check that low and high are ordered.
     */
    ConstraintSet shiftRange(long low, long high, StepCounter steps) {
        List<MatrixKey> m = new ArrayList<>();
        int shift = entries.getFirst().matrix.size();
        for (MatrixKey mk : entries) {
            DistMatrix a = mk.matrix.addVertex(steps);
            a = a.withBound(shift, minLong(), upperBound(), steps);
            if ((a) != null) a = a.relax(level, shift, high, steps);
            if ((a) != null) a = a.relax(shift, level, -low, steps);
            if ((a) != null) m.add(new MatrixKey(mk.index, a, steps));
        }
        return m.isEmpty() ? null : new ConstraintSet(m, shift, flat, owners, marks, steps);
    }

    /**
     * The bound is taken on the current level before the reset, and the upper end is byMillis less
     * offsetStep(); the result always gets a new instance whose level is vertex 0, even when
     * restrict returned this.
     */
    ConstraintSet shiftUp(long byMillis, StepCounter steps) {
        ConstraintSet r = restrict(zeroLong(), byMillis - offsetStep(), steps);
        return r == null ? null : new ConstraintSet(r.entries, 0, flat, owners, marks, steps);
    }

    /**
     * Relaxes the edge from the framing's block to vertex 1 by an amount that depends on each
     * entry's own index, so different entries receive different bounds. Example with an index of
     * 20, offset 5 and illustrative offsetBase() 2 and stepScale() 4: floorDiv(13, 4) is 3.
     */
    ConstraintSet shiftDown(long framing, StepCounter steps) {
        int b = blockOf(framing), r = offsetOf(framing);
        List<MatrixKey> m = new ArrayList<>();
        for (MatrixKey mk : entries) {
            DistMatrix dm = mk.matrix.relax(b, 1, Math.floorDiv(mk.index - offsetBase() - r, stepScale()), steps);
            if ((dm) != null) m.add(dm == mk.matrix ? mk : new MatrixKey(mk.index, dm, steps));
        }
        return rebuild(m, steps);
    }

    /**
     * Mirror of shiftDown on the edge from vertex 1 to the framing's block; 1L forces the
     * subtraction into long arithmetic.
     */
    ConstraintSet shiftBack(long framing, StepCounter steps) {
        int b = blockOf(framing), r = offsetOf(framing);
        List<MatrixKey> m = new ArrayList<>();
        for (MatrixKey mk : entries) {
            DistMatrix dm = mk.matrix.relax(1, b, Math.floorDiv(1L * r - mk.index, stepOffset()), steps);
            if ((dm) != null) m.add(dm == mk.matrix ? mk : new MatrixKey(mk.index, dm, steps));
        }
        return rebuild(m, steps);
    }

    /**
     * Records a mark at key. Flat sets ignore marks, and a mark already present at key either
     * agrees with set and returns this or contradicts it and returns null. Otherwise each existing
     * mark of the opposite validity splits every entry into two orders of the two blocks, so k
     * such marks can multiply the entry count by up to 2 to the power k.
     */
    ConstraintSet withMark(long key, boolean set, StepCounter steps) {
        if (flat) return set ? this : null;
        reportProgress(steps, marks.size());
        for (Stamped s : marks) {
            // Compares raw encoded times, so the same block and offset written two ways would not
            // match.
            if (s.time() == key) return s.valid() == set ? this : null;
        }
        reportProgress(steps, marksFactor() * marks.size());
        List<MatrixKey> m = entries;
        for (Stamped s : marks) {
            // Marks of the same validity add no ordering constraint against the new one.
            if (s.valid() == set) continue;
            List<MatrixKey> t = new ArrayList<>();
            for (MatrixKey mk : m) {
                // fwd bounds the key's block relative to the mark's block using the floored offset
                // difference; bwd below bounds the reverse direction with its own step and
                // divisor, and each branch that stays feasible becomes a separate alternative.
                DistMatrix fwd = mk.matrix.relax(blockOf(key), blockOf(s.time()), Math.floorDiv(1L * offsetOf(s.time()) - offsetOf(key) - offsetBase(), stepScale()), steps);
                if ((fwd) != null) t.add(fwd == mk.matrix ? mk : new MatrixKey(mk.index, fwd, steps));
                DistMatrix bwd = mk.matrix.relax(blockOf(s.time()), blockOf(key), Math.floorDiv(1L * offsetOf(key) - offsetOf(s.time()) - offsetStep(), divisorB()), steps);
                if ((bwd) != null) t.add(bwd == mk.matrix ? mk : new MatrixKey(mk.index, bwd, steps));
            }
            m = t;
            // Once a split leaves no alternative, no later mark can restore one, so the method
            // stops early.
            if (m.isEmpty()) return null;
        }
        List<Stamped> added = new ArrayList<>(marks);
        added.add(new Stamped(key, set));
        // flat is false here because flat sets returned at the top; the new mark is appended after
        // the existing ones.
        return new ConstraintSet(m, level, false, owners, List.copyOf(added), steps);
    }

    /**
     * Adds an owner ticket at serial for label after narrowing by shiftDown(serial). Each entry is
     * bounded by the label's numeric value through floored quotients, then checked against each
     * existing owner: the same UUID requires the offsets to differ by a multiple of longDivisor()
     * and fixes the block gap, while a different UUID orders the two serials by UUID order and
     * bounds their gap by the numeric distance of the labels. Entries that fail any step are
     * dropped.
     */
    ConstraintSet withOwner(long serial, UUID label, StepCounter steps) {
        Objects.requireNonNull(label);
        ConstraintSet sub = shiftDown(serial, steps);
        if (sub == null) return null;
        BigInteger u = uuidToBig(label);
        int block = blockOf(serial), off = offsetOf(serial);
        List<MatrixKey> m = new ArrayList<>();
        for (MatrixKey mk : sub.entries) {
            DistMatrix dm = mk.matrix;
            // floored quotients, clamped into the long range the matrix accepts
            BigInteger[] qrA = u.subtract(BigInteger.valueOf(off)).divideAndRemainder(stride);
            BigInteger qA = qrA[0];
            // divideAndRemainder truncates toward zero, so a negative remainder means the quotient
            // must drop by one to reach the floor. Example: -7 divided by 4 gives -1 remainder -3,
            // corrected to -2, the floor of -1.75.
            if (qrA[1].signum() < 0) qA = qA.subtract(BigInteger.ONE);
            // Clamping before longValue() keeps the BigInteger quotient inside the long range the
            // matrix accepts; longValue() alone would wrap silently.
            dm = dm.relax(block, 0, qA.max(BigInteger.valueOf(minClampA())).min(BigInteger.valueOf(longHighValue())).longValue(), steps);
            if ((dm) == null) continue;
            // Measures the label down from uuidMask and subtracts the entry's index-dependent
            // offset, bounding vertex 1 against the owner's block from the opposite side.
            BigInteger[] qrB = uuidMask.subtract(u).subtract(BigInteger.valueOf(mk.index - offsetBase() - off)).divideAndRemainder(stride);
            BigInteger qB = qrB[0];
            if (qrB[1].signum() < 0) qB = qB.subtract(BigInteger.ONE);
            dm = dm.relax(1, block, qB.max(BigInteger.valueOf(minClampB())).min(BigInteger.valueOf(maxClampA())).longValue(), steps);
            if ((dm) == null) continue;
            reportProgress(steps, owners.size());
            // Runs only for entries that survived both label bounds; the first owner that makes
            // the matrix infeasible ends the loop for this entry.
            for (Ticket t : owners) {
                int cmp = label.compareTo(t.uuid());
                if (cmp == 0) {
                    long diff = (long) offsetOf(t.serial()) - off;
                    // An offset gap that is not a multiple of longDivisor() cannot fit any whole
                    // block difference, so this entry is dropped at once.
                    dm = diff % longDivisor() != zeroLong()
                            ? null
                            : dm.relax(block, blockOf(t.serial()), diff / longDivisor(), steps);
                    if ((dm) != null) dm = dm.relax(blockOf(t.serial()), block, -diff / altDivisor(), steps);
                } else {
                    // lo is the serial belonging to the smaller UUID by UUID.compareTo, and hi the
                    // other; for example, when label compares below the ticket's UUID, lo is
                    // serial.
                    long lo = cmp < 0 ? serial : t.serial();
                    long hi = cmp < 0 ? t.serial() : serial;
                    // The absolute difference of the two labels' numbers bounds the reverse gap
                    // below, after removing the offset difference and dividing with a floored
                    // quotient.
                    BigInteger diff = u.subtract(uuidToBig(t.uuid())).abs();
                    dm = dm.relax(blockOf(lo), blockOf(hi), Math.floorDiv(1L * offsetOf(hi) - offsetOf(lo) - offsetBase(), stepScale()), steps);
                    if ((dm) != null) {
                        BigInteger[] qrC = diff.subtract(BigInteger.valueOf(1L * offsetOf(hi) - offsetOf(lo))).divideAndRemainder(stride);
                        BigInteger qC = qrC[0];
                        if (qrC[1].signum() < 0) qC = qC.subtract(BigInteger.ONE);
                        dm = dm.relax(blockOf(hi), blockOf(lo), qC.max(BigInteger.valueOf(minClampC())).min(BigInteger.valueOf(maxClampB())).longValue(), steps);
                    }
                }
                if ((dm) == null) break;
            }
            if ((dm) != null) m.add(dm == mk.matrix ? mk : new MatrixKey(mk.index, dm, steps));
        }
        if (m.isEmpty()) return null;
        reportProgress(steps, ownersFactor() * owners.size());
        List<Ticket> os = new ArrayList<>(owners);
        Ticket mine = new Ticket(serial, label);
        // A ticket is added only for a new UUID; a repeat label adds constraints but keeps the
        // first serial on record.
        if (os.stream().noneMatch(x -> x.uuid().equals(label))) os.add(mine);
        return new ConstraintSet(m, level, flat, List.copyOf(os), marks, steps);
    }

    /**
     * Builds one non-negative-shifted BigInteger from a UUID by shifting each signed half up by
     * uuidOffset and placing the high half uuidHalfShift() bits up; BigInteger arithmetic cannot
     * overflow here.
     */
    static BigInteger uuidToBig(UUID label) {
        return BigInteger.valueOf(label.getMostSignificantBits()).add(uuidOffset).shiftLeft(uuidHalfShift()).add(BigInteger.valueOf(label.getLeastSignificantBits()).add(uuidOffset));
    }

    /**
     * True when every entry of other is matched by some entry of this with the same index, per
     * matches. A flat set never covers a non-flat one, and an other with no entries is always
     * covered.
     */
    boolean covers(ConstraintSet other, StepCounter steps) {
        if (this == other) return true;
        if (flat && !other.flat) return false;
        int j = 0, i = 0, count = 0;
        boolean ok = true;
        while (ok && i < other.entries.size()) {
            MatrixKey need = other.entries.get(i);
            // j never moves backward, so both lists must be ordered by index; entries skipped here
            // are counted as work.
            while (j < entries.size() && entries.get(j).index < need.index) {
                j++;
                count++;
            }
            ok = false;
            // k scans the group of equal indices without moving j, so a later entry of other with
            // the same index rescans the same group.
            int k = j;
            while (!ok && k < entries.size() && entries.get(k).index == need.index) {
                count++;
                ok = matches(entries.get(k).matrix, other, need.matrix, steps);
                k++;
            }
            count++;
            i++;
        }
        reportProgress(steps, count);
        return ok;
    }

    /**
     * Tries to map the vertices of have onto those of want with a potential per vertex: 0, 1 and
     * the level are bound first, then each owner and mark of this must find a counterpart in other
     * at a consistent position. Finally every finite cost of have between mapped vertices must be
     * met by want once shifted by the potentials.
     */
    private boolean matches(DistMatrix have, ConstraintSet other, DistMatrix want, StepCounter steps) {
        reportProgress(steps, have.size());
        int n = have.size();
        int[] mapped = new int[n];
        long[] pot = new long[n];
        // unsetIndex() marks a vertex as not yet mapped; bind treats any negative entry as
        // unmapped, and the final loops skip negatives.
        Arrays.fill(mapped, unsetIndex());
        if (!bind(mapped, pot, 0, 0, zeroLong(), want)
                || !bind(mapped, pot, 1, 1, spanStart(), want)
                || !bind(mapped, pot, level, other.level, zeroLong(), want)) {
            return false;
        }
        reportProgress(steps, owners.size() * other.owners.size());
        // Each owner of this needs an owner of other with the same UUID whose serial binds
        // consistently; a missing UUID fails the match.
        for (Ticket mine : owners) {
            Ticket image = null;
            for (Ticket t : other.owners) {
                if (mine.uuid().equals(t.uuid())) {
                    image = t;
                    break;
                }
            }
            if ((image) == null || !consistent(mapped, pot, mine.serial(), image.serial(), want)) return false;
        }
        reportProgress(steps, marks.size() * other.marks.size());
        for (Stamped mine : marks) {
            // A flat other carries no marks, so only valid marks of this are accepted against it.
            if (other.flat) {
                if (!mine.valid()) return false;
            } else {
                boolean hit = false;
                for (Stamped m : other.marks) {
                    // The first candidate whose check passes is taken; a successful check may bind
                    // an unmapped block, and that choice stays fixed for the rest of the match.
                    if (mine.valid() == m.valid() && consistent(mapped, pot, mine.time(), m.time(), want)) {
                        hit = true;
                        break;
                    }
                }
                if (!hit) return false;
            }
        }
        // Fast path: when both sides share one matrix and every mapped vertex maps to itself with
        // potential zeroLong(), the cost comparison would only compare the matrix with itself.
        if (have == want) {
            reportProgress(steps, n);
            boolean identity = true;
            for (int i = 0; identity && i < n; i++) {
                identity = mapped[i] < 0 || mapped[i] == i && pot[i] == zeroLong();
            }
            if (identity) return true;
        }
        reportProgress(steps, n * n);
        for (int i = 0; i < n; i++) {
            if (mapped[i] < 0) continue;
            for (int j = 0; j < n; j++) {
                // Costs of have equal to longLowValue() are skipped and impose no requirement on
                // want.
                if (mapped[j] < 0 || have.costs[i][j] == longLowValue()) continue;
                long c = want.costs[mapped[i]][mapped[j]];
                // Fails when want leaves the pair at unsetCost() or when its cost, shifted by the
                // two potentials, exceeds have's cost; passing every pair means each bound of have
                // is met by want.
                if (c == unsetCost() || c + pot[i] - pot[j] > have.costs[i][j]) return false;
            }
        }
        return true;
    }

    /**
     * Converts the gap between two encoded positions into a block-to-block potential: the offset
     * difference must have remainder altLowBound() modulo strideValue(), and the quotient becomes
     * the distance bound between the two blocks.
     */
    private static boolean consistent(int[] mapped, long[] pot, long first, long second, DistMatrix want) {
        // 1L forces long arithmetic before subtracting the two int offsets.
        long delta = 1L * offsetOf(second) - offsetOf(first);
        if (delta % strideValue() != altLowBound()) return false;
        int bi = blockOf(first);
        int bj = blockOf(second);
        long dist = delta / strideValue();
        return bind(mapped, pot, bi, bj, dist, want);
    }

    // Maps vertex from onto vertex to with the given potential, or checks an existing mapping against want.
    private static boolean bind(int[] mapped, long[] pot, int from, int to, long dist, DistMatrix want) {
        int image = mapped[from];
        if (image >= 0) {
            // rel is the distance left once the vertex's recorded potential is removed. Example:
            // pot[from] = 3 and dist = 5 give rel = 2, so want must have cost at most 2 from image
            // to to and at most -2 back.
            long rel = dist - pot[from];
            return want.costs[image][to] <= rel && want.costs[to][image] <= -rel;
        }
        // An unmapped vertex always binds, so the first call for a vertex decides its image and
        // potential.
        mapped[from] = to;
        pot[from] = dist;
        return true;
    }

    /**
     * Drops every vertex not needed to keep the set's meaning: vertices 0, 1 and the level, every
     * block used by an owner or a mark, and the extra keep indices stay. Kept vertices get dense
     * new indices in their old order, and serials, times and the level are re-encoded with them;
     * the holder carries the remap for callers. Example: size 5, level 3, no owners, marks or
     * extras gives remap 0, 1, unset, 2, unset and a new level of 2.
     */
    RestrictedHolder restrictTo(StepCounter steps, int... keep) {
        int size = entries.getFirst().matrix.size();
        reportProgress(steps, boxFactor() * size + owners.size() + marks.size() + keep.length);
        boolean[] keeps = new boolean[size];
        keeps[level] = true;
        keeps[1] = true;
        keeps[0] = true;
        for (Ticket o : owners) keeps[blockOf(o.serial())] = true;
        for (Stamped s : marks) keeps[blockOf(s.time())] = true;
        // A keep index outside the vertex range throws ArrayIndexOutOfBoundsException.
        for (int i : keep) keeps[i] = true;
        int[] remap = new int[size];
        Arrays.fill(remap, unsetIndex());
        int ns = 0;
        for (int i = 0; i < size; i++) if (keeps[i]) remap[i] = ns++;
        // Returns this unchanged when nothing is dropped; the remap is then the identity.
        if (ns == size) return new RestrictedHolder(this, remap);
        List<MatrixKey> m = new ArrayList<>();
        for (MatrixKey mk : entries) m.add(new MatrixKey(mk.index, mk.matrix.subMatrix(remap, ns, steps), steps));
        reportProgress(steps, owners.size() + marks.size());
        // Every block referenced here was marked kept, so its remap is set and encode accepts it;
        // offsets are copied unchanged.
        List<Ticket> os = owners.stream().map(t -> new Ticket(encode(remap[blockOf(t.serial())], offsetOf(t.serial())), t.uuid())).toList();
        List<Stamped> ms = marks.stream().map(s -> new Stamped(encode(remap[blockOf(s.time())], offsetOf(s.time())), s.valid())).toList();
        return new RestrictedHolder(new ConstraintSet(m, remap[level], flat, os, ms, steps), remap);
    }

    /**
     * Tests whether a concrete time and offset fit at least one alternative: the time is split
     * into a block and an in-block index, matching entries get vertex 1 pinned to that block and
     * the level pinned to offsetToMillis, and any feasible result answers true. Out-of-range
     * inputs answer false without touching the matrices.
     */
    boolean contains(long time, long offsetToMillis) {
        if (time < minLong() || time > maxCoord() || offsetToMillis < altLowBound() || offsetToMillis > upperBound())
            return false;
        // Times below splitPoint() all fall in block zeroLong(); later ones are shifted by
        // coordOffset() and divided by coordScale().
        long block = time < splitPoint() ? zeroLong() : (time - coordOffset()) / coordScale();
        int off = (int) (time - altDivisor() * block);
        for (MatrixKey mk : entries) {
            if (mk.index != off) continue;
            // Passes a null counter, so this check charges no work.
            DistMatrix dm = mk.matrix.withBound(1, block, block, null);
            if (dm != null && dm.withBound(level, offsetToMillis, offsetToMillis, null) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing the cached hash first rejects most unequal sets before the list comparisons.
        return o instanceof ConstraintSet c && hash == c.hash && level == c.level && flat == c.flat && entries.equals(c.entries) && owners.equals(c.owners) && marks.equals(c.marks);
    }

    @Override
    public int hashCode() {
        // Precomputed in the constructor, so this never rehashes the lists.
        return hash;
    }


    /**
     * Each accessor reads its own CallCell slot and resolves only when the slot is empty; the
     * bootstrap receives a lookup, a name, the result type and two numeric arguments. A
     * LinkageError is stored instead of a value, so every later call rethrows the same error.
     */
    private static long lowBoundValue() {
        CallCell c = CallCell.cells.get(0);
        if (c == null) {
            try {
                c = CallCell.keep(
                        0,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -2048165660483286762L, -1178620704),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(0, null, e);
            }
        }
        // The cast unboxes the cached object; a cached value of another type would throw
        // ClassCastException.
        return (long) c.get();
    }

    /**
     * Slot 1 holds the bootstrap handle itself rather than a constant, and every constant accessor
     * goes through here. Reflective failures are converted to matching LinkageErrors by failure
     * before caching.
     */
    private static MethodHandle bootstrapHandle() {
        CallCell c = CallCell.cells.get(1);
        if (c == null) {
            try {
                // findStatic needs the method to be static and visible to this class's lookup,
                // with exactly the type built by bootstrapType().
                c = CallCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = CallCell.keep(1, null, CallCell.failure(e));
            } catch (LinkageError e) {
                c = CallCell.keep(1, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    private static MethodType bootstrapType() {
        // The parameter order lookup, name, type, long, int must match the argument order every
        // accessor passes to CallCell.constant.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};

        return MethodType.methodType(Object.class, parameters);
    }

    private static long highBoundValue() {
        CallCell c = CallCell.cells.get(2);
        if (c == null) {
            try {
                c = CallCell.keep(
                        2,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -2725316226832844679L, -1520881663),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(2, null, e);
            }
        }
        // Package-visible through highBound; build also calls this accessor directly, which reads
        // the same cached cell.
        return (long) c.get();
    }

    private static int intLowValue() {
        CallCell c = CallCell.cells.get(3);
        if (c == null) {
            try {
                c = CallCell.keep(
                        3,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 5329125339633057208L, -1131109491),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(3, null, e);
            }
        }
        // Slot 3; like every accessor, its index must be unique below the 56 cells, or two
        // constants would share one cached value.
        return (int) c.get();
    }

    private static int intHighValue() {
        CallCell c = CallCell.cells.get(4);
        if (c == null) {
            try {
                c = CallCell.keep(
                        4,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -4745262923920278456L, -120506575),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(4, null, e);
            }
        }
        return (int) c.get();
    }

    private static long longLowValue() {
        CallCell c = CallCell.cells.get(5);
        if (c == null) {
            try {
                c = CallCell.keep(
                        5,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -4057621624359749654L, -9036201),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(5, null, e);
            }
        }
        return (long) c.get();
    }

    private static long longHighValue() {
        CallCell c = CallCell.cells.get(6);
        if (c == null) {
            try {
                c = CallCell.keep(
                        6,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 9101320818197359330L, 55184550),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(6, null, e);
            }
        }
        return (long) c.get();
    }

    private static long strideValue() {
        CallCell c = CallCell.cells.get(7);
        if (c == null) {
            try {
                c = CallCell.keep(
                        7,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 8459545369641582002L, -1554914189),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(7, null, e);
            }
        }
        return (long) c.get();
    }

    private static int uuidOffsetBits() {
        CallCell c = CallCell.cells.get(8);
        if (c == null) {
            try {
                c = CallCell.keep(
                        8,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3475380928923472561L, 1470175287),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(8, null, e);
            }
        }
        return (int) c.get();
    }

    private static int uuidMaskBits() {
        CallCell c = CallCell.cells.get(9);
        if (c == null) {
            try {
                c = CallCell.keep(
                        9,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3786504089349188866L, -245690709),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(9, null, e);
            }
        }
        return (int) c.get();
    }

    private static int hashFieldCount() {
        CallCell c = CallCell.cells.get(10);
        if (c == null) {
            try {
                c = CallCell.keep(
                        10,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 603006168721541934L, 1195821012),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(10, null, e);
            }
        }
        // Sizes the hash array in the constructor; it must exceed each slot index used there.
        return (int) c.get();
    }

    private static int flatSlot() {
        CallCell c = CallCell.cells.get(11);
        if (c == null) {
            try {
                c = CallCell.keep(
                        11,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6547328614243706966L, 310543000),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(11, null, e);
            }
        }
        // Array slot for flat in the constructor's hash input and, separately, a vertex index in
        // build; the two uses share the one cached value.
        return (int) c.get();
    }

    private static int ownersSlot() {
        CallCell c = CallCell.cells.get(12);
        if (c == null) {
            try {
                c = CallCell.keep(
                        12,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5627410720907914305L, 509428120),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(12, null, e);
            }
        }
        // Also passed to the DistMatrix constructor in build, besides serving as the owners slot
        // in the hash input.
        return (int) c.get();
    }

    private static int marksSlot() {
        CallCell c = CallCell.cells.get(13);
        if (c == null) {
            try {
                c = CallCell.keep(
                        13,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -5813006264429679677L, -1789037508),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(13, null, e);
            }
        }
        return (int) c.get();
    }

    private static int guardA() {
        CallCell c = CallCell.cells.get(14);
        if (c == null) {
            try {
                c = CallCell.keep(
                        14,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6582795967575967328L, -1617995336),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(14, null, e);
            }
        }
        return (int) c.get();
    }

    private static int guardB() {
        CallCell c = CallCell.cells.get(15);
        if (c == null) {
            try {
                c = CallCell.keep(
                        15,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6416139479993758564L, 1883317041),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(15, null, e);
            }
        }
        return (int) c.get();
    }

    private static int guardC() {
        CallCell c = CallCell.cells.get(16);
        if (c == null) {
            try {
                c = CallCell.keep(
                        16,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 7101685595919380491L, 861847536),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(16, null, e);
            }
        }
        return (int) c.get();
    }

    private static long minLong() {
        CallCell c = CallCell.cells.get(17);
        if (c == null) {
            try {
                c = CallCell.keep(
                        17,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 3735613966152869491L, -1131109491),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(17, null, e);
            }
        }
        // Used as the second start bound in createDefault, as a lower bound on new vertices in
        // shiftRange, as a relaxation weight in withLevel and as the lowest time contains accepts.
        return (long) c.get();
    }

    private static int maxLevel() {
        CallCell c = CallCell.cells.get(18);
        if (c == null) {
            try {
                c = CallCell.keep(
                        18,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -7770317034973086992L, -771401690),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(18, null, e);
            }
        }
        // build iterates up to and including this value, so it yields that many plus one candidate
        // indices.
        return (int) c.get();
    }

    private static long zeroLong() {
        CallCell c = CallCell.cells.get(19);
        if (c == null) {
            try {
                c = CallCell.keep(
                        19,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 8832299371263079852L, 1883317041),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(19, null, e);
            }
        }
        // Used both as a lower clamp in build and as the potential of vertex 0 in matches; the
        // identity fast path in matches compares potentials against it.
        return (long) c.get();
    }

    private static int stepDiv() {
        CallCell c = CallCell.cells.get(20);
        if (c == null) {
            try {
                c = CallCell.keep(
                        20,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3837706617859948715L, 2135779239),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(20, null, e);
            }
        }
        return (int) c.get();
    }

    private static int splitIndex() {
        CallCell c = CallCell.cells.get(21);
        if (c == null) {
            try {
                c = CallCell.keep(
                        21,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7442444272109074433L, -1746862714),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(21, null, e);
            }
        }
        return (int) c.get();
    }

    private static long altLowBound() {
        CallCell c = CallCell.cells.get(22);
        if (c == null) {
            try {
                c = CallCell.keep(
                        22,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 2249414470507264421L, 861847536),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(22, null, e);
            }
        }
        return (long) c.get();
    }

    private static long topIndex() {
        CallCell c = CallCell.cells.get(23);
        if (c == null) {
            try {
                c = CallCell.keep(
                        23,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 4519896591333957928L, 613017043),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(23, null, e);
            }
        }
        return (long) c.get();
    }

    private static int stepScale() {
        CallCell c = CallCell.cells.get(24);
        if (c == null) {
            try {
                c = CallCell.keep(
                        24,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6701067919440533371L, -382039905),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(24, null, e);
            }
        }
        return (int) c.get();
    }

    private static long offsetStep() {
        CallCell c = CallCell.cells.get(25);
        if (c == null) {
            try {
                c = CallCell.keep(
                        25,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -5515160495170938102L, -676434457),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(25, null, e);
            }
        }
        // build uses it as the alternate lower bound, shiftUp subtracts it from the upper end, and
        // withMark subtracts it in the backward branch.
        return (long) c.get();
    }

    private static long spanStart() {
        CallCell c = CallCell.cells.get(26);
        if (c == null) {
            try {
                c = CallCell.keep(
                        26,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -6904796614312333023L, 501160351),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(26, null, e);
            }
        }
        return (long) c.get();
    }

    private static int baseLevel() {
        CallCell c = CallCell.cells.get(27);
        if (c == null) {
            try {
                c = CallCell.keep(
                        27,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 2885820658274238594L, 196490768),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(27, null, e);
            }
        }
        return (int) c.get();
    }

    private static int maxSpan() {
        CallCell c = CallCell.cells.get(28);
        if (c == null) {
            try {
                c = CallCell.keep(
                        28,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 1193907958631813746L, 672318418),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(28, null, e);
            }
        }
        return (int) c.get();
    }

    private static long rowStride() {
        CallCell c = CallCell.cells.get(29);
        if (c == null) {
            try {
                c = CallCell.keep(
                        29,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -3414925153944024004L, 1243680558),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(29, null, e);
            }
        }
        return (long) c.get();
    }

    private static long blockSize() {
        CallCell c = CallCell.cells.get(30);
        if (c == null) {
            try {
                c = CallCell.keep(
                        30,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 7958223498444715107L, -457264473),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(30, null, e);
            }
        }
        // blockOf divides by this value, while encode multiplies by rowStride(); the two come from
        // separate cells.
        return (long) c.get();
    }

    private static long offsetModulus() {
        CallCell c = CallCell.cells.get(31);
        if (c == null) {
            try {
                c = CallCell.keep(
                        31,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 7500782031626638265L, -1755000848),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(31, null, e);
            }
        }
        return (long) c.get();
    }

    private static int expectedLevel() {
        CallCell c = CallCell.cells.get(32);
        if (c == null) {
            try {
                c = CallCell.keep(
                        32,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6613223146640590134L, -1077300070),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(32, null, e);
            }
        }
        // withLevel rejects any level other than this one or 1.
        return (int) c.get();
    }

    private static long spanEnd() {
        CallCell c = CallCell.cells.get(33);
        if (c == null) {
            try {
                c = CallCell.keep(
                        33,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 7250562708872410806L, 550878535),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(33, null, e);
            }
        }
        return (long) c.get();
    }

    private static long offsetBase() {
        CallCell c = CallCell.cells.get(34);
        if (c == null) {
            try {
                c = CallCell.keep(
                        34,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -5885523790605200176L, -460632136),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(34, null, e);
            }
        }
        // reflectRange requires low to be at least this; the shift and withOwner computations
        // subtract it from indices and offsets.
        return (long) c.get();
    }

    private static long mirrorBound() {
        CallCell c = CallCell.cells.get(35);
        if (c == null) {
            try {
                c = CallCell.keep(
                        35,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -376847736880931894L, -1130513490),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(35, null, e);
            }
        }
        return (long) c.get();
    }

    private static long upperBound() {
        CallCell c = CallCell.cells.get(36);
        if (c == null) {
            try {
                c = CallCell.keep(
                        36,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -5433877149416121596L, 252534626),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(36, null, e);
            }
        }
        return (long) c.get();
    }

    private static int stepOffset() {
        CallCell c = CallCell.cells.get(37);
        if (c == null) {
            try {
                c = CallCell.keep(
                        37,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3300650782301821044L, -1999683228),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(37, null, e);
            }
        }
        return (int) c.get();
    }

    private static int marksFactor() {
        CallCell c = CallCell.cells.get(38);
        if (c == null) {
            try {
                c = CallCell.keep(
                        38,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5344069535260335485L, 1150497607),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(38, null, e);
            }
        }
        // Scales the work charged for the mark splitting in withMark.
        return (int) c.get();
    }

    private static int divisorB() {
        CallCell c = CallCell.cells.get(39);
        if (c == null) {
            try {
                c = CallCell.keep(
                        39,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6988850181963628678L, -1733631508),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(39, null, e);
            }
        }
        return (int) c.get();
    }

    private static long minClampA() {
        CallCell c = CallCell.cells.get(40);
        if (c == null) {
            try {
                c = CallCell.keep(
                        40,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -3195600948111053232L, -2033387575),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(40, null, e);
            }
        }
        return (long) c.get();
    }

    private static long maxClampA() {
        CallCell c = CallCell.cells.get(41);
        if (c == null) {
            try {
                c = CallCell.keep(
                        41,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 9183825087069555084L, 1318843482),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(41, null, e);
            }
        }
        return (long) c.get();
    }

    private static long minClampB() {
        CallCell c = CallCell.cells.get(42);
        if (c == null) {
            try {
                c = CallCell.keep(
                        42,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 8683925291875735542L, 1847074116),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(42, null, e);
            }
        }
        return (long) c.get();
    }

    private static long longDivisor() {
        CallCell c = CallCell.cells.get(43);
        if (c == null) {
            try {
                c = CallCell.keep(
                        43,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 2589214040797345431L, -1999683228),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(43, null, e);
            }
        }
        // withOwner requires the offset gap between two tickets for one UUID to be a multiple of
        // this before dividing by it.
        return (long) c.get();
    }

    private static long altDivisor() {
        CallCell c = CallCell.cells.get(44);
        if (c == null) {
            try {
                c = CallCell.keep(
                        44,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 1014412032092594840L, -1733631508),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(44, null, e);
            }
        }
        // contains multiplies the block by this value to find the in-block index, and withOwner
        // divides the negated gap by it.
        return (long) c.get();
    }

    private static long maxClampB() {
        CallCell c = CallCell.cells.get(45);
        if (c == null) {
            try {
                c = CallCell.keep(
                        45,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -3237466233884887382L, -718689070),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(45, null, e);
            }
        }
        // Upper clamp for the reverse bound between two owners with different UUIDs.
        return (long) c.get();
    }

    private static long minClampC() {
        CallCell c = CallCell.cells.get(46);
        if (c == null) {
            try {
                c = CallCell.keep(
                        46,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -6407873308473883203L, 1178344045),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(46, null, e);
            }
        }
        return (long) c.get();
    }

    private static int ownersFactor() {
        CallCell c = CallCell.cells.get(47);
        if (c == null) {
            try {
                c = CallCell.keep(
                        47,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -246333095053664470L, -1603334730),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(47, null, e);
            }
        }
        return (int) c.get();
    }

    private static int uuidHalfShift() {
        CallCell c = CallCell.cells.get(48);
        if (c == null) {
            try {
                c = CallCell.keep(
                        48,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 2114503822962321449L, 1393353901),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(48, null, e);
            }
        }
        // Bit distance between the two halves in uuidToBig.
        return (int) c.get();
    }

    private static int unsetIndex() {
        CallCell c = CallCell.cells.get(49);
        if (c == null) {
            try {
                c = CallCell.keep(
                        49,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 2432599651557681231L, -1547640441),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(49, null, e);
            }
        }
        // Fill value for mapped in matches and remap in restrictTo.
        return (int) c.get();
    }

    private static long unsetCost() {
        CallCell c = CallCell.cells.get(50);
        if (c == null) {
            try {
                c = CallCell.keep(
                        50,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 3847145192428924855L, -1024259337),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(50, null, e);
            }
        }
        // A want cost equal to this makes matches fail for any finite cost in have.
        return (long) c.get();
    }

    private static int boxFactor() {
        CallCell c = CallCell.cells.get(51);
        if (c == null) {
            try {
                c = CallCell.keep(
                        51,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -9192304725883338522L, 367665700),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(51, null, e);
            }
        }
        return (int) c.get();
    }

    private static long maxCoord() {
        CallCell c = CallCell.cells.get(52);
        if (c == null) {
            try {
                c = CallCell.keep(
                        52,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -965666468523826189L, 2094391280),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(52, null, e);
            }
        }
        // Upper limit on times accepted by contains.
        return (long) c.get();
    }

    private static long splitPoint() {
        CallCell c = CallCell.cells.get(53);
        if (c == null) {
            try {
                c = CallCell.keep(
                        53,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -430876461240241920L, 1897898943),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(53, null, e);
            }
        }
        // Threshold below which contains puts every time in block zeroLong().
        return (long) c.get();
    }

    private static long coordOffset() {
        CallCell c = CallCell.cells.get(54);
        if (c == null) {
            try {
                c = CallCell.keep(
                        54,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -5796065929209762547L, 310543000),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(54, null, e);
            }
        }
        return (long) c.get();
    }

    private static long coordScale() {
        CallCell c = CallCell.cells.get(55);
        if (c == null) {
            try {
                c = CallCell.keep(
                        55,
                        CallCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 2020977704246993220L, 2135779239),
                        null
                );
            } catch (LinkageError e) {
                c = CallCell.keep(55, null, e);
            }
        }
        // Last slot, 55; the cell array holds exactly 56 entries, so any new accessor needs a
        // larger array.
        return (long) c.get();
    }

    // Lazily resolved constants, one cell per value; a failed resolution is kept and rethrown.
    private static final class CallCell {
        /**
         * Shared by every accessor in the class; the array allows lock-free publication across
         * threads.
         */
        static final AtomicReferenceArray<CallCell> cells = new AtomicReferenceArray<>(56);
        final Object value;
        final LinkageError error;

        CallCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallCell keep(int index, Object value, LinkageError error) {
            // Only the first writer wins; a thread that loses the race returns the winner's cell,
            // so all threads see one value, or one error, per slot, and failures are never
            // retried.
            cells.compareAndSet(index, null, new CallCell(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached error on every call rather than wrapping it, so each caller sees the
         * original LinkageError.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap and requires a CallSite whose target type equals the requested type
         * in args[2]; Errors pass through unchanged and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. The identity handle for args[2] adapts the bootstrap's result to that type
         * through invoke, so a result that cannot be converted fails with an exception that ends
         * up wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the reflective exception maps to
         * the matching error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
         * IncompatibleClassChangeError for anything else.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the exception's own cause when present, else the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws any Throwable without a checked declaration, because the cast to T is erased at
         * runtime; the return type lets a caller write throw pass(e) where a value or statement is
         * expected.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
