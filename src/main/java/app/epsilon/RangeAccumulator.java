/*
 * Plotter that ignores shape cells and only folds ranges passed to accumulate into a caller-owned
 * two-slot array, lowering extremes[0] and raising extremes[1]. For a reversed sampler whose inner
 * set is a SortedPointSet, it steps through the range and folds metric values. In every other case
 * it folds the two range ends taken modulo period. The step and threshold come from constant
 * methods that resolve through a bootstrap handle once and cache the value or the failure in this
 * class's own ConstantLinkage cells.
 */
package app.epsilon;

/**
 * {@link Plotter} that folds the minimum and maximum of a range into
 * {@code extremes[0]} and {@code extremes[1]}. {@link #pushSegment} and
 * {@link #pushFlat} are no-ops.
 *
 * <p>{@link #close()} calls
 * {@link app.epsilon.StepCounter#recordAl()} on the wrapped counters.</p>
 */
class RangeAccumulator implements Plotter {


    /** {@link StepCounter} the accumulator wraps. */
    @Override
    public StepCounter world() { return world; }
    /**
     * May be null; close checks for that, while accumulate passes it to the sampler and the metric
     * as given.
     */
    private final StepCounter         world;
    /**
     * The sampler accumulate actually reads, fixed at construction; its reversed flag and its
     * inner set pick the folding path.
     */
    private final TransformedSegment sampler;
    /**
     * Shared with the caller, not copied: index 0 is the running minimum and index 1 the running
     * maximum. It needs at least two slots, and its starting values act as the bounds a range must
     * pass to change them.
     */
    private final long[]               extremes;
    /**
     * Modulus for the position fold; a period of zero makes accumulate throw ArithmeticException
     * on the modulo path.
     */
    private final long                 period;

    RangeAccumulator(StepCounter world, TransformedSegment sampler,
            long[] extremes, long period) {
        this.world    = world;
        this.sampler  = sampler;
        this.extremes = extremes;
        this.period   = period;
    }

    @Override
    public void close() {
        // Without counters there is nothing to record, so close does nothing.
        if (world != null) {
            world.recordAl();
        }
    }

    @Override public void pushSegment(ShapeFunction shape, Axis axis, long from, long to,
            Axis crossAxis, long crossFrom, long crossTo) {}
    @Override public void pushFlat(ShapeFunction shape, Axis axis,
            long from, long to, float plane) {}

    @Override
    public void accumulate(Sampler source, long from, long to) {
        // Reversed samplers over a sorted point set are folded by value;
        // all others fold the range positions modulo the period.
        if (sampler.reversed()) {
            if (constantInt0() == 0) {
                for (; constantInt1() != 0; ) ;
            }
            // A reversed sampler over any other inner set falls through to the modulo fold below.
            if (sampler.inner() instanceof SortedPointSet) {
                if (constantInt2() == 0) {
                    for (; constantInt1() != 0; ) ;
                }
                // Visits from and then every constantLong3 positions after it, as long as t stays
                // at or below to.
                for (long t = from; t <= to; t += constantLong3()) {
                    // Maps the position through the sampler and then through its metric, both with
                    // this accumulator's counters, to get the value that is folded.
                    long ticks = sampler.metric().valueAt(
                        sampler.valueAt(t, this.world), this.world);
                    // Values below the constantLong4 cutoff are skipped, so they can never lower
                    // the minimum.
                    if (ticks < constantLong4()) continue;
                    // The two checks are independent, so one value can update both ends of the
                    // array.
                    if (ticks < extremes[0]) extremes[0] = ticks;
                    if (ticks > extremes[1]) extremes[1] = ticks;
                }
                // Returning here keeps the sorted path from also running the modulo fold.
                return;
            }
        }
        // Only the two ends are reduced. Java's % keeps the sign of the dividend, so a negative
        // from gives a negative t0. For example, from=25, to=37, period=10 gives t0=5 and t1=7.
        long t0 = from % period;
        long t1 = to   % period;
        lower: {
            // extremes[0] only ever decreases: with t0=5, it is set only if it currently exceeds
            // 5.
            if (t0 < extremes[0]) {
                if (constantInt2() == 0) {
                    for (; constantInt0() != 0; ) ;
                }
                extremes[0] = t0;
                if (constantInt5() != 0) break lower;
            }
            for (; constantInt1() != 0; ) ;
        }
        // extremes[1] only ever increases: with t1=7, it is set only if it is currently below 7.
        if (t1 > extremes[1]) {
            if (constantInt2() == 0) {
                for (; constantInt0() != 0; ) ;
            }
            extremes[1] = t1;
            if (constantInt5() != 0) return;
        }
        for (; constantInt5() != 0; ) ;
    }

