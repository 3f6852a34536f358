/*
 * Builds a one-dimensional bin index over the members of a shape so that queries on a key interval
 * scan only the bins that overlap it. create sweeps every member once through ShapeSweep and
 * records its four sweep parameters a, b, w and f with its key. It also tracks the key and y
 * bounds, then counting-sorts the members into n bins spread evenly from the smallest to the
 * largest key. containsAny and forEachIn map a range to a first and last bin and scan the
 * contiguous slice between binStarts[b0] and binStarts[b1 + 1], rebuilding members through the
 * same BoxTransforms when needed. Numeric constants come from lazily resolved lookups cached in a
 * shared atomic array, and a StepCounter, when non-null, receives scan and work counts.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

// Groups a shape's members into bins by their key so a key range scan touches only the bins
// that overlap the range. Also keeps the bounds of the members' y values and keys.
final class BinnedSampleIndex {

    /**
     * Resolved during class initialization through the cached lookups below, so a lookup error
     * thrown here makes initialization of the class fail.
     */
    final static long MARKER = longValue0();
    private static final int LIMIT = intValue1();
    private static final int OFFSET = intValue2();
    /**
     * Used by forEachIn to turn stored sweep parameters back into members; it should be the same
     * BoxTransforms the members were collected from.
     */
    private final BoxTransforms surface;
    private final float[] points; // flat member coordinates, grouped by bin
    private final double[] keys; // member keys, grouped by bin
    private final int[] binStarts; // n + 1 bin offsets into keys
    private final double minKey, maxKey;
    /**
     * Bins per unit of key, so (key - minKey) * binsPerUnit truncated to int gives a member's bin
     * before clamping to the last bin.
     */
    private final double binsPerUnit;
    private final double maxY, minY, maxAbs; // bounds of the members' y values, largest absolute key

    /**
     * Stores the arrays as given without copying; create is the only caller and owns the arrays it
     * passes in.
     */
    private BinnedSampleIndex(BoxTransforms surface, float[] points, double[] keys, int[] binStarts,
    double minKey, double maxKey, double binsPerUnit, double maxY, double minY, double maxAbs) {
        this.surface = surface;
        this.points = points;
        this.keys = keys;
        this.binStarts = binStarts;
        this.minKey = minKey;
        this.maxKey = maxKey;
        this.binsPerUnit = binsPerUnit;
        this.maxY = maxY;
        this.minY = minY;
        this.maxAbs = maxAbs;
    }

    // Collects the shape's members with one sweep and counting-sorts them into bins by key.
    // Returns null when the member count is the sweep's refusal value or too large, or when
    // the sweep stops early.
    static BinnedSampleIndex create(BoxTransforms boxTransforms, StepCounter stats) {
        // The estimate doubles as the member count: it sizes every buffer below and becomes n, the
        // number of bins.
        long costTarget = ShapeSweep.estimateCost(boxTransforms);
        if (costTarget == longValue3()) return null;
        if (costTarget > longValue6()) return null;
        // The narrowing cast relies on the previous check having rejected counts above the
        // looked-up limit.
        int n = (int) costTarget;
        float[] buf = new float[intValue7() * n];
        double[] bufKeys = new double[n];
        // Holds the running key minimum and maximum at indices 0 and 1 and the y bounds at the
        // other looked-up indices, each seeded with a looked-up start value before the sweep.
        double[] bbox = new double[intValue8()];
        bbox[0] = doubleValue9();
        bbox[1] = doubleValue10();
        bbox[intValue11()] = doubleValue12();
        bbox[intValue13()] = doubleValue10();
        // Single-element array so the lambda can advance the write position, since captured locals
        // must be effectively final.
        int[] counter = { 0 };

        // visitAll reports false when the visitor returns false, which happens here as soon as a
        // member has a non-finite y or z.
        boolean walked = ShapeSweep.visitAll(boxTransforms, (a, b, w, f) -> {
            Vec3 sampleVec = boxTransforms.member(a, b, w, f);
            // Rejecting the member stops the whole sweep, so one non-finite coordinate makes
            // create return null rather than skipping that member.
            if (!Double.isFinite(sampleVec.y()) || !Double.isFinite(sampleVec.z())) return false;
            // Members are written densely in visit order; c is also the member's index into
            // bufKeys.
            int c = counter[0]++;
            bufKeys[c] = sampleVec.z(); // interval coordinate
            buf[intValue14() * c] = a;
            buf[intValue7() * c + 1] = b;
            buf[intValue8() * c + intValue15()] = w;
            buf[intValue14() * c + intValue16()] = f;
            bbox[0] = Math.min(bbox[0], sampleVec.z());
            bbox[1] = Math.max(bbox[1], sampleVec.z());
            bbox[intValue17()] = Math.min(bbox[intValue15()], sampleVec.y());
            bbox[intValue18()] = Math.max(bbox[intValue16()], sampleVec.y());
            return true;
        }, stats);
        // members decoded: all n on success, otherwise the accepted ones plus the rejected one
        long rows = walked ? (long) n : (long) counter[0] + 1;
        // Work is charged even when the sweep failed, so the caller's counter reflects the members
        // actually decoded before the stop.
        if (stats != null) stats.addWork(rows * boxTransforms.memberCost());
        if (!walked) return null; // sweep stopped early
        // Only reached after a full sweep, when all n members were accepted and stored.
        if (stats != null) stats.addScanned(n * intValue14());

        double minKey = bbox[0], maxKey = bbox[1];
        double span = maxKey - minKey;
        // A zero, negative, NaN or infinite span would make n / span meaningless, so a looked-up
        // fallback rate is used instead. For example, n = 10 with keys from 0 to 5 gives 2 bins
        // per unit.
        double binsPerUnit = (!(span > doubleValue21()) || !Double.isFinite(span))
        ? doubleValue22() : n / span;

        // Counting sort by bin so each bin's members are contiguous.
        int[] binStarts = new int[n + 1];
        // First counting pass: each member increments the slot after its bin, so after the prefix
        // sum binStarts[i] is where bin i begins. With the example above, a key of 5 gives (int)
        // 10, which is clamped to bin 9 so the maximum key stays in range.
        for (int c = 0; c < n; c++) {
            int bin = Math.min(n - 1, (int) ((bufKeys[c] - minKey) * binsPerUnit));
            binStarts[bin + 1]++;
        }
        // Prefix sum turns the counts into offsets; binStarts[n] ends up as n, the total member
        // count.
        for (int i = 0; i < n; i++) binStarts[i + 1] += binStarts[i];
        float[] outPoints = new float[intValue8() * n];
        double[] outKeys = new double[n];
        // Write cursors start at each bin's first slot. Only n entries are needed because the last
        // offset is never written through.
        int[] cursor = Arrays.copyOf(binStarts, n);
        // Second pass places members stably: within a bin they keep their sweep order. The bin
        // formula must match the first pass exactly or cursors would run into the next bin.
        for (int c = 0; c < n; c++) {
            int bin = Math.min(n - 1, (int) ((bufKeys[c] - minKey) * binsPerUnit));
            // Each member's parameters move to its sorted slot while the key moves to the same
            // slot in outKeys, keeping the two arrays aligned.
            int slot = cursor[bin]++;
            System.arraycopy(buf, intValue23() * c, outPoints, intValue14() * slot, intValue7());
            outKeys[slot] = bufKeys[c];
        }
        // The largest absolute key comes only from the two key extremes, since the key with the
        // greatest magnitude is always one of them.
        double maxAbs = Math.max(Math.abs(bbox[0]), Math.abs(bbox[1]));
        return new BinnedSampleIndex(boxTransforms, outPoints, outKeys, binStarts, minKey, bbox[1], binsPerUnit,
        bbox[intValue11()], bbox[intValue24()], maxAbs);
    }

    double getMaxY() { return maxY; }

    double getMinY() { return minY; }

    double getMaxAbs() { return maxAbs; }

    // True when only a few members have keys inside yRange, or when yRange lies outside all
    // keys. A null range or too many candidates in the touched bins give false.
    boolean containsAny(double[] yRange, StepCounter stats) {
        if (yRange == null) return false;
        if (yRange[1] < minKey || yRange[0] > maxKey) return true;
        int allBins = binStarts.length - 1;
        // The lower bound is raised to minKey first, so a range starting below every key still
        // maps to bin 0 instead of a negative index.
        int b0 = Math.min(allBins - 1, (int) ((Math.max(yRange[0], minKey) - minKey) * binsPerUnit));
        // The upper bound is not clamped to maxKey before scaling, but the min with the last bin
        // catches it. With 10 bins at 2 per unit from key 0, the range [1.2, 2.6] gives b0 = 2 and
        // b1 = 5.
        int b1 = Math.min(allBins - 1, (int) ((yRange[1] - minKey) * binsPerUnit));
        // Candidate count is the member count of bins b0 through b1. In the example that is
        // binStarts[6] - binStarts[2], which is checked against the looked-up limit before any key
        // is read.
        if (binStarts[b1 + 1] - binStarts[b0] > intValue25()) return false; // too many candidates in the touched bins
        if (stats != null) stats.addScanned(binStarts[b1 + 1] - binStarts[b0]);
        int hits = 0;
        // Edge bins can hold keys just outside the range, so each candidate key is tested against
        // both ends inclusively.
        for (int c = binStarts[b0]; c < binStarts[b1 + 1]; c++) {
            if (yRange[0] <= keys[c] && keys[c] <= yRange[1]) hits++;
        }
        // The result is true when the inclusive hit count stays at or below the looked-up
        // threshold, which includes zero hits.
        return hits <= intValue26();
    }

    // Hands every member whose key falls in yRange to the consumer.
    void forEachIn(double[] yRange, java.util.function.Consumer consumer, StepCounter stats) {
        // Same early exit as containsAny, but nothing is reported. The range is read without a
        // null check, so callers must pass a two-element array.
        if (yRange[1] < minKey || yRange[0] > maxKey) return;
        int allBins = binStarts.length - 1;
        // Uses the same clamped bin mapping as containsAny, so both methods scan the same slice
        // for a given range.
        int b0 = Math.min(allBins - 1, (int) ((Math.max(yRange[0], minKey) - minKey) * binsPerUnit));
        int b1 = Math.min(allBins - 1, (int) ((yRange[1] - minKey) * binsPerUnit));
        // Scanned count covers every candidate in the touched bins, including keys that the test
        // below rejects.
        if (stats != null) stats.addScanned(binStarts[b1 + 1] - binStarts[b0]);

        int seen = 0;
        for (int c = binStarts[b0]; c < binStarts[b1+1]; c++) {
            if (keys[c] < yRange[0] || yRange[1] < keys[c]) continue;
            seen++;
            // Rebuilds the member from its four stored parameters via surface.member, because only
            // the parameters and the key are kept, not the computed member.
            consumer.accept(surface.member(points[c*intValue23()], points[c*intValue14()+1], points[c*intValue7()+intValue17()],
            points[c*intValue23()+intValue18()]));
        }
        // Work is charged per member actually delivered, at the surface's cost per member.
        if (stats != null) stats.addWork((long) seen * surface.memberCost());
    }

    /**
     * Holds one lazily resolved value, or the LinkageError from resolving it, per numbered cell,
     * so a failed resolution fails the same way on every later call.
     */
    private final static class Linkage {

        /**
         * Shared by every lookup method of the class; each method owns a fixed cell index within
         * the 28 slots.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(28);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first result stored. Racing threads that resolved the same cell
         * all return that stored entry, so every caller sees one value.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error rather than retrying the resolution.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a call-site bootstrap and checks that it produced a CallSite whose target type
         * equals the requested type in arguments[2]. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Runs a constant bootstrap with the arguments lookup, name, type and the two numbers. It
         * accepts only a bootstrap taking at least two parameters whose first is a Lookup;
         * anything else raises BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 &&
                bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // An identity handle of the requested class converts the bootstrap's Object
                    // result to that type, for example unboxing it for long.class. A result of the
                    // wrong type raises ClassCastException, which the catch below wraps.
                    return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError subtype, so cached failures look
         * like ordinary linkage errors.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already carried as the cause is returned as is, instead of being
            // wrapped again.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // IncompatibleClassChangeError is the default when the exception is none of the three
            // specific reflective kinds tested below.
            LinkageError linked = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                linked = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linked = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linked = new NoSuchFieldError(cause.getMessage());
            }
            // The cause chain points at the underlying cause when there is one, otherwise at the
            // reflective exception itself.
            linked.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linked;
        }

        /**
         * The unchecked cast lets any throwable, checked or not, be thrown without the caller
         * declaring it; the declared return type only allows the call to be written after a throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Reads cell 0; on first use it asks the bootstrap for a long named "b" with two numeric
     * arguments and caches either the value or the error.
     */
    private static long longValue0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // BootstrapMethodError is a LinkageError, so bootstrap failures wrapped by
                // constant are caught here and cached too.
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -3768150345136586927L, -1080424317), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // The cast unboxes the Long stored by constant; a cached error is thrown by get instead.
        return (long) linked.get();
    }

    /**
     * Resolves, once per cell race, the static method "a" of ConstantDecoder that every constant
     * lookup uses as its bootstrap. The method is cached in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked =
                Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted to LinkageErrors so they can be cached and
                // rethrown by get, like the other cells.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape the bootstrap must match: Lookup, name, requested class and two numbers, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same cached pattern in cell 2, asking for an int named "c"; the int cast unboxes the stored
     * Integer.
     */
    private static int intValue1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 8453957957996235836L, 1372883531), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int intValue2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 5216043497175444049L, -1922529416), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 4 holds the long that create compares the cost estimate against to detect a refused
     * sweep.
     */
    private static long longValue3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 4735834987901333476L, 1318001331), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 7 holds the upper bound on member count above which create gives up.
     */
    private static long longValue6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -1249818167083858207L, 381152066), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 8 is read by create for the buffer size and a copy length, and by forEachIn for a
     * parameter offset.
     */
    private static int intValue7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 9205901962147387483L, 2071004953), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int intValue8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6716676932876315189L, -1635477500), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 10 holds the value that seeds bbox[0] before the sweep.
     */
    private static double doubleValue9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -1115317555051761115L, -365190685), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(10, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 11 seeds both bbox[1] and one of the y-bound slots.
     */
    private static double doubleValue10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 7170046330170236549L, 1261290458), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(11, null, e);
            }
        }
        return (double) linked.get();
    }

    private static int intValue11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4868605351513004060L, -1315053320), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(12, null, e);
            }
        }
        return (int) linked.get();
    }

    private static double doubleValue12() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -1701539696525645623L, 799620486), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(13, null, e);
            }
        }
        return (double) linked.get();
    }

    private static int intValue13() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7684676786466715802L, -183028662), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(14, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int intValue14() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2460573722060621265L, 345860541), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(15, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int intValue15() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -7578650471890877198L, -849178976), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(16, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int intValue16() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4765671240501797748L, -1667260314), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(17, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int intValue17() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 8777176982524610011L, -2075567407), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(18, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int intValue18() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 7609700260664637164L, -331106622), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(19, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 22 is the span threshold at or below which create uses the fallback bin rate.
     */
    private static double doubleValue21() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -8711900982802397746L, -225937733), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(22, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 23 is that fallback bins-per-unit rate.
     */
    private static double doubleValue22() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -451463356469098887L, 1860992729), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(23, null, e);
            }
        }
        return (double) linked.get();
    }

    private static int intValue23() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 713544989253404145L, -661636693), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(24, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int intValue24() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -2389341123198529077L, -397857972), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(25, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 26 is the candidate limit past which containsAny answers false without reading keys.
     */
    private static int intValue25() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6929555438897851881L, 1990449566), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(26, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 27 is the hit threshold that containsAny compares its count against; like every cell,
     * its value is resolved on first call and cached afterwards.
     */
    private static int intValue26() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -5577576245894693137L, -1647225380), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(27, null, e);
            }
        }
        return (int) linked.get();
    }
}
