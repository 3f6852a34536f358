/*
 * Columnar store of points, each carrying a long key and tag. Parallel arrays for x, y, z, keys
 * and tags share one index, and count marks how many leading slots are filled. add appends at
 * count and grows every array together when x is full, and getPoint reads one slot back as a Vec3.
 * Initial sizes, the growth factor and the z index come from constants resolved lazily through the
 * nested LinkCache table, which all static helpers share. Other classes in the package read the
 * arrays and count directly, so only indices below count hold appended data.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

final class SampleBuffer {
    /**
     * The five arrays start at sizes taken from four separate constants. add checks only x.length
     * before writing, so y, z, keys and tags must be at least as long as x.
     */
    double[] x = new double[capacity()];
    double[] y = new double[capacityY()];
    double[] z = new double[capacityZ()];
    long[] keys = new long[capacityKeys()];
    long[] tags = new long[capacity()];
    /**
     * Number of filled slots, which is also the index the next add writes to.
     */
    int count;

    /**
     * Copies values[0], values[1] and values[indexZ()] into the coordinate columns, so values
     * needs more entries than both 1 and indexZ().
     */
    void add(double[] values, long key, long tag) {
        // Guard loops spin until the linked constant reads zero.
        grown: {
            // Grows only when x is full. Every array is copied to the same new length, which makes
            // them equal again. For example, if growthFactor() returned 2, a full buffer of 8
            // would grow to 16, with the old entries kept and the new slots zeroed.
            if (count == x.length) {
                if (entryGuard() == 0) {
                    while (true) {
                        if (spinGuard() == 0) {
                            break;
                        }
                    }
                }
                // This is int multiplication: a product above Integer.MAX_VALUE wraps, and
                // Arrays.copyOf then throws NegativeArraySizeException for a negative length.
                int next = count * growthFactor();
                x = Arrays.copyOf(x, next);
                y = Arrays.copyOf(y, next);
                z = Arrays.copyOf(z, next);
                keys = Arrays.copyOf(keys, next);
                tags = Arrays.copyOf(tags, next);
                if (exitGuard() != 0) {
                    break grown;
                }
            }
            while (true) {
                if (exitGuard() == 0) {
                    break;
                }
            }
        }
        x[count] = values[0];
        y[count] = values[1];
        z[count] = values[indexZ()];
        keys[count] = key;
        // count advances only after all five columns are written, so a write that throws leaves
        // count unchanged.
        tags[count++] = tag;
    }

    /**
     * Returns a new Vec3 on each call. Since slots are written only at count, an index past count
     * but within capacity reads zeros, and an index past capacity throws
     * ArrayIndexOutOfBoundsException.
     */
    Vec3 getPoint(int index) {
        return new Vec3(x[index], y[index], z[index]);
    }

    // Constants are resolved once through the bootstrap method and cached per cell.
    private static int capacity() {
        // Cell 0 also sizes tags, so x and tags always start at the same length.
        LinkCache linked = LinkCache.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCache.keep(0,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 5473333868912783878L,
                        -243789849), null);
            } catch (LinkageError error) {
                // Failures are cached, so every later read of this constant rethrows the same
                // error.
                linked = LinkCache.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 caches the handle to ConstantBootstrap.a that every accessor here calls first. This
     * table is separate from the path solution's, so each class resolves its own copy.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCache linked = LinkCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCache.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are mapped to a LinkageError before caching.
                linked = LinkCache.keep(1, null, LinkCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int capacityY() {
        LinkCache linked = LinkCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCache.keep(2,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 4395080685442566852L,
                        -1264549282), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int capacityZ() {
        LinkCache linked = LinkCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCache.keep(3,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4134132972474483906L,
                        800889120), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int capacityKeys() {
        LinkCache linked = LinkCache.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCache.keep(4,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -8264515939871529871L,
                        1156185707), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int entryGuard() {
        LinkCache linked = LinkCache.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCache.keep(5,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1090350653159505416L,
                        -970080857), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int spinGuard() {
        LinkCache linked = LinkCache.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCache.keep(6,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5549001516064940876L,
                        -303419974), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Multiplier applied to count when the buffer is full.
     */
    private static int growthFactor() {
        LinkCache linked = LinkCache.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCache.keep(7,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6429249138655446577L,
                        -20927888), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        LinkCache linked = LinkCache.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCache.keep(8,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -6040683577034332557L,
                        -307889996), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Position of the z coordinate within the values array passed to add.
     */
    private static int indexZ() {
        LinkCache linked = LinkCache.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCache.keep(9,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4051598287180360761L,
                        -1996561770), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Uses the same cache scheme as the path solution's table but with ten cells, indices 0 to 9,
     * one per accessor above; each cell holds either a value or the error from resolving it.
     */
    private static final class LinkCache {
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkCache> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(10);

        final Object value;
        final LinkageError error;

        LinkCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCache keep(int slot, Object value, LinkageError error) {
            // The first entry stored wins, and a thread that loses the race gets the winner's
            // entry back.
            cells.compareAndSet(slot, null, new LinkCache(value, error));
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
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap's Object result passes through an identity handle of the requested
                // type, which unboxes it; a wrong type becomes a BootstrapMethodError through the
                // catch below.
                java.lang.invoke.MethodHandle converter = java.lang.invoke.MethodHandles.identity((Class<?>) args[2]);
                return converter.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers a LinkageError cause; otherwise maps the kind of reflective exception to the
         * matching error and keeps the cause chain.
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
            linkage.initCause(failure.getCause() == null ? failure : failure.getCause());
            return linkage;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

}
