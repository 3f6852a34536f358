/*
 * A frame shape given by a center and a half-width. `scale` runs three reach tests and, if any
 * passes, returns a YawRanges spanning the center minus the widest active lower extent to the
 * center plus the widest active upper extent. Otherwise it returns the empty result. `matches`
 * requires an exactly equal half-width and either an equal center or, when this center is the zero
 * constant, a center within a tiny scale-relative threshold. Every numeric constant comes from a
 * private accessor backed by the nested Linker's array of write-once slots, resolved on first use
 * through Bootstraps.a.
 */
package app.epsilon;

import java.lang.invoke.MethodHandles;

public record FrameRange(float center, float halfWidth) implements Shape3 {
    /**
     * Resolved during class initialization, so a failure in slot 0 or slot 1 is thrown from
     * initialization. Later uses of the class then fail as well.
     */
    private static final double BASE_VALUE = baseValue();

    @Override
    public YawRanges scale(float scale) {
        // An invalid scale and half-width pair returns the empty result before any constant beyond
        // those in the tests is touched.
        if (!Angles.isValid(scale, halfWidth)) {
            return YawRanges.from(HiddenTurn.NONE);
        }
        double baseCenter = center;
        // The margin is taken from the same magnitude sum that becomes the range's third argument.
        // For example, scale -2 and center 3 give margin(5.0).
        double exactCenter = Angles.margin(Math.abs(scale) + Math.abs(baseCenter));
        double scaledHalf = Angles.spread(scale, halfWidth);
        // The difference is computed in float and then wrapped. The test passes when the wrapped
        // gap fits within the tolerance constant plus the margin.
        boolean tolerated = Math.abs(MathHelper.wrapAngle(scale - halfWidth)) <= tolerance() + exactCenter;
        // The negative test uses a fixed direction of 1, while the positive test uses the mode
        // constant.
        boolean negative = Angles.reaches(scale, halfWidth, 1);
        boolean positive = Angles.reaches(scale, halfWidth, mode());
        // At least one test must pass, because otherwise every extent below would be a
        // placeholder.
        if (!tolerated && !negative && !positive) {
            return YawRanges.from(HiddenTurn.NONE);
        }
        // A failed test contributes a placeholder constant instead of its own extent, so the
        // maxima below depend on which tests passed.
        double below = tolerated ? exactCenter : fallback();
        // The negative side adds the offsetPlus constant to the scaled half-width on the lower end
        // only. The positive side adds plusHigh on the upper end only.
        double negativeBelow = negative ? offsetPlus() + scaledHalf : unbounded();
        double positiveBelow = positive ? scaledHalf : unbounded();
        // Each end takes the largest of its three candidates. For example, with center 3, a chosen
        // lower extent of 0.5 and a chosen upper extent of 0.8, the range runs from 2.5 to 3.8.
        return YawRanges.between(baseCenter - Math.max(below, Math.max(negativeBelow, positiveBelow)),
                baseCenter + Math.max(tolerated ? exactCenter : noneLow(),
                Math.max(negative ? scaledHalf : noneHigh(), positive ? plusHigh() + scaledHalf : fallback())),
                Math.abs(scale) + Math.abs(baseCenter));
    }
    @Override
    public float length() {
        // The center is used directly as the length.
        return center;
    }
    /**
     * Keeps the half-width and replaces only the center with the zero-center constant.
     */
    public FrameRange machineEpsilon() {
        return new FrameRange(zeroCenter(), halfWidth);
    }
    /**
     * Takes the smaller of the ulp of |scale| and the ulp just below it, which differ only at
     * powers of two. For example, at |scale| = 1 they are 2^-23 and 2^-24, so m is 2^-24. A NaN
     * scale makes m NaN, so only the equality test can pass.
     */
    public static boolean nearlyEqual(float quantity, float scale) {
        float abs = Math.abs(scale);
        float m = Math.min(Math.ulp(abs), Math.ulp(Math.nextDown(abs)));
        // Succeeds on an exact match with the zero constant, or when |quantity| is under both the
        // minAbs constant and m divided by the divisor constant.
        return quantity == zeroValue() || Math.abs(quantity) < Math.min(minAbs(), m / divisor());
    }
    @Override
    public boolean matches(Shape3 frame) {
        // Half-widths are compared with ==, so NaN never matches and -0.0 equals 0.0. The relaxed
        // center test applies only when this record's center is the zero constant and measures the
        // other center against this half-width, so a.matches(b) can differ from b.matches(a). A
        // null argument fails the instanceof test.
        return frame instanceof FrameRange r && r.halfWidth == halfWidth
                && (r.center == center || center == zeroValue() && nearlyEqual(r.center, halfWidth));
    }

