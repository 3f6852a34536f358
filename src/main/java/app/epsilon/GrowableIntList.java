/*
 * Stores ints in an array that is replaced by a larger copy when full, with size counting the used
 * prefix; clear only resets size, so old entries stay in the array until overwritten. The starting
 * capacity, the growth factor and three flags that steer add come from ConstantDecoder.a, called
 * once per constant with a lookup, a name, a type, a long and an int. Each result or failure is
 * cached in a shared atomic slot array, so later reads reuse it or rethrow the same error.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class GrowableIntList {
    /**
     * The starting length comes from the constant cached in slot 0.
     */
    private int[] elements = new int[initialCapacity()];
    private int size;

    void clear() {
        size = 0;
    }

    void add(final int value) {
        if (size == elements.length) {
            if (flagA() == 0) {
                // spins while the decoded flag is non-zero
                while (flagB() != 0) {
                }
            }
            // The new length is growFactor times size, and size equals the old length here. With a
            // factor of 2, a full array of 8 becomes 16, and the extra 8 entries are zero. A size
            // of 0 gives a length of 0, so the store that follows fails with
            // ArrayIndexOutOfBoundsException.
            elements = Arrays.copyOf(elements, growFactor() * size);
            // When flagA reads non-zero, the value is stored right after growing and the method
            // returns, bypassing the flagC loop below.
            if (flagA() != 0) {
                elements[size++] = value;
                return;
            }
        }
        // This point is reached without growth, or after growth when flagA is zero; flagC is read
        // from its cached slot on every pass.
        while (flagC() != 0) {
        }
        elements[size++] = value;
    }

    int get(final int index) {
        // Only the array bounds are checked, not size, so an index between size and the array
        // length returns a leftover or zero entry rather than throwing.
        return elements[index];
    }

    int count() {
        return size;
    }

    boolean isEmpty() {
        return size == 0;
    }

    // replaces the contents with a copy of the other list's elements
    void addAll(final GrowableIntList other) {
        // Resetting first makes this a replacement rather than an append. Passing this list itself
        // leaves it empty, because the loop bound reads the size that clear just zeroed.
        clear();
        for (int index = 0; index < other.size; index++) {
            add(other.elements[index]);
        }
    }

    private static int initialCapacity() {
        Linkage value = Linkage.cells.get(0);
        if (value == null) {
            try {
                // The bootstrap is called with this class's lookup, a name, int.class as the
                // result type, a long and an int; constant converts its result to int.
                value = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6536252791481671217L, 1790968731), null);
            } catch (LinkageError throwable) {
                // A failure is cached as well, so every later call rethrows the same error instead
                // of retrying.
                value = Linkage.keep(0, null, throwable);
            }
        }
        return (int) value.get();
    }

    // bootstrap method for computed values.
    private static MethodHandle bootstrapHandle() {
        Linkage value = Linkage.cells.get(1);
        if (value == null) {
            try {
                value = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException throwable) {
                // Checked reflection failures are turned into the matching LinkageError so they
                // fit the cache and are rethrown unchecked.
                value = Linkage.keep(1, null, Linkage.failure(throwable));
            } catch (LinkageError throwable) {
                value = Linkage.keep(1, null, throwable);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int flagA() {
        Linkage value = Linkage.cells.get(2);
        if (value == null) {
            try {
                value = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3143558971881642417L, 942067707), null);
            } catch (LinkageError throwable) {
                value = Linkage.keep(2, null, throwable);
            }
        }
        return (int) value.get();
    }

    private static int flagB() {
        Linkage value = Linkage.cells.get(3);
        if (value == null) {
            try {
                value = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 6401225594054526511L, -1163455250), null);
            } catch (LinkageError throwable) {
                value = Linkage.keep(3, null, throwable);
            }
        }
        return (int) value.get();
    }

    private static int growFactor() {
        Linkage value = Linkage.cells.get(4);
        if (value == null) {
            try {
                value = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 8621470204004660367L, -1820226802), null);
            } catch (LinkageError throwable) {
                value = Linkage.keep(4, null, throwable);
            }
        }
        return (int) value.get();
    }

    private static int flagC() {
        Linkage value = Linkage.cells.get(5);
        if (value == null) {
            try {
                value = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4288097870859686992L, -1962683988), null);
            } catch (LinkageError throwable) {
                value = Linkage.keep(5, null, throwable);
            }
        }
        return (int) value.get();
    }

    /**
     * Holds one cached outcome: either a value or the LinkageError raised while computing it. get
     * returns the value or throws the error.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet lets only the first writer fill a slot. A thread that loses the race
            // gets the winner's entry from the read below, so all callers agree on one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) result).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                boolean valid =
                        bootstrap.type().parameterCount() >= 2
                                && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class;
                if (!valid) throw new BootstrapMethodError();
                // Passing the result through an identity handle of the requested type converts it.
                // For int.class a boxed Integer is unboxed, while null or another type fails and
                // ends up wrapped in BootstrapMethodError below.
                return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(final ReflectiveOperationException error) {
            // A LinkageError cause is returned as is. Otherwise the exception type selects
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the fallback.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) converted = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) converted = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) converted = new NoSuchFieldError(error.getMessage());
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable value) throws T {
            throw (T) value;
        }
    }
}
