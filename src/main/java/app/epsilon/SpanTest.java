/*
 * Tests single points and boxes against a region given by source, target, the min, max and origin
 * coordinates and bounds. Every check goes through Translator.overlapsCell with this instance as
 * the last argument. run adds one run to progress when it is set. matchesBox may also wait on two
 * lazily resolved constants cached per slot in ConstantLinkage.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

/**
 * Matcher that tests points and boxes against a projected region and passes itself to
 * Translator as the last argument.
 */
record SpanTest(Palette source, MeshData target, float minX, float minY, float maxX, float maxY,
                float originX, float originY, double[] bounds, StepCounter progress) implements Matcher, Runnable {
    /**
     * Does nothing when progress is null.
     */
    @Override public void run() { if (progress != null) progress.addRuns(1); }

    @Override
    public boolean matches(Vec3 point) {
        // A point is checked as a zero-size box whose min and max both equal its x, y and z.
        return Translator.overlapsCell(
                source,
                target,
                minX,
                minY,
                maxX,
                maxY,
                originX,
                originY,
                new BoundingBox2(point.x(), point.x(), point.y(), point.y(), point.z(), point.z()),
                bounds,
                this
        );
    }

    @Override
    public Boolean matchesBox(BoundingBox2 box) {
        // Same call as matches, with the caller's box passed through unchanged.
        boolean match = Translator.overlapsCell(
                source,
                target,
                minX,
                minY,
                maxX,
                maxY,
                originX,
                originY,
                box,
                bounds,
                this
        );
        // Spins until the decoded release constant reads zero.
        if (match && holdGate() == 0) {
            // Both gate values are cached after first resolution, so each check reads the same
            // stored value. A failed resolution throws out of the method.
            while (releaseGate() != 0) {
            }
        }
        // An overlap gives null rather than TRUE, and no overlap gives FALSE, so callers must
        // handle a null result.
        return match ? null : Boolean.FALSE;
    }

    /**
     * holdGate uses slot 0, the bootstrap handle slot 1 and releaseGate slot 2.
     */
    private static int holdGate() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) try { linked = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1378243789935861158L, 2078987866), null); } catch (LinkageError fault) { linked = ConstantLinkage.keep(0, null, fault); }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        // A reflective failure is converted by failure and cached, so every later lookup rethrows
        // the same error.
        if (linked == null) try { linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null); } catch (ReflectiveOperationException fault) { linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(fault)); } catch (LinkageError fault) { linked = ConstantLinkage.keep(1, null, fault); }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] types = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.Class.class, long.class, int.class};
        return java.lang.invoke.MethodType.methodType(Object.class, types);
    }

    private static int releaseGate() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) try { linked = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3043048324120818494L, -140694096), null); } catch (LinkageError fault) { linked = ConstantLinkage.keep(2, null, fault); }
        return (int) linked.get();
    }

    // Caches lazily bootstrapped constants together with any linkage failure.
    private static final class ConstantLinkage {
        /**
         * Three slots, one for each cached constant or handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        static ConstantLinkage keep(int ordinal, Object value, LinkageError error) {
            // Only the first entry stored survives. A thread that loses the race returns the
            // winner's entry.
            cells.compareAndSet(ordinal, null, new ConstantLinkage(value, error));
            return cells.get(ordinal);
        }

        Object get() {
            // A stored failure is rethrown on each call, so resolution is never retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }

        static Object constant(java.lang.invoke.MethodHandle handle, Object... args) {
            try {
                // Errors pass through, other throwables become BootstrapMethodError, and a result
                // that doesn't convert to the type in args[2] is rejected.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }

        static LinkageError failure(ReflectiveOperationException fault) {
            // The exception type picks the matching LinkageError subclass, defaulting to
            // IncompatibleClassChangeError.
            if (fault.getCause() instanceof LinkageError) return (LinkageError) fault.getCause();
            LinkageError error = new IncompatibleClassChangeError(fault.getMessage());
            if (fault instanceof IllegalAccessException) error = new IllegalAccessError(fault.getMessage());
            if (fault instanceof NoSuchMethodException) error = new NoSuchMethodError(fault.getMessage());
            if (fault instanceof NoSuchFieldException) error = new NoSuchFieldError(fault.getMessage());
            error.initCause(fault.getCause() == null ? fault : fault.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable fault) throws T { throw (T) fault; }
    }
}