    /**
     * Slot 0 is filled eagerly through BASE_VALUE.
     */
    private static double baseValue() {
        Linker linkage = Linker.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linker.keep(0, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 9001859067537047421L, 1748374922), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(0, null, error);
            }
        }
        return (double) linkage.get();
    }
    /**
     * Slot 1 caches the bootstrap handle. A reflective failure is stored as a LinkageError, so
     * every accessor then fails with that same error.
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
     * Must match the argument order each accessor passes to `constant`, or the invocation fails
     * and is wrapped in BootstrapMethodError.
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
     * Slot 2 holds the fixed tolerance added to the margin in the tolerated test.
     */
    private static double tolerance() {
        Linker linkage = Linker.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linker.keep(2, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -6304203211495179372L, 776746786), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(2, null, error);
            }
        }
        return (double) linkage.get();
    }
    private static int guard() {
        Linker linkage = Linker.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linker.keep(3, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 3333044521319083946L, -723427583), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(3, null, error);
            }
        }
        return (int) linkage.get();
    }
    /**
     * Slot 4 holds the direction argument for the positive reach test.
     */
    private static int mode() {
        Linker linkage = Linker.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linker.keep(4, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -119458515085782850L, 339640192), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(4, null, error);
            }
        }
        return (int) linkage.get();
    }
    private static int flag() {
        Linker linkage = Linker.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linker.keep(5, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4977930689474913358L, -1943166229), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(5, null, error);
            }
        }
        return (int) linkage.get();
    }
    private static int flagAlt() {
        Linker linkage = Linker.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linker.keep(6, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1267237063442851627L, 1414455879), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(6, null, error);
            }
        }
        return (int) linkage.get();
    }
    /**
     * Slot 7 holds the placeholder used in both the lower candidate for a failed tolerated test
     * and the upper candidate for a failed positive test.
     */
    private static double fallback() {
        Linker linkage = Linker.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linker.keep(7, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 8434908167719705277L, -1904151127), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(7, null, error);
            }
        }
        return (double) linkage.get();
    }
    private static int sideMarker() {
        Linker linkage = Linker.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linker.keep(8, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4767753048908923360L, -1930353736), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(8, null, error);
            }
        }
        return (int) linkage.get();
    }
    /**
     * Slot 9 holds the extra lower extent on the negative side.
     */
    private static double offsetPlus() {
        Linker linkage = Linker.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linker.keep(9, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -8006460946320158229L, -2069395852), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(9, null, error);
            }
        }
        return (double) linkage.get();
    }
    /**
     * Slot 10 holds the lower placeholder for failed negative or positive tests.
     */
    private static double unbounded() {
        Linker linkage = Linker.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linker.keep(10, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -3347810262565755084L, 2052665712), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(10, null, error);
            }
        }
        return (double) linkage.get();
    }
    /**
     * Slots 11 and 12 hold the upper placeholders for failed tolerated and negative tests.
     */
    private static double noneLow() {
        Linker linkage = Linker.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linker.keep(11, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -1910506514596733533L, 2133405071), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(11, null, error);
            }
        }
        return (double) linkage.get();
    }
    private static double noneHigh() {
        Linker linkage = Linker.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linker.keep(12, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -4588870159919258729L, 151872133), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(12, null, error);
            }
        }
        return (double) linkage.get();
    }
    /**
     * Slot 13 holds the extra upper extent on the positive side.
     */
    private static double plusHigh() {
        Linker linkage = Linker.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linker.keep(13, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 1107301561002126593L, 1598301721), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(13, null, error);
            }
        }
        return (double) linkage.get();
    }
    /**
     * Slot 14 holds the center used by `machineEpsilon`.
     */
    private static float zeroCenter() {
        Linker linkage = Linker.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linker.keep(14, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, -7941909678299830085L, 766785253), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(14, null, error);
            }
        }
        return (float) linkage.get();
    }
    /**
     * Slot 15 holds the value that both `nearlyEqual` and `matches` treat as zero.
     */
    private static float zeroValue() {
        Linker linkage = Linker.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linker.keep(15, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, -456271981570836072L, 1414455879), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(15, null, error);
            }
        }
        return (float) linkage.get();
    }
    /**
     * Slots 16 and 17 hold the absolute cap and the ulp divisor for `nearlyEqual`.
     */
    private static float minAbs() {
        Linker linkage = Linker.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linker.keep(16, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, 7041201450510369720L, -611845407), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(16, null, error);
            }
        }
        return (float) linkage.get();
    }
    private static float divisor() {
        Linker linkage = Linker.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linker.keep(17, Linker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, 8270451294083269833L, -1777647121), null);
            } catch (LinkageError error) {
                linkage = Linker.keep(17, null, error);
            }
        }
        return (float) linkage.get();
    }

    // Caches, per cell, a constant resolved through the bootstrap method or the error that resolving it raised.
    private static final class Linker
    {
        /**
         * Eighteen slots, one per accessor index 0 through 17, shared by every instance of this
         * record.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linker>(18);
        final Object value;
        final LinkageError error;

        Linker(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry written to a slot survives, so two threads resolving at once both
         * receive the same stored entry.
         */
        static Linker keep(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new Linker(value, error));
            return cells.get(index);
        }

        /**
         * Throwing the cached error keeps a failed constant failing the same way on every call.
         */
        Object get()
        {
            if (this.error != null)
                throw this.error;

            return this.value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals the requested type, or
         * resolution fails. Errors other than those raised inside stay wrapped in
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
         * Checks that the handle's first parameter is a Lookup and that it has at least two
         * parameters. The identity handle typed by parameters[2] then converts the bootstrap
         * result, so a mismatch fails here.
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
         * Preserves an existing LinkageError cause. Otherwise it picks the linkage error matching
         * the reflective exception type and chains the cause, or the exception itself when there
         * is none.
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
         * Generic erasure turns the cast into a no-op, so checked throwables escape without being
         * declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
        {
            throw (T) throwable;
        }
    }

}
