/*
 * Supplies a fixed MovementState3: both flags are false, it is never swimming, and width, height
 * and x, y, z come from decoded constants. Each getter calls a private resolver that decodes its
 * value once through ConstantDecoder's bootstrap and caches it in its own slot of the nested
 * LinkCell array. Every later call returns the cached value, or rethrows the cached LinkageError.
 * Slot 1 holds the shared bootstrap handle, so slots 0 and 2 to 5 hold the five values.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ConstantSource implements MovementState3 {

    @Override
    public FlagPair getFlags() {
        // Both entries are literal false on every call; no instance state is read.
        return FlagPair.of(false, false);
    }

    @Override
    public boolean isSwimming() {
        return false;
    }

    @Override
    public float getWidth() {
        // Decoded on the first call and cached statically, so every instance and every call
        // returns the same width; a failed decode throws here each time.
        return resolveFloat0();
    }

    @Override
    public float getHeight() {
        return resolveFloat1();
    }

    @Override
    public double getX() {
        return resolveDouble0();
    }

    @Override
    public double getY() {
        return resolveDouble1();
    }

    @Override
    public double getZ() {
        return resolveDouble2();
    }

    /**
     * Slot 0. constant returns a boxed Float for float.class, which the cast unboxes.
     */
    private static float resolveFloat0() {
        LinkCell linked = LinkCell.cells.get(0);

        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -3529478450993829536L, -2098912280), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }

        return (float) linked.get();
    }

    /**
     * Resolved once into slot 1 and shared by all five value resolvers; a failed lookup is cached,
     * so each getter then throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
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

    /**
     * (Lookup, String, Class, long, int) returning Object; constant checks only the leading Lookup
     * and a count of at least two.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class});
    }

    private static float resolveFloat1() {
        LinkCell linked = LinkCell.cells.get(2);

        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -2751808043830383790L, 228933158), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }

        return (float) linked.get();
    }

    /**
     * Slot 3 holds x, slot 4 y and slot 5 z. Each is unboxed from the Double that constant
     * produced for double.class.
     */
    private static double resolveDouble0() {
        LinkCell linked = LinkCell.cells.get(3);

        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -6619011833400307872L, -2098912280), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }

        return (double) linked.get();
    }

    private static double resolveDouble1() {
        LinkCell linked = LinkCell.cells.get(4);

        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 7295789451235172716L, 228933158), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }

        return (double) linked.get();
    }

    private static double resolveDouble2() {
        LinkCell linked = LinkCell.cells.get(5);

        if (linked == null) {
            try {
                linked = LinkCell.keep(5, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -736075308480342412L, -2079576453), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }

        return (double) linked.get();
    }

    private static final class LinkCell {

        /**
         * Six slots, one per resolver in this class. The array is separate from the arrays in
         * other classes' LinkCell copies, so slot numbers do not collide.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(6);
        final   Object                              value;
        final   LinkageError                        error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compare-and-set from null keeps the first stored cell; a racing thread's cell is
         * discarded, and it receives the winner.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error object on every call, so a failed resolve fails
         * identically each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a CallSite whose target type equals arguments[2]. Errors pass unchanged; other
         * throwables become BootstrapMethodError.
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
         * The identity conversion forces the bootstrap result to arguments[2]'s type; a mismatch
         * or null becomes BootstrapMethodError, which the resolvers catch and cache.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error, reusing a LinkageError cause
         * directly and otherwise chaining the original cause.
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
         * Erased generic cast that lets any checked throwable escape undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
