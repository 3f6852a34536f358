/*
 * Builds two unmodifiable tables of Slot5 entries, primary and secondary, when the class
 * initialises, each holding entries of kind, index and up to three Cursor3 values produced by
 * values. Each table starts with one NONE entry, then a RANGE entry per index with start and end
 * cursors. It then adds, for each kind in a short array beginning with FIXED and VARIABLE, entries
 * whose first cursor may be moved by seekTo to the index's offset. The two tables differ in the
 * direction flag given for kinds other than FIXED, which is always downward in secondary. Every
 * count, bound and index comes from a constantN or intConstantN method that decodes its value
 * through ConstantDecoder's static method "a" and caches it per cell in ConstantLinkage.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

/**
 * The kind decides which cursors are set: NONE has none, RANGE uses second and third as start and
 * end, and the per-kind loops fill only first.
 */
record Slot5(SlotKind kind, int index, Cursor3 first, Cursor3 second, Cursor3 third) {

    /**
     * Built during class initialisation, so a constant that fails to decode makes initialising
     * Slot5 fail.
     */
    static final List primary = values(true);
    /**
     * Same construction with primary false, so every cursor made in the kind loops is opened
     * downward.
     */
    static final List secondary = values(false);

    private static List values(boolean primary)
    {
        // Raw list filled in a fixed order and frozen by List.copyOf at the end.
        List numbers = new ArrayList();
        // The single NONE entry comes first and carries no cursors.
        numbers.add(new Slot5(SlotKind.NONE, constant0(), null, null, null));
        // intConstant1() must exceed every index written below. Slots not assigned keep the
        // default 0, and a later write to the same slot replaces an earlier one.
        var indices = new int[intConstant1()];
        indices[0] = constant2();
        indices[1] = 0;
        indices[constant3()] = 1;
        indices[constant4()] = constant5();
        indices[constant6()] = constant7();
        // One RANGE entry per array slot in array order, so a value that appears twice yields two
        // entries.
        for (var index : indices)
        {
            // Start is opened with downward false and end with downward true. Each pair is new for
            // every index, so no two entries share a cursor.
            var start = Cursor3.open(false, constant8(), null);
            var end = Cursor3.open(true, constant9(), null);
            numbers.add(new Slot5(SlotKind.RANGE, index, null, start, end));
        }
        // The kinds to expand, FIXED in slot 0 and VARIABLE in slot 1.
        SlotKind values[] = new SlotKind[intConstant10()];
        values[0] = SlotKind.FIXED;
        values[1] = SlotKind.VARIABLE;
        for (var value : values)
        {
            // FIXED cursors are always downward; VARIABLE ones are downward only when the
            // secondary table is being built.
            boolean downward = value == SlotKind.FIXED || !primary;
            // Both bounds are inclusive, from intConstant11() up to intConstant12().
            for (var index = intConstant11(); index <= intConstant12(); index++)
            {
                // FIXED opens at constant13(), other kinds at constant8(), the same value the
                // RANGE start cursors use.
                var off =
                        Cursor3.open(downward, value == SlotKind.FIXED ? constant13() : constant8(),
                        null);
                // Only indices from 0 to intConstant14() are moved; any other index keeps the
                // cursor at its opening position.
                if (index >= 0 && index <= intConstant14())
                {
                    // offset(index) computes the target from the freshly opened cursor, and seekTo
                    // moves there without a counter.
                    off = off.seekTo(off.offset(index), null);
                }
                // seekTo may return null, and then that index is left out, so the table can
                // have gaps in index order.
                if (off != null)
                    numbers.add(new Slot5(value, index, off, null, null));
            }
            // A second pass for the same kind uses the two-argument open and starts at 0. Its
            // entries follow the first pass's, so one index can appear twice for a kind.
            for (var index = 0; index <= intConstant12(); index++)
            {
                var off = Cursor3.open(downward, null);
                // Index 0 and any index above intConstant15() keep the unmoved cursor.
                if (index >= 1 && index <= intConstant15())
                    off = off.seekTo(off.offset(index), null);
                if (off != null)
                    numbers.add(new Slot5(value, index, off, null, null));
            }
        }
        // List.copyOf gives an unmodifiable list and rejects nulls; each element added is a new
        // Slot5, so none is null.
        return List.copyOf(numbers);
    }


