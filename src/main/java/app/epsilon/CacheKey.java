/*
 * Holds the values a cached result was computed from, and through matches tests whether a new
 * request uses the same ones: the source by identity, the frame through its own matches, the
 * threshold by raw bits and the tag by equals. The EMPTY key takes its threshold from
 * emptyThreshold, which, like the constant$ helpers, asks the bootstrap handle from handle$0 for a
 * value once and keeps it in a Linkage$ cell. Every such cell needs cell 1, the handle, resolved
 * first, and a link failure is kept and rethrown on each later read.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A cache key: a source, a frame, a threshold, a tag and two further values.
 *
 * @param source    the source set, compared by identity
 * @param region    the frame
 * @param threshold the threshold, compared bit for bit
 * @param tag       the tag
 * @param primary   the primary value; a key without it matches nothing
 * @param secondary the secondary value
 */
public record CacheKey(BoundSet source, Shape3 region, float threshold, YawRanges tag, YawRanges primary, YawRanges secondary) {
    /** The empty key: no source and no values. */
    static final CacheKey EMPTY = new CacheKey(null, Shape3.DEFAULT, emptyThreshold(), null, null, null);

    /**
     * Whether this key matches the given values: a primary value is present, the source is the same instance, the
     * frame matches, the threshold has the same bit pattern and the tag is equal.
     */
    boolean matches(final BoundSet set, final Shape3 frame, final float spacerSize, final YawRanges pos) {
        boolean matched;
        decide: {
            // Checks stop at the first failure. A null primary fails here, so EMPTY never matches.
            // The source is compared with ==, so an equal but distinct set gives false.
            if (primary != null && source == set) {
                if (constant$1() == 0) {
                    while (true) {
                        if (constant$1() == 0) {
                            break;
                        }
                    }
                }
                // Raw bits decide the threshold rather than ==: 0.0f and -0.0f have different bits
                // and do not match, while two NaNs with the same bit pattern do match, though NaN
                // == NaN is false.
                if (region.matches(frame) && Float.floatToRawIntBits(threshold) == Float.floatToRawIntBits(spacerSize)) {
                    if (constant$2() == 0) {
                        while (true) {
                            if (constant$2() == 0) {
                                break;
                            }
                        }
                    }
                    // Objects.equals treats two nulls as equal, so a key with no tag matches a
                    // null pos.
                    if (Objects.equals(tag, pos)) {
                        if (constant$3() == 0) {
                            while (true) {
                                if (constant$3() == 0) {
                                    break;
                                }
                            }
                        }
                        matched = true;
                        break decide;
                    }
                }
            }
            // Any failed check lands here, and both exits below return this false value.
            matched = false;
            if (constant$4() != 0) {
                return matched;
            }
        }
        while (true) {
            if (constant$4() == 0) {
                break;
            }
        }
        return matched;
    }

    /**
     * Resolves EMPTY's threshold through cell 0 on first use. Because EMPTY is a static field,
     * this runs while the class initialises, so a stored LinkageError rethrown here makes that
     * initialisation fail.
     */
    private static float emptyThreshold() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The cell is filled by compareAndSet, so when two threads race, the first stored
                // result wins and both go on with the same Linkage$.
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", float.class, -4131165557360438028L,
                        430076394), null);
            } catch (LinkageError error) {
                // A failure is cached like a value, so later calls rethrow the same error without
                // calling the bootstrap again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Looks up static method a of ConstantBootstrap with the type from type$0 and keeps the handle
     * in cell 1. Every constant helper passes this handle to Linkage$.constant.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into a LinkageError so the cell can hold
                // it.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape (Lookup, String, Class, long, int) returning Object mirrors the five arguments
     * each helper passes after the handle.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cells 2 to 5 each keep one int. Passing int.class as the expected class makes
     * Linkage$.constant convert the result to int before it is boxed in the cell.
     */
    private static int constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, 2748240982007367339L,
                        -465774665), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, -4048902084858009517L,
                        400655703), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant$3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, 6462000458560306990L,
                        -1192288989), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant$4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, -4417770106119245980L,
                        -818012984), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * One resolved slot holding either a value or a LinkageError; it is never replaced, because
     * keep only writes into an empty cell.
     */
    private static final class Linkage$ {
        /**
         * Six slots: 0 for the float threshold, 1 for the bootstrap handle, 2 to 5 for the ints of
         * constant$1 to constant$4.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // The read after compareAndSet returns whatever won, which may have come from another
            // thread.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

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

        /**
         * Refuses a bootstrap with fewer than two parameters or without a leading Lookup before
         * calling it. arguments[2] is the expected class, and the identity handle of that class
         * converts the result, so a result of the wrong type fails here. Errors pass through
         * unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the three listed exception types
         * get their matching error, and any other type gets IncompatibleClassChangeError. Each
         * keeps the message and takes the original cause as its cause, or the exception itself
         * when it has none.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
