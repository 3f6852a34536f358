/*
 * Implements FloatRange2 as a record over a single IndexRangeSet that is checked to be non-empty
 * on construction. contains finds a float in the FloatMath value table by binary search and then
 * tests the matching key against the range set; valueAt maps a key back to a value; clip builds a
 * RangeSegment starting at a center; ulpDistance turns a double difference into a clamped key.
 * Every numeric constant these methods use is resolved on first use by a bootstrap handle and
 * cached per cell in ConstantLinkage.cells. The values returned by flagA to flagD decide whether
 * the loops placed around the main steps repeat.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record SimpleFloatRange(IndexRangeSet rangeSet) implements FloatRange2 {

    /**
     * Shared instance over FloatMath.DEFAULT_SET, assigned in the static block only after
     * TOLERANCE has been initialized.
     */
    public static final SimpleFloatRange EMPTY;
    /**
     * Resolved from cell 0 during class initialization; if resolution fails, the cached
     * LinkageError is thrown and class initialization fails.
     */
    private static final float TOLERANCE = toleranceValue();

    static {
        // Construction runs requireValid, so an empty DEFAULT_SET would make class initialization
        // throw.
        EMPTY = new SimpleFloatRange(FloatMath.DEFAULT_SET);
    }

    /**
     * Compact constructor: every instance, including those made by withRangeSet, holds a non-empty
     * set.
     */
    public SimpleFloatRange {
        FloatRange2.requireValid(rangeSet);
    }

    @Override
    public SimpleFloatRange withRangeSet(IndexRangeSet rangeSet) {
        // Builds a new record instead of changing this one, so the current instance keeps its set.
        return new SimpleFloatRange(rangeSet);
    }

    @Override
    public boolean contains(float v) {
        final int idx;
        resolved: {
            // Raw bits of zero or more mean the sign bit is clear, so positive values, +0.0 and
            // positive NaN take the search, while negative values and -0.0 go straight to
            // fallbackIndex().
            if (Float.floatToRawIntBits(v) >= 0) {
                // Lower-bound binary search over indices 0 up to upperBound(): it stops at the
                // first index whose table value is not less than v. With table values 1, 2, 4 and
                // v = 3, m = 1 moves lo to 2, then m = 2 sets hi to 2, giving index 2.
                int lo = 0, hi = upperBound();
                while (lo < hi) {
                    // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows
                    // int.
                    int m = (lo + hi) >>> 1;
                    if (FloatMath.tableValue(m) < v) lo = m + 1; else hi = m;
                }
                // Only an exact match below limit() keeps the found index; a miss, or a match at
                // or past limit(), uses fallbackIndex() instead.
                if (lo < limit() && FloatMath.tableValue(lo) == v) { if (flagA() == 0) { while (flagB() != 0) {} } idx = lo; }
                else { idx = fallbackIndex(); if (flagC() != 0) break resolved; }
                while (flagB() != 0) {}
            } else {
                if (flagC() == 0) { while (flagB() != 0) {} }
                idx = fallbackIndex();
            }
        }

        // A negative index means no table entry, so the range set is not consulted and the result
        // is false.
        if (idx >= 0) {
            if (flagD() == 0) { while (flagC() != 0) {} }
            // The table index is turned into a slot and then into a key, and the range set decides
            // membership on that key.
            if (rangeSet.contains(FloatMath.keyOf(FloatMath.slotOf(idx)))) {
                if (flagA() == 0) { while (true) { if (flagA() == 0) return true; } }
                return true;
            }
        }

        return false;
    }

    @Override
    public float valueAt(int idx) {
        // idx is treated as a key, not a table index: it is mapped to a slot and the slot to its
        // float value.
        return FloatMath.slotValue(FloatMath.slotFromKey(idx));
    }

    @Override
    public List spans() {
        // A single-element immutable list holding the default segment, whatever rangeSet this
        // instance holds.
        return List.of(FloatIndexSegment.DEFAULT);
    }

    @Override
    public FloatRange2 clip(float center, StepCounter stats) {
        // A center equal to zeroValue() returns this instance unchanged; a NaN center never
        // compares equal and goes on to the checks below.
        if (center == zeroValue()) {
            if (flagD() == 0) { while (true) { if (flagA() == 0) return this; } }
            return this;
        }
        float absCenter = Math.abs(center);
        // The negated less-than means a NaN center, whose comparisons are all false, also returns
        // RangeSegment.FALLBACK, as do magnitudes at or above minMagnitude().
        if (!(absCenter < minMagnitude())) {
            if (flagC() == 0) { while (flagB() != 0) {} }
            return RangeSegment.FALLBACK;
        }
        // The low end is the center itself and the high end adds the table value at offsetIndex(),
        // so the width equals that table value whatever the sign of center.
        float lo = center, hi = FloatMath.tableValue(offsetIndex()) + center;
        FloatRange2 r = RangeSegment.create(null, lo, hi, stats);
        // A null from create is replaced by RangeSegment.FALLBACK, so this method does not pass
        // that null on to callers.
        if (r == null) { if (flagB() == 0) { while (flagC() != 0) {} } r = RangeSegment.FALLBACK; }
        return r;
    }

    @Override
    public int ulpDistance(double a, double b) {
        // The negated difference is rounded to the nearest long; Math.round gives 0 for NaN and
        // saturates infinities at Long.MIN_VALUE or Long.MAX_VALUE.
        long k = Math.round(-DoubleMath.difference(a, b));
        // offset() shifts the rounded count into index space before it is clamped.
        long raw = k + offset();
        // Math.clamp with int bounds returns an int between 1 and maxIndex(), so a raw value of 0
        // or below gives 1; it throws IllegalArgumentException if maxIndex() is below 1.
        int clamped = Math.clamp(raw, 1, maxIndex());
        // The clamped index is converted to the key form returned to callers.
        return FloatMath.keyOf(clamped);
    }

    // Constant-pool values
    private static float toleranceValue() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, 517415509070185644L,
                        906081924), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // The cached value is boxed because it came back through invoke, and this cast unboxes it
        // to float.
        return (float) linked.get();
    }
    /**
     * Each accessor from here on follows the same steps with its own cell and result class: read
     * the cell, resolve on first use through constant, then cache either the value or the
     * LinkageError.
     */
    private static int upperBound() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 4658721391482698369L,
                        298815617), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }
    private static int limit() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -762162197609607699L,
                        1911356040), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }
    private static int flagA() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 5310610319729281597L,
                        1363328067), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }
    private static int flagB() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -9072616479873711213L,
                        -1972484205), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }
    private static int fallbackIndex() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -5124828124902028033L,
                        2094251693), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }
    private static int flagC() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 7224640561209020493L,
                        -1655706736), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }
    private static int flagD() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(8,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 6847693797204754993L,
                        -1014367851), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }
    private static float zeroValue() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(9,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, 3102309294256069237L,
                        845859498), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return (float) linked.get();
    }
    private static float minMagnitude() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(10,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, -7623800239566263457L,
                        1806674773), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return (float) linked.get();
    }
    private static int offsetIndex() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(11,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 432673042178465425L,
                        -1640642705), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }
    private static long offset() {
        ConstantLinkage linked = ConstantLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(12,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, -5210578306872455645L,
                        1382207391), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(12, null, error);
            }
        }
        return (long) linked.get();
    }
    private static int maxIndex() {
        ConstantLinkage linked = ConstantLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(13,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 6679046995928933346L,
                        -232552433), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 serves every accessor in this class, so the handle is looked up once and
                // then reused.
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        // This bootstrap takes a long and an int after the result class and returns Object, so a
        // single handle can serve float, int and long constants.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }
    /** Caches each lazily resolved constant, or the error raised while resolving it. */
    private static final class ConstantLinkage {
        /**
         * Fourteen cells: 1 holds the bootstrap handle and 0 and 2 to 13 hold one constant each.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;
        ConstantLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet leaves an already filled cell alone, so the first resolved value or
            // error is kept and returned.
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached error is thrown again on every read, so a failed constant fails each method
         * that uses it.
         */
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object made = bsm.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // identity on args[2] converts the Object returned by the bootstrap to the
                // requested type; a mismatch raises ClassCastException, which is wrapped in
                // BootstrapMethodError.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly; otherwise the exception type chooses
            // between IllegalAccessError, NoSuchMethodError, NoSuchFieldError and the
            // IncompatibleClassChangeError default.
            if (e.getCause() instanceof LinkageError le) return le;
            var le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }
        /**
         * Lets a checked throwable be thrown without a throws clause through an unchecked cast to
         * T; the declared return value is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
