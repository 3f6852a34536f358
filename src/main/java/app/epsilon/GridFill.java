/*
 * Samples a 2D grid, a 1D strip at a fixed second coordinate, or an indexed run of points, maps
 * each point through space, and paints the result into paint. The gradient path is used when
 * gradient is set, and a solid fill with solidValue otherwise. Activity checks, closing and the
 * step counter are all delegated to the wrapped cancel plotter, and every loop checks isActive
 * before each iteration. Loop strides and a fallback priority come from constants resolved on
 * first use and cached per slot in ConstantLinkage, so all instances share them.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

/**
 * Plotter that maps each sampled point through space, then paints it via painter into paint;
 * cancellation, finish and the step counter are all delegated to cancel.
 */
record GridFill(YawTransform space, BoxTransforms painter, MeshData paint, Axis gradient, long seed, float solidValue,
                Plotter cancel) implements Plotter {
    @Override
    public void pushSegment(ShapeFunction grid, Axis u, long min1, long max1, Axis v, long min2, long max2) {
        // Priority is read once per segment; a negative value turns off sample and priority
        // counting for every point in it.
        int id = grid.priority();
        // Both bounds are inclusive, and an active state stops the whole segment early. The
        // strides are fetched on every iteration but are resolved only once.
        for (long n1 = min1; n1 <= max1 && !isActive(); n1 += stepU()) {
            for (long n2 = min2; n2 <= max2 && !isActive(); n2 += stepV()) {
                Vec3 p = grid.member(u.cellMin(n1), u.cellMax(n1), v.cellMin(n2), v.cellMax(n2));
                StepCounter w = world();
                // The counter is read again for each point, and counting happens before mapping,
                // so points that space rejects are still counted.
                if (w != null && id >= 0) { w.addSamples(1); w.addPriority(id); }
                p = space.map(p);
                // A null from space skips painting for this point only; the loop goes on.
                if (p == null) continue;
                // painter.transform is applied to the mapped point on both paint paths, and cancel
                // is passed along to either one.
                if (gradient != null) Paint.gradient(painter.transform(p), paint, gradient, seed, cancel);
                else Paint.solid(painter.transform(p), paint, solidValue, cancel);
            }
        }
    }

    @Override
    public void pushFlat(ShapeFunction grid, Axis u, long min1, long max1, float coordinate) {
        // Mirrors pushSegment with one sampled axis; the second axis is a zero-width cell whose
        // bounds both equal coordinate.
        int id = grid.priority();
        for (long n1 = min1; n1 <= max1 && !isActive(); n1 += stepFlat()) {
            Vec3 p = grid.member(u.cellMin(n1), u.cellMax(n1), coordinate, coordinate);
            StepCounter w = world();
            if (w != null && id >= 0) { w.addSamples(1); w.addPriority(id); }
            p = space.map(p);
            if (p == null) continue;
            if (gradient != null) Paint.gradient(painter.transform(p), paint, gradient, seed, cancel);
            else Paint.solid(painter.transform(p), paint, solidValue, cancel);
        }
    }

    @Override
    public void accumulate(Sampler fn, long min, long max) {
        int id = fn.priority();
        StepCounter w = world();
        // The index stride reuses the constant of the inner grid loop. w is captured once before
        // the loop and handed to every pointAt call.
        for (long i = min; i <= max && !isActive(); i += stepV()) {
            Vec3 p = fn.pointAt(i, w);
            // A range with several indices counts under fn's priority. A single-index range such
            // as min=max=3 counts under fallbackId instead, and min>max never enters the loop.
            int cnt = (min < max) ? id : fallbackId();
            StepCounter m = world();
            // Unlike w, this counter is fetched again for each point.
            if (m != null && cnt >= 0) { m.addSamples(1); m.addPriority(cnt); }
            p = space.map(p);
            if (p == null) continue;
            if (gradient != null) Paint.gradient(painter.transform(p), paint, gradient, seed, cancel);
            else Paint.solid(painter.transform(p), paint, solidValue, cancel);
        }
    }

    @Override
    public boolean isActive() {
        return cancel.isActive();
    }

    @Override
    public void close() {
        cancel.close();
    }

    @Override
    public StepCounter world() {
        return cancel.world();
    }

    /**
     * Resolves slot 0 through the bootstrap handle on first call. A LinkageError is stored too, so
     * later calls rethrow it instead of retrying.
     */
    private static long stepU() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) try { linked = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -1650947291536358406L, 2088911822), null); } catch (LinkageError fault) { linked = ConstantLinkage.keep(0, null, fault); }
        return (long) linked.get();
    }

    private static long stepV() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) try { linked = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -1745625814602443074L, -2094139302), null); } catch (LinkageError fault) { linked = ConstantLinkage.keep(2, null, fault); }
        return (long) linked.get();
    }

    private static long stepFlat() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) try { linked = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -1550840489904316737L, -1438805555), null); } catch (LinkageError fault) { linked = ConstantLinkage.keep(3, null, fault); }
        return (long) linked.get();
    }

    private static int fallbackId() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) try { linked = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -7776394931410393943L, 1885255378), null); } catch (LinkageError fault) { linked = ConstantLinkage.keep(4, null, fault); }
        return (int) linked.get();
    }

    /**
     * Slot 1 holds the handle to ConstantDecoder.a with the signature from bootstrapType.
     * Reflective failures are turned into a LinkageError by failure and cached like any other
     * result.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) try { linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null); } catch (ReflectiveOperationException fault) { linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(fault)); } catch (LinkageError fault) { linked = ConstantLinkage.keep(1, null, fault); }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] types = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.Class.class, long.class, int.class};
        // The parameter list matches what constant passes: a lookup, a name, the requested type,
        // then a long and an int.
        return java.lang.invoke.MethodType.methodType(Object.class, types);
    }

    // Caches lazily bootstrapped constants together with any linkage failure.
    private static final class ConstantLinkage {
        /**
         * Five slots: 1 holds the bootstrap handle, and 0 and 2 to 4 hold the stride and id
         * constants.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        static ConstantLinkage keep(int ordinal, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored. If two threads resolve slot 2 at
            // once, the loser's result is dropped and both return the winner's entry.
            cells.compareAndSet(ordinal, null, new ConstantLinkage(value, error));
            return cells.get(ordinal);
        }

        Object get() {
            // A cached failure is thrown on every call, so a slot that failed once stays failed.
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
                // Rejects handles with fewer than two parameters or no leading Lookup. args[2] is
                // the requested type, and a result that doesn't convert to it ends up wrapped in
                // BootstrapMethodError. Errors pass through unchanged.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }

        static LinkageError failure(ReflectiveOperationException fault) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default, and the cause is chained.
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
