/*
 * Shrinks a box so that each given constraint can still hold inside it, or returns null when one
 * cannot hold. solveAll and solveConstraint run repeated passes over the axes a constraint depends
 * on. Within a pass, the first dependent axis goes straight to bisectBound, and later axes go
 * through refineAt, which first re-evaluates the constraint on the already narrowed box.
 * bisectBound raises the lower edge and lowers the upper edge of one axis by handing probe
 * predicates to BoundarySearch.findBoundary. Axis limits, bit strides and stop masks are int
 * values resolved once through a bootstrap method and cached in a Linkage array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Narrows a box against a set of constraints, searching axis boundaries with
 * {@link BoundarySearch}.
 */
final class BoxNarrower {
    private BoxNarrower() {}

    /**
     * Narrows the box against every constraint until a pass moves no tracked bound. Returns
     * {@code null} as soon as a constraint can never hold; constraints that always hold are
     * skipped from then on.
     */
    static BoundingBox2 solveAll(BoundingBox2 box, List constraints, StepCounter counter) {
        BoundingBox2 working = box;
        // Collects the moved-bound bits of earlier passes; it changes which bits the stop test at
        // the end of each pass looks at.
        int examinedAxes = 0;
        // Set for a constraint once it evaluates to ALWAYS on the working box; such a constraint
        // is skipped for the rest of the call, so the name reads opposite to its use.
        final boolean[] active = new boolean[constraints.size()];

        while (true) {
            // The box as it was before this pass, kept so each bound can be compared after the
            // pass.
            final BoundingBox2 beforePass = working;
            for (int k = 0; k < active.length; k++) {
                if (active[k]) {
                    continue;
                }

                final Constraint g = (Constraint) constraints.get(k);

                // A null counter turns counting off; otherwise every evaluate call in this class
                // is preceded by one addAz(1).
                if (counter != null) {
                    counter.addAz(1);
                }

                Verdict v = g.evaluate(working);
                // One impossible constraint makes the whole set impossible, so the solve stops
                // with null at once, even in the middle of a pass.
                if (v == Verdict.NEVER) {
                    return null;
                }
                if (v == Verdict.ALWAYS) {
                    active[k] = true;
                    continue;
                }

                // Only the first dependent axis skips refineAt, because the box was just evaluated
                // as neither ALWAYS nor NEVER; later axes re-check, since an earlier axis may have
                // settled the verdict.
                boolean bisect = true;

                // Here axes run to lastAxis(), while the moved-bit loop below runs to
                // highestAxis().
                for (int ax = 0; ax <= lastAxis(); ax++) {
                    if (!g.dependsOn(ax)) {
                        continue;
                    }
                    if (bisect) {
                        final int axisRef = ax;
                        final Constraint gRef = g;
                        final StepCounter counterRef = counter;
                        working = bisectBound(working, gRef, axisRef, counterRef);
                        bisect = false;
                    } else {
                        working = refineAt(working, g, ax, counter);
                    }
                    // Null from either path means no point is left on that axis, so the whole
                    // solve fails.
                    if (working == null) {
                        return null;
                    }
                }
            }

            final BoundingBox2 afterPass = working;

            final BoundingBox2 before = beforePass;

            // A raised min on axis i sets bit lowBitStride()*i, and a lowered max sets bit
            // highBitStride()*i+1; Java uses only the low five bits of an int shift count, so
            // positions wrap modulo 32.
            int moved = 0;
            for (int i = 0; i <= highestAxis(); i++) {
                if (afterPass.min(i) > before.min(i)) {
                    moved |= 1 << (lowBitStride() * i);
                }
                if (afterPass.max(i) < before.max(i)) {
                    moved |= 1 << (highBitStride() * i + 1);
                }
            }

            // A pass that moved nothing always ends the loop. Otherwise the XOR flips the test for
            // bits already recorded. A mask bit that is set forces another pass on its first move
            // but not on later ones, and a clear mask bit does the reverse.
            if ((moved & (examinedAxes ^ sweepMask())) == 0) {
                return working;
            }

            // Bits are only ever added, so a bound's move counts as its first move only once per
            // call.
            examinedAxes |= moved;
        }
    }

