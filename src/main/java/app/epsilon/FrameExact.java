/*
 * A frame shape defined by a single float offset. `of` derives the offset from a width and an
 * anchor. `scale` turns a scale into a YawRanges result, and `matches` compares offsets bit for
 * bit. Each numeric constant used by this math comes from a private accessor that reads a slot in
 * the nested Linker's shared array. On first use the slot is resolved through the static method
 * "a" on Bootstraps. Whichever value or LinkageError is stored first stays there, so a failed
 * resolution is rethrown on every later call rather than retried.
 */
package app.epsilon;

import java.lang.invoke.MethodHandles;

public record FrameExact(float offset) implements Shape3 {
    /**
     * Snaps the pivot constant against width and anchor, then subtracts width. For example, if
     * snap returns 7.5 and width is 5, shifted is 2.5 and the record stores offset -2.5. A shift
     * equal to the zero constant yields the shared Shape3.DEFAULT instead of a new record.
     */
    public static Shape3 of(float width, float anchor) {
        float shifted = (float) MathHelper.snap(pivot(), width, anchor) - width;
        return shifted == zero() ? Shape3.DEFAULT : new FrameExact(-shifted);
    }
    @Override
    public YawRanges scale(float scale) {
        // The summed magnitudes are passed as the third argument to both ranges built below. For
        // example, scale -3 and offset 1.5 give 4.5.
        double lateral = Math.abs(scale) + Math.abs(offset);
        // The two bound constants do not depend on offset, so this base range is the same for
        // every record at a given scale.
        var direct = YawRanges.between(lowBound(), highBound(), lateral);
        // Float != is true for a NaN offset, so NaN takes the extra-range path.
        if (offset != identityOffset()) {
            var range = FloatSumRanges.boundsAround(scale, offset);
            // A null result from boundsAround means no second range, and only the direct range is
            // returned.
            if (range != null) {
                // Mirrors the bounds around scale, with the high bound producing the low end. For
                // example, scale 10 with bounds [2, 3] gives 7 to 8. Scale is widened to double
                // before subtracting, so the difference is not rounded to float.
                var remapped = YawRanges.between((double) scale - range[1], (double) scale - range[0], lateral);
                return direct.combine(remapped);
            }
            return direct;
        }
        return direct;
    }
    @Override
    public float length() {
        // Returns the zero constant whatever the offset.
        return zero();
    }
    @Override
    public boolean matches(Shape3 frame) {
        // Comparing raw bits makes 0.0 and -0.0 differ and lets two NaNs with identical bits
        // match, unlike float ==. A null argument reaches the `case null` branch instead of
        // throwing.
        return switch (frame) {
            case FrameExact(float otherOffset)
                when Float.floatToRawIntBits(otherOffset) == Float.floatToRawIntBits(offset) ->
                true;
        case null, default ->
            false;
        };
    }

    /**
     * Slot 0 holds the pivot. If the slot is empty, `constant` runs the bootstrap handle with this
     * class's lookup, a name, the result type and two numeric arguments. `keep` returns whatever
     * entry won the race, and `get` rethrows a stored error.
     */
    private static double pivot() {
        Linker linkage = Linker.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linker.keep(0, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -5454204572507925435L, 1433564482), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(0, null, error);
            }
        }
        return (double) linkage.get();
    }
    /**
     * Slot 1 holds the bootstrap handle that every other accessor needs. Reflective lookup
     * failures are turned into a LinkageError by `failure` so they can be cached like any other
     * error.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linker linkage = Linker.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(app.epsilon.Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linker.keep(1, null, Linker.failure(failure));
            } catch (LinkageError error) {
                linkage = Linker.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }
    /**
     * The parameter order matches the arguments each accessor passes to `constant`: lookup, name,
     * type, long, int.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[] {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.Class.class,
            long.class,
            int.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);
    }
    /**
     * Slot 2 holds a float constant used both as the no-shift marker in `of` and as the return
     * value of `length`.
     */
    private static float zero() {
        Linker linkage = Linker.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linker.keep(2, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, 3686495505456186408L, -2060403376), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(2, null, error);
            }
        }
        return (float) linkage.get();
    }
    private static int guard() {
        Linker linkage = Linker.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linker.keep(3, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3939606964784587734L, 31526672), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(3, null, error);
            }
        }
        return (int) linkage.get();
    }
    private static int flagA() {
        Linker linkage = Linker.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linker.keep(4, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -4207806406261959780L, -832912768), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(4, null, error);
            }
        }
        return (int) linkage.get();
    }
    private static int flagB() {
        Linker linkage = Linker.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linker.keep(5, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -402475796853864769L, -754489506), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(5, null, error);
            }
        }
        return (int) linkage.get();
    }
    private static int flagD() {
        Linker linkage = Linker.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linker.keep(6, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3967018999306166191L, 39724967), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(6, null, error);
            }
        }
        return (int) linkage.get();
    }
    /**
     * Slots 7 and 8 hold the low and high bounds of the direct range in `scale`.
     */
    private static double lowBound() {
        Linker linkage = Linker.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linker.keep(7, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -1669240658356099025L, 2074795489), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(7, null, error);
            }
        }
        return (double) linkage.get();
    }
    private static double highBound() {
        Linker linkage = Linker.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linker.keep(8, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 2619211016323528851L, -2060403376), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(8, null, error);
            }
        }
        return (double) linkage.get();
    }
    /**
     * Slot 9 holds the offset value at which `scale` skips the extra range.
     */
    private static float identityOffset() {
        Linker linkage = Linker.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linker.keep(9, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, 3861809156612334587L, 2074795489), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(9, null, error);
            }
        }
        return (float) linkage.get();
    }

    // Caches, per cell, a constant resolved through the bootstrap method or the error that resolving it raised.
    private static final class Linker
    {
        /**
         * One slot per accessor index, 0 through 9. An index outside that span throws
         * IndexOutOfBoundsException.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linker>(10);
        final Object value;
        final LinkageError error;

        Linker(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so a later resolution never replaces an earlier
         * one. The re-read returns the stored winner.
         */
        static Linker keep(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new Linker(value, error));
            return cells.get(index);
        }

        /**
         * A non-null error takes precedence, so a cell holding an error never yields a value.
         */
        Object get()
        {
            if (this.error != null)
                throw this.error;

            return this.value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals parameters[2].
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle handle, Object... parameters)
        {
            Object result;
            try {
                result = handle.invokeWithArguments(parameters);

                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(parameters[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }

            return result;
        }

        /**
         * Rejects handles whose first parameter is not a Lookup or that take fewer than two
         * parameters. It then runs the result through an identity handle typed by parameters[2],
         * so a result that cannot convert to the requested type fails there and is wrapped.
         */
        static Object constant(java.lang.invoke.MethodHandle handle, Object... parameters)
        {
            Object result;
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                result = java.lang.invoke.MethodHandles.identity(Class.class.cast(parameters[2])).invoke(handle.invokeWithArguments(parameters));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }

            return result;
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps to the matching
         * linkage error, defaulting to IncompatibleClassChangeError, with the original cause, or
         * the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException e)
        {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

            LinkageError result = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException)
                result = new IllegalAccessError(e.getMessage());

            if (e instanceof NoSuchMethodException)
                result = new NoSuchMethodError(e.getMessage());

            if (e instanceof NoSuchFieldException)
                result = new NoSuchFieldError(e.getMessage());

            result.initCause(e.getCause() == null ? e : e.getCause());

            return result;
        }

        /**
         * The unchecked cast is erased, so any throwable, including a checked one, is rethrown
         * without a throws clause. The method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
        {
            throw (T) throwable;
        }
    }

}
