/*
 * Holds per-axis lower and upper bounds and tells whether both bounds give the same comparison
 * against a value. The default bounds, and the ints tested in agreementAt, come from private
 * accessors. Each accessor resolves its constant once through a bootstrap handle found on
 * ConstantDecoder. It then caches that value, or the LinkageError raised while resolving it, in
 * one slot of LinkCell.cells. Slot 1 holds the handle and is filled by the first accessor that
 * needs it.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Per-axis lower and upper bounds, indexed by the axis ordinal.
 */
public record BoundPair(double[] lower, double[] upper) {

    /**
     * Both arrays are Axis.COUNT long, so every ordinal below COUNT indexes them; every entry gets
     * the cached default for its bound.
     */
    static BoundPair withDefaults() {
        double[] lo = new double[Axis.COUNT];
        double[] hi = new double[Axis.COUNT];
        Arrays.fill(lo, lowerDefault());
        Arrays.fill(hi, upperDefault());
        return new BoundPair(lo, hi);
    }

    /**
     * Reads the record's own array, so an ordinal not below lower.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public double lowerAt(Axis axis) {
        return lower[axis.ordinal()];
    }

    public double upperAt(Axis axis) {
        return upper[axis.ordinal()];
    }

    /**
     * Returns the comparison result that both bounds at {@code axis} give for
     * {@code value}, or {@code null} if the lower and upper bound disagree.
     */
    public Boolean agreementAt(Axis axis, double value, boolean inc) {
        // Both bounds go through PathSolver.compare with the same value and inc, so the result
        // depends only on whether the two calls agree.
        boolean lneg = PathSolver.compare(lowerAt(axis), value, inc);
        boolean hneg = PathSolver.compare(upperAt(axis), value, inc);
        // The shared result is returned boxed; on disagreement the caller gets null and must check
        // before unboxing.
        if (lneg == hneg) {
            if (firstGuard() == 0) {
                while (secondGuard() != 0) {
                }
            }
            return lneg;
        }
        return null;
    }

    private static double lowerDefault() {
        // Slot 0 holds the lower default; a null slot means no call has stored it yet, and once
        // stored the same value or error is returned or rethrown on every later call.
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                // constant() converts the Object returned by the bootstrap to double.class, the
                // type passed as the third argument.
                linked = LinkCell.keep(0, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -8508010354131580697L, 292569051), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (double) linked.get();
    }

    private static MethodHandle bootstrap() {
        // A failed lookup is mapped to a LinkageError by failure() and cached, so each constant
        // resolved afterwards rethrows it.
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
        // Must match ConstantDecoder.a exactly, since findStatic matches both the name and the
        // full type.
        MethodType type = MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE);
        return type;
    }

    private static double upperDefault() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, -1603203633874739546L, 1587638942), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int firstGuard() {
        // Slots 3 and 4 hold the two ints that agreementAt tests, resolved as int.class.
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -1550589719537513559L, -727114325), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int secondGuard() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -716507555792373284L, 373189592), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class LinkCell {
    /**
     * Five slots, indices 0 to 4; the atomic array lets racing first calls publish a result
     * without locks.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    LinkCell(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static LinkCell keep(int i, Object value, LinkageError error) {
        // compareAndSet only fills an empty slot, so when two threads resolve at once both return
        // the first cell stored.
        cells.compareAndSet(i, null, new LinkCell(value, error));
        return cells.get(i);
    }

    Object get() {
        // A cached failure is rethrown as the same instance on every access; resolution is not
        // retried.
        if (this.error != null) {
            throw this.error;
        } else {
            return this.value;
        }
    }

    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            // Accepts only a CallSite whose target type equals args[2]; Errors pass through and
            // any other throwable is wrapped in BootstrapMethodError.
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
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            } else {
                // args[2] is the requested Class; passing the result through identity of that type
                // converts it, so a Double unboxes for double.class while null or a wrong type
                // throws and is wrapped.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static LinkageError failure(ReflectiveOperationException e) {
        // A LinkageError cause is returned as is; otherwise each reflective exception maps to its
        // Error counterpart, and any other becomes IncompatibleClassChangeError.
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

            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }
    }

    /**
     * The cast to T is erased, so thrown leaves unchanged even when checked; the RuntimeException
     * return type lets a caller write throw pass(x).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
}
