/*
 * A record pairing an optional FloatRange with a level and a float threshold, with two tests:
 * whether it is degenerate, and whether a sample maps onto the threshold. As in other classes of
 * this package, probe methods resolve int constants once through a bootstrap method and cache them
 * in a LinkageCell array of six slots. Apart from isDegenerate, which compares level with one of
 * them, the probes only choose between an early return and a trailing loop after the result is
 * set.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * shape may be null, and both methods below treat a null shape specially.
 */
record Transition2(FloatRange shape, int level, float threshold) {
    /**
     * True only when shape is null and level equals the constant from probe2; a non-null shape
     * always gives false.
     */
    boolean isDegenerate() {
        boolean result;
        decided: {
            if (shape == null) {
                if (probe0() == 0) {
                    while (true) {
                        if (probe1() == 0) {
                            break;
                        }
                    }
                }
                // The level comparison is reached only with a null shape, so level matters only in
                // that case.
                if (level == probe2()) {
                    result = true;
                    break decided;
                }
            }
            result = false;
            if (probe0() != 0) {
                return result;
            }
        }
        while (true) {
            if (probe3() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * A null shape or a NaN sample matches without calling shape. Otherwise the offset sample must
     * equal threshold bit for bit.
     */
    boolean matchesAt(float sample) {
        boolean result;
        if (shape != null && !Float.isNaN(sample)) {
            if (probe3() == 0) {
                while (true) {
                    if (probe4() == 0) {
                        break;
                    }
                }
            }
            // Comparing raw bits means 0.0 and -0.0 do not match, while two NaNs with the same bit
            // pattern do, unlike the == operator.
            if (Float.floatToRawIntBits(shape.applyOffset(sample)) != Float.floatToRawIntBits(threshold)) {
                result = false;
                if (probe1() != 0) {
                    return result;
                }
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        while (true) {
            if (probe0() == 0) {
                break;
            }
        }
        return result;
    }


    // Int constants resolved once through the bootstrap method and cached per cell.
    private static int probe0() {
        // Slot 0 in this class's own cache, which is separate from the cache in BoundingBox2; the
        // first call resolves it and later calls reuse the stored result or error.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // Same call shape as the other probes: the bootstrap handle, a lookup, a name,
                // int.class and two numbers.
                linked = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -4445108232722073134L, 902825290), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (int)linked.get();
    }

    /**
     * Slot 1 holds the bootstrap handle, looked up once. Reflective failures are cached as
     * LinkageErrors, so every later call rethrows them.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class });
    }

    private static int probe1() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2878308690006927090L, 3806474), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (int)linked.get();
    }

    private static int probe2() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 1506544983700998200L, -1489511035), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (int)linked.get();
    }

    private static int probe3() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3754525244081874243L, 1748852416), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (int)linked.get();
    }

    private static int probe4() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1961367380166947532L, -661106625), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (int)linked.get();
    }

    // Holds either a resolved value or the linkage error raised while resolving it.
    private static final class LinkageCell {
        /**
         * Six slots: 0 and 2 to 5 hold probe constants and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps the first stored cell, so racing threads all read back the
         * same value or error.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            LinkageCell next = new LinkageCell(value, error);
            cells.compareAndSet(cell, null, next);
            return cells.get(cell);
        }

        /**
         * Rethrows a cached error on every call instead of trying the resolution again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap result to be a CallSite whose target type equals arguments[2];
         * non-Error throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
         * Checks that the bootstrap takes a Lookup first, runs it, and converts the result to the
         * type given at arguments[2]; a wrong result type surfaces as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object made = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the reflective exception type picks
         * the matching Error, with IncompatibleClassChangeError as the fallback and the original
         * cause attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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

        /**
         * Throws any Throwable without declaring it, since T is inferred by the caller; it never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
