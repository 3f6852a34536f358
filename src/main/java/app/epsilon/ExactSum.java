/*
 * Adds four doubles with Grow-Expansion, folding one input per pass into an array of components
 * with Fast-Two-Sum. Each pass stores the rounding errors as smaller components and the running
 * sum as the largest. compressExpansion then rounds the components to one double, correcting with
 * the sign of the leftover tail. The array size, the drop thresholds, the scale and the ints
 * steering compressExpansion come from private accessors. Each accessor resolves its value once
 * through a bootstrap handle on ConstantDecoder and caches it, or its LinkageError, in one of
 * eleven LinkCell slots.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class ExactSum {
    private ExactSum() {}

    // Grow-Expansion: add each double to a nonoverlapping expansion whose
    // largest component is kept last, then round the expansion to one double.
    static double exactSum(double a, double b, double c, double d) {
        // Grow-expansion is compensated: each new component records the low
        // bits that Fast-Two-Sum cannot fit into the running sum.
        double[] g = new double[capacity()];
        // n is the count left by the previous pass and m the count written in this one; m never
        // exceeds i at a write, so g is rewritten in place without losing unread entries.
        int n;
        int m;
        double q;
        double hh;

        // With n at 0 the first loop runs zero times, so a just becomes the sole component and m
        // is 1.
        q = a;
        n = 0;
        m = 0;
        for (int i = 0; i < n; i++) {
            double e = g[i];
            // The swap leaves the larger magnitude in q, which Fast-Two-Sum needs for hh to be the
            // exact error of q + e.
            if (Math.abs(q) < Math.abs(e)) {
                double t = e;
                e = q;
                q = t;
            }
            double qNew = q + e;
            // Example: q = 1e16, e = 1 gives qNew = 1e16, as the tie rounds to even, and hh = 1 -
            // 0 = 1, the part qNew lost.
            hh = e - (qNew - q);
            // An error equal to firstDropValue() is not stored, so a pass that loses nothing adds
            // no component.
            if (hh != firstDropValue()) {
                g[m++] = hh;
            }
            q = qNew;
        }
        // The running sum goes last, so the largest component always sits at index m - 1.
        g[m++] = q;

        q = b;
        // Each pass adds at most one component, so m reaches at most 4 and capacity() must be at
        // least 4.
        n = m;
        m = 0;
        // Same as the first loop except for the drop value tested; the passes for c and d follow
        // the same pattern.
        for (int i = 0; i < n; i++) {
            double e = g[i];
            if (Math.abs(q) < Math.abs(e)) {
                double t = e;
                e = q;
                q = t;
            }
            double qNew = q + e;
            hh = e - (qNew - q);
            if (hh != secondDropValue()) {
                g[m++] = hh;
            }
            q = qNew;
        }
        g[m++] = q;

        q = c;
        n = m;
        m = 0;
        for (int i = 0; i < n; i++) {
            double e = g[i];
            if (Math.abs(q) < Math.abs(e)) {
                double t = e;
                e = q;
                q = t;
            }
            double qNew = q + e;
            hh = e - (qNew - q);
            if (hh != thirdDropValue()) {
                g[m++] = hh;
            }
            q = qNew;
        }
        g[m++] = q;

        q = d;
        n = m;
        m = 0;
        for (int i = 0; i < n; i++) {
            double e = g[i];
            if (Math.abs(q) < Math.abs(e)) {
                double t = e;
                e = q;
                q = t;
            }
            double qNew = q + e;
            hh = e - (qNew - q);
            if (hh != fourthDropValue()) {
                g[m++] = hh;
            }
            q = qNew;
        }
        g[m++] = q;

        // compressExpansion reads only g[0..m), so stale entries past m from earlier passes are
        // ignored.
        return compressExpansion(g, m);
    }

    // Rounds the expansion to a double: sums from the largest component down
    // until a rounding error remains, then corrects half-way cases using the
    // sign of the next smaller component.
    private static double compressExpansion(double[] g, int m) {
        // exactSum always passes m of at least 1, so it never reaches this branch.
        if (m == 0) {
            if (firstGuard() == 0) {
                while (secondGuard() != 0) {
                }
            }
            return thirdDropValue();
        }
        // Starts from the largest component and adds smaller ones into Q. It stops at the first
        // addition whose error hh differs from fourthDropValue(), and i then indexes the component
        // just added.
        int i = m - 1;
        double Q = g[i];
        // If m is 1 the loop never runs and i stays 0, so the adjust block is skipped and Q is the
        // sole component.
        double hh = secondDropValue();
        while (i > 0) {
            double Qold = Q;
            i--;
            double e = g[i];
            Q = Qold + e;
            hh = e - (Q - Qold);
            if (hh != fourthDropValue()) {
                break;
            }
        }
        adjust:
        {
            // A correction needs a component below i whose sign shows which side the dropped tail
            // falls on.
            if (i > 0) {
                if (secondGuard() == 0) {
                    while (firstGuard() != 0) {
                    }
                }
                round:
                {
                    sameSign:
                    {
                        // The correction runs when hh is below firstDropValue() and g[i - 1] below
                        // fourthDropValue(), or hh is above firstDropValue() and g[i - 1] above
                        // thirdDropValue(); mixed signs leave Q as summed.
                        if (hh < firstDropValue()) {
                            if (thirdGuard() == 0) {
                                while (fourthGuard() != 0) {
                                }
                            }
                            if (g[i - 1] < fourthDropValue()) {
                                // Leaving sameSign skips the positive-side tests and goes on to
                                // the correction.
                                break sameSign;
                            }
                        }
                        if (!(hh > firstDropValue())) {
                            break adjust;
                        }
                        if (thirdGuard() == 0) {
                            while (secondGuard() != 0) {
                            }
                        }
                        if (!(g[i - 1] > thirdDropValue())) {
                            break adjust;
                        }
                        if (fourthGuard() != 0) {
                            // Leaving round jumps past the loop below straight to the correction.
                            break round;
                        }
                    }
                    while (secondGuard() != 0) {
                    }
                }
                // The scaled error is kept only if adding it to Q was exact, that is q equals Qnew
                // - Q; otherwise Q stays unchanged.
                double q = hh * errorScale();
                double Qnew = Q + q;
                if (q == Qnew - Q) {
                    Q = Qnew;
                    // A nonzero thirdGuard() returns the corrected value here; otherwise control
                    // falls through to the shared return.
                    if (thirdGuard() != 0) {
                        return Q + firstDropValue();
                    }
                }
            }
        }
        while (firstGuard() != 0) {
        }
        return Q + firstDropValue();
    }

    /**
     * Every accessor reads its slot; on null it resolves the value through bootstrap() and stores
     * it with keep, then returns the value or rethrows the cached error.
     */
    private static int capacity() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 8690162977967257634L, -1445046513), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 1 holds the bootstrap handle; a failed lookup is mapped by failure() and cached, so
     * each constant resolved afterwards rethrows it.
     */
    private static MethodHandle bootstrap() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match ConstantDecoder.a exactly, since findStatic matches the name and the full
        // type.
        MethodType type = MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE);
        return type;
    }

    /**
     * Slots 2 to 5 hold the four doubles that error terms are compared against, each converted
     * through double.class.
     */
    private static double firstDropValue() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, -8647314436963995822L, 2054924690), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double secondDropValue() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -5569542913924729762L, 1441969794), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double thirdDropValue() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, 8780292676316379420L, 943525303), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double fourthDropValue() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, -5729070554736916496L, -1040746134), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slots 6 to 9 hold the ints that decide the loops and labeled breaks in compressExpansion.
     */
    private static int firstGuard() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 6209826775825549363L, 996676545), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int secondGuard() {
        LinkCell linked = LinkCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCell.keep(7, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -1871738781375318117L, 62808844), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int thirdGuard() {
        LinkCell linked = LinkCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCell.keep(8, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -3793710905658116720L, 1554005137), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fourthGuard() {
        LinkCell linked = LinkCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCell.keep(9, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -8209069603653566747L, -2083490235), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 10 holds the factor applied to hh before the final correction.
     */
    private static double errorScale() {
        LinkCell linked = LinkCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkCell.keep(10, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, -4109813980303777429L, -289934438), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(10, null, error);
            }
        }
        return (double) linked.get();
    }

/**
 * Its own class with its own array, so these slot numbers are separate from those in BoundPair.
 */
private static final class LinkCell {
    /**
     * Eleven slots, indices 0 to 10, one per accessor above.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;

    LinkCell(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static LinkCell keep(int i, Object value, LinkageError error) {
        // A thread that loses the race to fill the slot discards its own cell and returns the
        // winner's.
        cells.compareAndSet(i, null, new LinkCell(value, error));
        return cells.get(i);
    }

    Object get() {
        if (this.error != null) {
            // A cached failure is rethrown as the same instance; resolution is never retried.
            throw this.error;
        } else {
            return this.value;
        }
    }

    /**
     * Errors pass through unchanged; any other throwable, including the two thrown here, is
     * wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object r = bootstrap.invokeWithArguments(args);
            if (!(r instanceof CallSite)) {
                throw new ClassCastException();
            } else if (!((CallSite)r).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            } else {
                return r;
            }
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            // Requires a bootstrap with at least two parameters and a Lookup first.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            } else {
                // args[2] is the requested Class; identity of that type converts the result, so
                // null or a wrong type throws and is wrapped.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static LinkageError failure(ReflectiveOperationException e) {
        // A LinkageError cause is returned as is; otherwise the reflective exception maps to its
        // Error counterpart, defaulting to IncompatibleClassChangeError.
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
        } else {
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                r = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                r = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                r = new NoSuchFieldError(e.getMessage());
            }

            // The cause is the original cause when there is one, else the reflective exception
            // itself.
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }
    }

    /**
     * The cast to T is erased, so thrown leaves unchanged even when checked; the return type lets
     * a caller write throw pass(x).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
}