    /**
     * Narrows {@code box} against one constraint until a pass moves no tracked bound. Returns
     * {@code null} when the constraint can never hold; returns {@code box} unchanged when it
     * always holds.
     */
    static BoundingBox2 solveConstraint(BoundingBox2 box, Constraint c, StepCounter counter) {
        if (counter != null) {
            counter.addAz(1);
        }

        // ALWAYS returns the very same box object and NEVER returns null, with no axis work done.
        Verdict v = c.evaluate(box);
        if (v == Verdict.NEVER) {
            return null;
        }
        if (v == Verdict.ALWAYS) {
            return box;
        }

        BoundingBox2 working = box;
        int examinedAxes = 0;

        while (true) {
            final BoundingBox2 beforePass = working;
            // This is a reference comparison. A second pass happens only after some bound moved,
            // so working is then a different box, and every axis in later passes goes through
            // refineAt.
            boolean bisect = working == box;

            // Here axes run to highestAxis(), while the moved-bit loop below runs to lastAxis().
            for (int ax = 0; ax <= highestAxis(); ax++) {
                if (!c.dependsOn(ax)) {
                    continue;
                }
                if (bisect) {
                    final int axisRef = ax;
                    final Constraint gRef = c;
                    final StepCounter counterRef = counter;
                    working = bisectBound(working, gRef, axisRef, counterRef);
                    bisect = false;
                } else {
                    working = refineAt(working, c, ax, counter);
                }
                if (working == null) {
                    return null;
                }
            }

            final BoundingBox2 afterPass = working;

            final BoundingBox2 before = beforePass;

            int moved = 0;
            for (int i = 0; i <= lastAxis(); i++) {
                if (afterPass.min(i) > before.min(i)) {
                    moved |= 1 << (lowBitStride() * i);
                }
                if (afterPass.max(i) < before.max(i)) {
                    moved |= 1 << (highBitStride() * i + 1);
                }
            }

            // This is the same stop rule as in solveAll, with singleMask() in place of
            // sweepMask().
            if ((moved & (examinedAxes ^ singleMask())) == 0) {
                return working;
            }

            examinedAxes |= moved;
        }
    }

    /**
     * One refinement probe at {@code box}: when the constraint always holds the box is returned
     * unchanged; when it never holds {@code null} is returned; anything else narrows the axis.
     */
    static BoundingBox2 refineAt(BoundingBox2 box, Constraint c, int axis, StepCounter counter) {
        if (counter != null) {
            counter.addAz(1);
        }

        Verdict v = c.evaluate(box);
        // refineAt counts one step itself; bisectBound then counts at least two more, for its
        // low-edge probe and its full-slab probe.
        return (v == Verdict.NEVER) ? null : (v == Verdict.ALWAYS) ? box : bisectBound(box, c, axis, counter);
    }

