/*
 * Builds an immutable result from one sampling pass over a series. create decides whether sampling
 * may start, runs an AdaptiveSampler, and packages the sampler's accumulated samples, last vertex,
 * last time and an origin rebuilt from the samples, plus an Obstacle built from projected sample
 * points. Callers get null when sampling cannot start or when the sampler reports finished, and a
 * solution with no bounds and no obstacle when nothing was collected. Numeric settings and guard
 * values come from constants resolved lazily through a bootstrap method and cached in the nested
 * Linkage table, which every static helper here shares.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

final class PathSolution {
    /**
     * Resolved during class initialization through cell 0, so a failed resolution surfaces when
     * the class first initializes rather than at a later call.
     */
    static final int LIMIT = limitValue();

    /**
     * This is the sampler's own accumulator, passed by reference rather than copied, so later
     * changes to that buffer show through toSamples and isEmpty.
     */
    private final SampleBuffer samples;
    /**
     * Null when no samples were collected; otherwise the sampler's last vertex.
     */
    private final Vec3 bounds;
    /**
     * The sampler's last time, or defaultScale() when no samples were collected.
     */
    private final float scale;
    /**
     * The caller's current value when nothing was sampled; otherwise the value rebuilt from the
     * samples' keys and tags.
     */
    private final Either origin;
    /**
     * Null when fewer than two samples exist.
     */
    private final Obstacle result;

    private PathSolution(SampleBuffer samples, Vec3 bounds, float scale, Either origin, Obstacle result) {
        this.samples = samples;
        this.bounds = bounds;
        this.scale = scale;
        this.origin = origin;
        this.result = result;
    }

    /**
     * Returns null when the sampler cannot start or ends finished; otherwise returns a solution.
     * The quantity taken from current is shared by the sampler, the origin rebuild and
     * buildResult, so all three read keys against the same set.
     */
    static PathSolution create(
        Series series,
        Either current,
        Point32 baseline,
        MotionParams motion,
        Point32 reference,
        float threshold,
        StepCounter counters
    ) {
        FloatSet quantity = current.asQuantity();
        // A delayed run skips the intersector check below, so an unavailable intersector aborts
        // only a non-delayed run.
        boolean delayed = matchesCurrent(series, current);
        AdaptiveSampler sampler = new AdaptiveSampler(
            series,
            quantity,
            delayed,
            baseline,
            motion,
            reference,
            counters
        );

        // Guard loops spin until the linked constant reads zero.
        if (!delayed) {
            if (spinGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) {
                        break;
                    }
                }
            }
            // A non-delayed run needs the intersector; without it no sampling happens and the
            // caller gets null.
            if (!sampler.intersector.isAvailable()) {
                if (branchGuard() == 0) {
                    while (true) {
                        if (spinGuard() == 0) {
                            return null;
                        }
                    }
                }
                return null;
            }
        }

        // The checks below read the sampler's finished flag, accumulator, last vertex and last
        // time only after run() returns.
        sampler.run();
        // A finished sampler yields null, the same as an unavailable intersector, so callers
        // cannot tell the two cases apart by the return value.
        if (sampler.finished) {
            if (entryGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) {
                        return null;
                    }
                }
            }
            return null;
        }

        SampleBuffer blocker = sampler.accumulator;
        // An empty accumulator still yields a solution, with null bounds and result, the default
        // scale and the caller's current value as origin, so isEmpty() reports true for it.
        if (blocker.count == 0) {
            if (entryGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }
            return new PathSolution(blocker, null, defaultScale(), current, null);
        }

        // fromStartEnd receives the count along with the arrays because the arrays can be longer
        // than the filled part; with three samples it gets count 3.
        Either notch = Either.ofOther(quantity.fromStartEnd(blocker.keys, blocker.tags, blocker.count, counters));
        // A single sample gives no obstacle; two or more go through buildResult, with
        // series.start() passed as the budget for the point set.
        return new PathSolution(
            blocker,
            sampler.lastVertex,
            sampler.lastTime,
            notch,
            blocker.count == 1 ? null : buildResult(
                blocker,
                quantity,
                notch,
                sampler.intersector,
                threshold,
                series.start(),
                counters
            )
        );
    }

    /**
     * Returns true only when the series has a cursor, current equals it, and normalizing that
     * cursor changes it; a null cursor, an unequal value or an already normalized cursor gives
     * false. The guard branches do not change the answer, because both return paths return the
     * same matches value.
     */
    static boolean matchesCurrent(Series series, Either current) {
        Either predecessor = series.cursor();
        boolean matches;
        check: {
            if (predecessor != null) {
                if (entryGuard() == 0) {
                    while (true) {
                        if (spinGuard() == 0) {
                            break;
                        }
                    }
                }
                if (current.equals(predecessor)) {
                    if (entryGuard() == 0) {
                        while (true) {
                            if (exitGuard() == 0) {
                                break;
                            }
                        }
                    }
                    // equals is checked first, so normalize() is called only on a cursor already
                    // equal to current.
                    if (!predecessor.normalize().equals(predecessor)) {
                        if (branchGuard() == 0) {
                            while (true) {
                                if (branchGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        matches = true;
                        break check;
                    }
                }
            }
            // Reached for every non-matching case; depending on exitGuard, the false value returns
            // here or after the spin loop below.
            matches = false;
            if (exitGuard() != 0) {
                return matches;
            }
        }
        while (true) {
            if (spinGuard() == 0) {
                break;
            }
        }
        return matches;
    }

    /**
     * Receives at least two samples, since create handles a single sample itself. The working
     * arrays have exactly count entries, so the buffer's spare capacity is never projected.
     */
    private static Obstacle buildResult(
        SampleBuffer samples,
        FloatSet quantity,
        Either notch,
        Intersector intersector,
        float threshold,
        long budget,
        StepCounter counters
    ) {
        int count = samples.count;
        counted: {
            // counters is optional; when present it is charged with the sample count before any
            // projection work.
            if (counters != null) {
                if (entryGuard() == 0) {
                    while (true) {
                        if (spinGuard() == 0) {
                            break;
                        }
                    }
                }
                counters.addAs(count);
                if (entryGuard() != 0) {
                    break counted;
                }
            }
            while (true) {
                if (entryGuard() == 0) {
                    break;
                }
            }
        }

        double[] xs = new double[count];
        double[] ys = new double[count];
        double[] zs = new double[count];
        float[] deltas = new float[count];
        // One scratch buffer is reused for every projection, and its coordinates are copied out at
        // once because the next project call overwrites them.
        double[] point = new double[tripleSize()];
        boolean allKeys = true;
        for (int i = 0; i < count; i++) {
            long key = samples.keys[i];
            // Each delta is kept both for the projection and, when every key matches its tag, for
            // the sorted point set.
            deltas[i] = quantity.floatAt(key, counters);
            intersector.project(samples.x[i], samples.y[i], samples.z[i], deltas[i], threshold, point);
            xs[i] = point[0];
            ys[i] = point[1];
            zs[i] = point[zIndex()];
            // Stays true only if every sample's key equals its tag; a single mismatch switches to
            // the point set without deltas or origin.
            allKeys &= key == samples.tags[i];
        }

        SortedPointSet points;
        if (allKeys) {
            if (branchGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) {
                        break;
                    }
                }
            }
            // Matching keys let the point set carry the per-point deltas and the rebuilt origin.
            points = new SortedPointSet(xs, ys, zs, deltas, notch, budget, counters);
        } else {
            // Without matching keys the set gets only coordinates; both branch paths end in
            // Obstacle.from with the same arguments.
            points = new SortedPointSet(xs, ys, zs, null, null, budget, counters);
            if (spinGuard() != 0) {
                return Obstacle.from(points, counters);
            }
        }
        while (true) {
            if (branchGuard() == 0) {
                break;
            }
        }
        return Obstacle.from(points, counters);
    }

    /**
     * True exactly when the stored buffer holds no samples; every path returns the same value
     * whichever guard branch runs.
     */
    boolean isEmpty() {
        boolean empty;
        if (samples.count == 0) {
            if (branchGuard() == 0) {
                while (true) {
                    if (entryGuard() == 0) {
                        break;
                    }
                }
            }
            empty = true;
        } else {
            empty = false;
            if (exitGuard() != 0) {
                return empty;
            }
        }
        while (true) {
            if (spinGuard() == 0) {
                break;
            }
        }
        return empty;
    }

    /**
     * Builds a fresh list in buffer order, one Sample per filled slot, each with its own Vec3 from
     * getPoint; slots at or past count are left out.
     */
    List toSamples() {
        List out = new ArrayList<>(samples.count);
        for (int i = 0; i < samples.count; i++) {
            out.add(new Sample(samples.getPoint(i), samples.keys[i], samples.tags[i]));
        }
        return out;
    }

    Vec3 getBounds() {
        return bounds;
    }

    float getScale() {
        return scale;
    }

    Either getOrigin() {
        return origin;
    }

    Obstacle getResult() {
        return result;
    }

    // Constants are resolved once through the bootstrap method and cached per cell.
    private static int limitValue() {
        // The cell is filled once. On first use the bootstrap is invoked with this class's lookup,
        // a name, the wanted type and two numbers, and the answer is cached.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 2924002560793851201L,
                        -1554313521), null);
            } catch (LinkageError error) {
                // A failed resolution is cached too, so every later read rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        // get() rethrows a cached error; otherwise the stored value is unboxed to int.
        return (int) linked.get();
    }

    /**
     * Looks up the static method a on ConstantBootstrap with the bootstrapType() signature and
     * caches the handle in cell 1. Every constant accessor calls this first, so a lookup failure
     * makes every constant fail.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached like other linkage failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The signature is (Lookup, String, Class, long, int) returning Object, matching the five
     * arguments each accessor passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Like the other guard accessors, this reads its own cell, so each guard is resolved
     * independently and only once.
     */
    private static int spinGuard() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 2246746293109997483L,
                        -1634619463), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7489481673213213073L,
                        233735940), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int branchGuard() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7434229998502608729L,
                        -1179945169), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int entryGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8384399556907538770L,
                        -342140437), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Unboxed as float and used as the scale of an empty solution.
     */
    private static float defaultScale() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, 3450738573357130432L,
                        457536223), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Sizes the scratch point buffer in buildResult, which must be larger than both 1 and zIndex()
     * for the reads there.
     */
    private static int tripleSize() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7908122284379259751L,
                        -50545463), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Index of the z coordinate in the projected point buffer.
     */
    private static int zIndex() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5150331600001384156L,
                        -304520109), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Holds either a resolved value or the error from resolving it. The table has nine cells,
     * indices 0 to 8, one per accessor above.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored. When threads race, the loser's entry is
            // discarded and every caller gets the winner's entry back from cells.get.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite callSite)) {
                    throw new ClassCastException();
                }
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap that has fewer than two parameters or whose first parameter
                // is not a Lookup, before invoking it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // An identity handle of the requested type adapts the bootstrap's Object result,
                // so for int.class invoke's conversions unbox it to int; a wrong result type
                // becomes a BootstrapMethodError through the catch below.
                java.lang.invoke.MethodHandle converter = java.lang.invoke.MethodHandles.identity((Class<?>) args[2]);
                return converter.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the original's cause when it has one, otherwise the original exception
            // itself.
            linkage.initCause(failure.getCause() == null ? failure : failure.getCause());
            return linkage;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

}
