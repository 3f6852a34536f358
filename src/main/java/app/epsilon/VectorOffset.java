/*
 * Moves points, and single axes of intervals, by a fixed offset vector. apply adds all three
 * offsets through Vec3.offset. applyAt picks the offset matching the interval's axis index and
 * adds it to each value through box.map. The branch guards read int constants that are linked
 * lazily through a bootstrap handle on ConstantDecoder. Each constant, or its linking error, is
 * cached in a five-slot atomic array that the methods share.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record VectorOffset(double offsetX, double offsetY, double offsetZ) implements Transform {

    @Override
    public Vec3 apply(Vec3 vec) {

        // For example, offsets (1, 0, -2) move (3, 3, 3) to (4, 3, 1).
        return vec.offset(offsetX, offsetY, offsetZ);
    }

    @Override
    public Interval3 applyAt(int index, Interval3 box, Vec3 point) {
        // Index 0 selects offsetX, index 1 selects offsetY, and any other value, including
        // negatives, selects offsetZ. For index 1 with offsetY -2, a value of 3 becomes 1.
        double shift;
        // guard loops spin unless the linked constant is zero
        guarded: {
            if (index == 0) {
                if (dynamicConstant0() == 0) {
                    while (true) {
                        if (dynamicConstant1() == 0) {
                            break;
                        }
                    }
                }
                shift = offsetX;
            } else if (index == 1) {
                if (dynamicConstant2() == 0) {
                    while (true) {
                        if (dynamicConstant3() == 0) {
                            break;
                        }
                    }
                }
                shift = offsetY;
            } else {
                shift = offsetZ;
                // Only the z branch can leave the block early and skip the trailing guard. shift
                // is already set, so the returned box is the same either way.
                if (dynamicConstant2() != 0) {
                    break guarded;
                }
            }
            while (true) {
                if (dynamicConstant0() == 0) {
                    break;
                }
            }
        }
        // Every value in the box is shifted by this single delta, whichever path set it.
        final double delta = shift;
        return box.map(value -> value + delta);
    }

    /**
     * Slot 0 holds this int. The first call links it through the bootstrap with a name, int.class
     * and two numeric arguments; later calls reuse the cached entry.
     */
    private static int dynamicConstant0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8796383921697077408L,
                        -387280391), null);
            } catch (LinkageError error) {
                // Storing the error means this and every later call throw it from get instead of
                // retrying the link.
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // get rethrows a cached error. Otherwise the cast unboxes the Integer.
        return (int) linked.get();
    }

    /**
     * Slot 1 caches the handle to ConstantDecoder.a that all four constants here are linked
     * through.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns a lookup exception into a LinkageError so it can be cached and
                // thrown as an Error.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This type must match ConstantDecoder.a exactly for findStatic to succeed: a Lookup, a
     * String, a Class, a long and an int, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int dynamicConstant1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6046397143048363597L,
                        -1309607307), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int dynamicConstant2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 735522830475955963L,
                        -260306549), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int dynamicConstant3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -148949336892324281L,
                        -1320123202), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each lazily linked value, or the error its linking raised, in one cell.
    private static final class ConstantLinkage {
        /**
         * There are five slots: 0 and 2 to 4 hold constants, and 1 holds the bootstrap handle.
         * null marks a slot not yet linked.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, and the read-back returns the winner.
            // Racing threads therefore all see one shared entry.
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap type must start with a Lookup and take at least two parameters, or a
                // BootstrapMethodError is thrown before any invocation.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the requested result class. The identity handle of that class
                // converts the bootstrap's Object result, unboxing an Integer for int.class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Non-Error throwables are wrapped in BootstrapMethodError, a LinkageError, so the
                // callers' catch blocks can cache them.
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback. Access, missing-method and
            // missing-field exceptions get their matching Error types, and the cause is the
            // original cause or the exception itself.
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