    /**
     * Returns the int in cell 0, resolving it on first use through the bootstrap handle with
     * Integer.TYPE as the expected type and two fixed numeric arguments; a failure is cached and
     * rethrown by get.
     */
    private static int constantInt0() {
        ConstantLinkage g = ConstantLinkage.cells.get(0);
        if (g == null) {
            try {
                g = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", Integer.TYPE, -2288400327895407030L, 488945176), null);
            } catch (LinkageError t) {
                g = ConstantLinkage.keep(0, null, t);
            }
        }
        // The cell holds a boxed Integer, so this cast unboxes it.
        return (int) g.get();
    }

    /**
     * Caches the handle to ConstantDecoder.a in cell 1; every constant method of this class
     * fetches it through here.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        ConstantLinkage bm = ConstantLinkage.cells.get(1);
        if (bm == null) {
            try {
                bm = ConstantLinkage.keep(1,
                    java.lang.invoke.MethodHandles.lookup().findStatic(
                        ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                // Reflective lookup failures are converted by failure into the matching
                // LinkageError, so they are cached like any other failure.
                bm = ConstantLinkage.keep(1, null, ConstantLinkage.failure(t));
            } catch (LinkageError t) {
                bm = ConstantLinkage.keep(1, null, t);
            }
        }
        return (java.lang.invoke.MethodHandle) bm.get();
    }

    /**
     * Unlike Plotter's, this signature takes a long after the Class and returns Object, matching
     * the long arguments that the constants here pass.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] p = { java.lang.invoke.MethodHandles.Lookup.class,
            String.class, Class.class,
            long.class, int.class };
        return java.lang.invoke.MethodType.methodType(Object.class, p);
    }

    /**
     * Same lazy resolution as constantInt0, but for cell 2.
     */
    private static int constantInt1() {
        ConstantLinkage g = ConstantLinkage.cells.get(2);
        if (g == null) {
            try {
                g = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", Integer.TYPE, 5810343119192449143L, 1076047366), null);
            } catch (LinkageError t) {
                g = ConstantLinkage.keep(2, null, t);
            }
        }
        return (int) g.get();
    }

    /**
     * Cell 3, resolved the same way.
     */
    private static int constantInt2() {
        ConstantLinkage g = ConstantLinkage.cells.get(3);
        if (g == null) {
            try {
                g = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", Integer.TYPE, 615974758649044241L, -428000013), null);
            } catch (LinkageError t) {
                g = ConstantLinkage.keep(3, null, t);
            }
        }
        return (int) g.get();
    }

    /**
     * Cell 4, with Long.TYPE expected; accumulate uses it as the step of the sorted walk.
     */
    private static long constantLong3() {
        ConstantLinkage g = ConstantLinkage.cells.get(4);
        if (g == null) {
            try {
                g = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", Long.TYPE, -1654063408227722969L, -1046427135), null);
            } catch (LinkageError t) {
                g = ConstantLinkage.keep(4, null, t);
            }
        }
        return (long) g.get();
    }

    /**
     * Cell 5, a long; accumulate uses it as the lower cutoff for folded values.
     */
    private static long constantLong4() {
        ConstantLinkage g = ConstantLinkage.cells.get(5);
        if (g == null) {
            try {
                g = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", Long.TYPE, -8281723126268660760L, 1652675377), null);
            } catch (LinkageError t) {
                g = ConstantLinkage.keep(5, null, t);
            }
        }
        return (long) g.get();
    }

    /**
     * Cell 6, an int resolved the same way.
     */
    private static int constantInt5() {
        ConstantLinkage g = ConstantLinkage.cells.get(6);
        if (g == null) {
            try {
                g = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", Integer.TYPE, 2491752716618927517L, 1652675377), null);
            } catch (LinkageError t) {
                g = ConstantLinkage.keep(6, null, t);
            }
        }
        return (int) g.get();
    }

    /**
     * Declared here, it hides the ConstantLinkage member inherited from Plotter, so the slots
     * below index this class's seven cells, not the interface's two.
     */
    private static final class ConstantLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells
            = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int slot, Object value, LinkageError error) {
            // The first stored outcome wins; later keep calls return it unchanged.
            cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is thrown again on every read.
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget()
                        .type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap,
                Object... args) {
            try {
                // A handle whose first parameter is not a Lookup is rejected before it is called.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
                    .parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for args[2] converts it to that
                // type, unboxing for Integer.TYPE and Long.TYPE, so a mismatched value fails here.
                java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles
                    .identity((Class<?>) args[2]);
                return identity.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                // Errors pass through unchanged; other throwables become BootstrapMethodError, a
                // LinkageError, which the constant methods cache.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Picks the linkage error that matches the reflective exception, reusing an underlying
         * LinkageError when there is one.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the underlying cause when there is one, otherwise the exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