    /**
     * Narrows one axis of {@code box}: first searches the lowest edge the constraint can hold at,
     * then the highest edge by searching over the negated coordinate. Returns {@code null} when
     * the box with the raised lower edge can never hold.
     */
    private static BoundingBox2 bisectBound(BoundingBox2 box, Constraint c, int axis, StepCounter counter) {
        // These are the original edges of the axis being narrowed; the final box is built from the
        // input box with new edges on this axis.
        final double mn = box.min(axis);
        final double mx = box.max(axis);

        double newMn;
        {
            // Probes the single-point slab [mn, mn]. If the constraint can hold at the current
            // lower edge, no search is needed and the edge stays.
            final BoundingBox2 loProbeBox = box.withAxis(axis, mn, mn);
            if (counter != null) { counter.addAz(1); }
            final boolean loProbeFails = c.evaluate(loProbeBox) == Verdict.NEVER;

            if (loProbeFails) {
                final Constraint cLo = c;
                final StepCounter cntLo = counter;
                // Each candidate p tests the slab [mn, p] on the original box; the boundary
                // findBoundary returns between mn and mx becomes the new lower edge.
                newMn = BoundarySearch.findBoundary(p -> {
                    final BoundingBox2 cb = box.withAxis(axis, mn, p);
                    if (cntLo != null) { cntLo.addAz(1); }
                    return cLo.evaluate(cb) != Verdict.NEVER;
                }, mn, mx);
            } else {
                newMn = mn;
            }
        }

        double newMx;
        {
            final double mnRef = newMn;
            // This is the slab from the new lower edge to the old upper edge; if even this cannot
            // hold, no point is left on the axis and null is returned.
            final BoundingBox2 hiProbeBox = box.withAxis(axis, mnRef, mx);
            if (counter != null) { counter.addAz(1); }
            if (c.evaluate(hiProbeBox) == Verdict.NEVER) {
                return null;
            }

            // Probes the single-point slab [mx, mx]; if the constraint can hold at the old upper
            // edge, that edge stays.
            final BoundingBox2 hiEdgeBox = hiProbeBox.withAxis(axis, mx, mx);
            if (counter != null) { counter.addAz(1); }
            final boolean hiProbeFails = c.evaluate(hiEdgeBox) == Verdict.NEVER;

            if (hiProbeFails) {
                final Constraint cHi = c;
                final StepCounter cntHi = counter;

                final BoundingBox2 loKnown = hiProbeBox;
                // Negating lets the same findBoundary call shape work from the top: p in [-mx,
                // -newMn] probes the slab [-p, mx]. For example, mx = 10 and newMn = 2 give the
                // range [-10, -2]; p = -7 probes [7, 10], and a boundary of -7 gives newMx = 7.
                final double negHi = -mx;
                final double negMin = -mnRef;
                final double relBound = BoundarySearch.findBoundary(p -> {
                    final BoundingBox2 cb = loKnown.withAxis(axis, -p, mx);
                    if (cntHi != null) { cntHi.addAz(1); }
                    return cHi.evaluate(cb) != Verdict.NEVER;
                }, negHi, negMin);
                newMx = -relBound;
            } else {
                newMx = mx;
            }
        }

        // When neither edge probe failed, this box carries the same edges as the input.
        return box.withAxis(axis, newMn, newMx);
    }

    /** Resolves an encoded constant through the bootstrap method and caches it. */
    private static int lastAxis() {
        // Cell 0 caches this value, so only the first call resolves it and every later call reads
        // the cache.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name and both numbers go unchanged to the bootstrap as its String, long and
                // int arguments; int.class makes constant() convert the result to int.
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 3368034075921754748L,
                        -1528121352), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of trying again.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Looks up the static method a on Bootstraps with the type from bootstrapType() and caches the
     * handle in cell 1. A reflective failure is first turned into the matching LinkageError by
     * Linkage.failure and is then cached like any other failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // findStatic needs this type to match a's signature exactly: (Lookup, String, Class, long,
        // int) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int highestAxis() {
        // This uses the same lazy, cached resolution as lastAxis, in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 5609667940350833651L,
                        -150371381), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int lowBitStride() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4087772464981965749L,
                        632637392), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int highBitStride() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5476606057832667985L,
                        -1018026692), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int sweepMask() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 8010052722730029312L,
                        365291038), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int singleMask() {
        // This value uses cell 10.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 38488753088068046L,
                        -710194768), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Caches each resolved value, or the linkage failure met while resolving it. */
    private static final class Linkage {
        /**
         * Eleven slots indexed by the getters above; a slot stays null until its value or its
         * error is first stored.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored result wins when threads race; a
            // losing thread drops its own result and returns the winner's.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on every call, so a failed resolution fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap handle whose first parameter is not a Lookup before calling
                // it.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the Object result through identity(int.class) with invoke unboxes it, so
                // a result that is not an Integer fails here; the int is then returned boxed.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                // Errors pass through unchanged. Any other throwable is wrapped in
                // BootstrapMethodError, a LinkageError, so the getters' catch caches it.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused as is. Otherwise IllegalAccessException becomes
            // IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
            // NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
            // IncompatibleClassChangeError.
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
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