    // Resolves each encoded constant once and caches the value or the linkage failure per cell.
    private static final class ConstantLinkage {
        /**
         * Seventeen cells, 0 to 16: cell 1 holds the bootstrap handle and each other cell one
         * constant.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(17);

        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first store into an empty cell wins, so threads racing on one constant all return
         * the same record.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on every call instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2]. Errors pass through, and
         * other Throwables become BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }

                Object requested = arguments[2];
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(requested)) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take Lookup first and at least two parameters, matching the
                // lookup, name, type layout of the argument array.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Class<?> requested = (Class<?>) arguments[2];
                Object made = bootstrap.invokeWithArguments(arguments);
                // identity(requested) converts the result to the requested class, so a long
                // constant must come back as a Long. A mismatch surfaces as BootstrapMethodError.
                return java.lang.invoke.MethodHandles.identity(requested).invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective failure to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError, or returns a LinkageError cause unchanged.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Cell 0, the index given to the NONE entry. It is decoded on first use, and the value or
     * LinkageError is cached.
     */
    private static int constant0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "a", int.class, -3041842143859669953L, -793329366};
                linked = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Resolves ConstantDecoder's static method "a" once into cell 1; each constant needs it on
     * first use, so a failure here is shared by all of them.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                Object resolved = MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType());
                linked = ConstantLinkage.keep(1, resolved, null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, requested class, a long and an int, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Cell 2, the length of the RANGE index array.
     */
    private static int intConstant1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "b", int.class, -1684154403533033349L, -1260669061};
                linked = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 3, the index stored in slot 0 of that array.
     */
    private static int constant2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "c", int.class, -6565711541643911962L, 792818924};
                linked = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 4, the array slot that receives index 1; it must be below intConstant1().
     */
    private static int constant3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "d", int.class, 4369376350216027740L, 18210794};
                linked = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 5, the array slot that receives constant5().
     */
    private static int constant4() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "a", int.class, -6959160554057294711L, 1529223240};
                linked = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 6, an index value for the RANGE entries.
     */
    private static int constant5() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "b", int.class, -1401720909932588129L, 1339262980};
                linked = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 7, the array slot that receives constant7().
     */
    private static int constant6() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "c", int.class, 1984348375889603301L, 1054350295};
                linked = ConstantLinkage.keep(7, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 8, an index value for the RANGE entries.
     */
    private static int constant7() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "d", int.class, 4740557110570503894L, -578409983};
                linked = ConstantLinkage.keep(8, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 9, a long opening position shared by RANGE start cursors and cursors of kinds other
     * than FIXED.
     */
    private static long constant8() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "c", long.class, 4015718296170446427L, -1491095789};
                linked = ConstantLinkage.keep(9, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    /**
     * Cell 10, the long opening position of each RANGE end cursor.
     */
    private static long constant9() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "d", long.class, 4553771037550844553L, 430046499};
                linked = ConstantLinkage.keep(10, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    /**
     * Cell 11, the length of the kinds array the per-kind loops walk.
     */
    private static int intConstant10() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "b", int.class, 1251249518602068755L, -63806361};
                linked = ConstantLinkage.keep(11, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(11, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 12, the inclusive lower bound of the first per-kind loop.
     */
    private static int intConstant11() {
        ConstantLinkage linked = ConstantLinkage.cells.get(12);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "d", int.class, -5036792005045098257L, 1147781923};
                linked = ConstantLinkage.keep(12, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(12, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 13, the inclusive upper bound of both per-kind loops.
     */
    private static int intConstant12() {
        ConstantLinkage linked = ConstantLinkage.cells.get(13);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "a", int.class, 4506239196557982851L, -1166203053};
                linked = ConstantLinkage.keep(13, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(13, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 14, the long opening position of FIXED cursors in the first per-kind loop.
     */
    private static long constant13() {
        ConstantLinkage linked = ConstantLinkage.cells.get(14);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "b", long.class, 7782565578286518274L, 1279233817};
                linked = ConstantLinkage.keep(14, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(14, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    /**
     * Cell 15, the highest index whose cursor the first per-kind loop moves.
     */
    private static int intConstant14() {
        ConstantLinkage linked = ConstantLinkage.cells.get(15);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "a", int.class, 7519003283288452263L, 571578673};
                linked = ConstantLinkage.keep(15, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(15, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 16, the highest index whose cursor the second per-kind loop moves.
     */
    private static int intConstant15() {
        ConstantLinkage linked = ConstantLinkage.cells.get(16);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "b", int.class, 7877393809593682420L, 476612998};
                linked = ConstantLinkage.keep(16, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(16, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

}
