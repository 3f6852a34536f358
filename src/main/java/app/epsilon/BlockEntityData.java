/*
 * Holds a named block of bytes as an immutable value: the array is copied on the way in and on the
 * way out, and equality and hashing compare the name and the array contents. Equals and hashCode
 * read int constants through small static accessors. Each accessor owns one slot of a shared
 * six-slot table. On first use it asks a static ConstantDecoder method, found by a method-handle
 * lookup, for its value, then stores either that value or the linkage error. Later calls reuse the
 * slot, so a failed lookup keeps failing with the same error.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record BlockEntityData(String name, byte[] data) {

    /**
     * Copying before assignment means later writes to the caller's array cannot change this
     * record; a null data array makes clone throw NullPointerException, so no record holds null
     * data.
     */
    public BlockEntityData {
        byte[] copy = data.clone();
        data = copy;
    }

    @Override
    public byte[] data() {
        return data.clone();
    }

    @Override
    public boolean equals(Object o) {
        boolean equal;
        check: {
            if (o instanceof BlockEntityData) {
                if (entryGuard() == 0) {
                    while (true) {
                        if (loopGuard() == 0) {
                            break;
                        }
                    }
                }
                BlockEntityData r = (BlockEntityData) o;
                if (name.equals(r.name)) {
                    if (matchGuard() == 0) {
                        while (true) {
                            if (loopGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (Arrays.equals(data, r.data)) {
                        if (matchGuard() == 0) {
                            while (true) {
                                if (entryGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        equal = true;
                        // Leaving the labelled block skips the false assignment below.
                        break check;
                    }
                }
            }
            equal = false;
            // Either branch returns the same value; the exit guard only decides whether it returns
            // here or after the loop below.
            if (exitGuard() != 0) {
                return equal;
            }
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int result = hashMultiplier() * name.hashCode();
        result = result + Arrays.hashCode(data);
        return result;
    }

    // Each value is resolved once through ConstantDecoder and then cached in its cell.
    private static int entryGuard() {
        // An empty slot 0 means the value is not resolved yet; racing threads may both resolve it,
        // but keep stores only the first result.
        LinkedConstant linked = LinkedConstant.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(0,
                        LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                        -4140655925406709531L, 660323013), null);
            } catch (LinkageError error) {
                // A failure is stored too, so later calls rethrow it instead of retrying.
                linked = LinkedConstant.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves a handle to ConstantDecoder's static method a with the type from bootstrapType,
     * cached in slot 1 and shared by every accessor.
     */
    private static MethodHandle bootstrapHandle() {
        LinkedConstant linked = LinkedConstant.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(1,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError so the slot can hold them.
                linked = LinkedConstant.keep(1, null, LinkedConstant.failure(error));
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the shape that constant passes: lookup, name, result class, then a long and an
        // int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as entryGuard, using slot 2 and its own name and numbers.
     */
    private static int loopGuard() {
        LinkedConstant linked = LinkedConstant.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(2,
                        LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                        -1227125604465890541L, -827284595), null);
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern, using slot 3.
     */
    private static int matchGuard() {
        LinkedConstant linked = LinkedConstant.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(3,
                        LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                        -6775185495696772361L, 290627982), null);
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern, using slot 4.
     */
    private static int exitGuard() {
        LinkedConstant linked = LinkedConstant.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(4,
                        LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                        723912239890912491L, 1807185004), null);
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern, using slot 5.
     */
    private static int hashMultiplier() {
        LinkedConstant linked = LinkedConstant.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(5,
                        LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                        -4453319623159800505L, -163992039), null);
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class LinkedConstant {
        /**
         * One slot per accessor, indices 0 to 5; keep only fills a slot while it is empty, and
         * nothing here clears one.
         */
        static final AtomicReferenceArray<LinkedConstant> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        LinkedConstant(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so the first result wins and each caller
         * gets back whatever the slot now holds, which may be another thread's result.
         */
        static LinkedConstant keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkedConstant(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error, so a failed slot fails the same way on each call.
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

        /**
         * Checks that the bootstrap handle takes at least two arguments with a Lookup first, then
         * calls it and passes the result through an identity handle for the class in arguments[2].
         * For int.class this converts the returned object to int and boxes it again, so a result
         * that cannot convert fails here. Errors pass through unchanged and other throwables are
         * wrapped in BootstrapMethodError.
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
         * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts and falls
         * back to IncompatibleClassChangeError. It keeps the underlying cause, or the exception
         * itself when there is none.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
