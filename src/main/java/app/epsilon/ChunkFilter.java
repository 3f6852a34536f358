/*
 * Filters a list of ChunkFilter records down to those whose SoundPool is a PATTERN at index 0 with
 * exactly one entry, after adding the list's size to a StepCounter. The int values the checks read
 * are resolved lazily by calling ConstantDecoder.a through a handle that is looked up once. Each
 * value and the handle are cached in per-class Linkage slots. A failed resolution is cached too
 * and rethrown on every later read of that slot.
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
 * Record equality and hashing cover both the pool and the flag, while filterEligible keeps or
 * drops whole records by the pool alone.
 */
public record ChunkFilter(
        SoundPool source,
        boolean descending) {
    // The pool and the flag under the names ConstraintSolver reads: the condition, and whether it
    // holds (an upper bound) or fails (a lower bound).
    SoundPool condition() {
        return source;
    }

    boolean isUpper() {
        return descending;
    }

    /**
     * Returns true only when the pool's type is PATTERN, its index is 0 and its entries list holds
     * exactly one element, and false for any other pool. The cell reads in between do not change
     * that result, but each can throw the LinkageError cached for its slot. Example: a PATTERN
     * pool at index 0 with two entries fails the size check and yields false.
     */
    private boolean isSingleEntry() {
        boolean single;
        check: {
            // The checks run in the order type, index, size, so entries() is only read for PATTERN
            // pools at index 0.
            if (this.source.type() == ToneType.PATTERN) {
                if (cellInt0() == 0) {
                    while (cellInt1() != 0) {
                    }
                }
                if (this.source.index() == 0) {
                    if (cellInt2() == 0) {
                        while (cellInt1() != 0) {
                        }
                    }
                    if (this.source.entries().size() == 1) {
                        if (cellInt2() == 0) {
                            while (cellInt3() != 0) {
                            }
                        }
                        single = true;
                        // Leaving the labelled block skips the assignment of false below and still
                        // reaches the final return.
                        break check;
                    }
                }
            }
            single = false;
            // Both exits from here return false; the cell read only decides which return statement
            // runs.
            if (cellInt3() != 0) {
                return single;
            }
        }
        while (cellInt0() != 0) {
        }
        return single;
    }

    /**
     * Adds the size of the given list to the counters and keeps only its single-entry elements.
     *
     * @param ordered the elements to filter
     * @param stats the counters to update
     * @return the given list if it is empty, else an unmodifiable list of the matching elements
     */
    public static List filterEligible(List ordered, StepCounter stats) {
        // An empty list leaves the counters untouched and is handed back as the same object rather
        // than as a new list.
        if (ordered.isEmpty()) {
            if (cellInt0() == 0) {
                while (cellInt3() != 0) {
                }
                return ordered;
            }
            return ordered;
        }

        // The count is the full input size, taken before filtering: four records of which one
        // matches add 4 and produce a one-element list.
        stats.addAi(ordered.size());

        // The raw list is treated as holding ChunkFilter records, so an element of another type
        // throws ClassCastException when the stream reaches it. Stream.toList returns an
        // unmodifiable list in input order.
        return ((List<ChunkFilter>) ordered).stream().filter(ChunkFilter::isSingleEntry).toList();
    }
    /**
     * Slot 0 holds an int resolved on first use and then served from the cache; isSingleEntry and
     * filterEligible read it.
     */
    private static int cellInt0() {
        Object v;
        Linkage s = Linkage.cells.get(0);
        if (s == null) {
            try {
                // Passing int.class as the type argument makes Linkage.constant convert the result
                // to int, which the cast on return relies on.
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 8581878424137987421L, -1709125728);
                // If another thread filled slot 0 first, keep returns that thread's entry, so
                // every caller sees one value.
                s = Linkage.keep(0, v, (LinkageError) null);}
            catch (LinkageError e){
                // A failed resolution is stored as well, so later calls rethrow the same error
                // instead of trying again.
                s = Linkage.keep(0, null, e);
            }}
        return (int) s.get();
    }

    /**
     * Looks up the static method a on ConstantDecoder with the shape from bootstrapType and caches
     * the handle in slot 1. Every cell accessor in this class calls this method, so if the lookup
     * fails, each of them caches that error in its own slot.
     */
    private static MethodHandle bootstrap() {
        Object v;
        Linkage s = Linkage.cells.get(1);
        if (s == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                v = l.findStatic(ConstantDecoder.class, "a", bootstrapType());
                s = Linkage.keep(1, v, (LinkageError) null);
            } catch (ReflectiveOperationException sfe) {
                // Reflective exceptions are converted to a LinkageError, so a slot only ever holds
                // an Error.
                LinkageError failure = Linkage.failure(sfe);
                s = Linkage.keep(1, null, failure);
            } catch (LinkageError e) {
                s = Linkage.keep(1, null, e);
            }}
        return (MethodHandle) s.get();
    }

    /**
     * The handle must take (Lookup, String, Class, long, int) and return Object, matching the five
     * arguments each accessor passes after the handle.
     */
    private static MethodType bootstrapType() {
        Class[] args = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Slot 2 holds an int that only isSingleEntry's loop conditions read.
     */
    private static int cellInt1() {
        Object v;
        Linkage s = Linkage.cells.get(2);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 7277842788160892491L, -1531180161);
                s = Linkage.keep(2, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(2, null, e);
            }}
        return (int) s.get();
    }

    // Lazily resolved values, each slot set once and then reused (including a resolution failure).
    private static final class Linkage{
        /**
         * Slot 1 holds the handle and slots 0, 2, 3 and 4 hold the ints; an accessor given
         * another's slot number would read that accessor's value.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, so the first entry stored wins, and later calls
         * get that entry back even when they carry a different value or error.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the same stored error object on every call; value is null in that case.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object value = handle.invokeWithArguments(args);
                if (!(value instanceof CallSite call)) {
                    throw new ClassCastException();
                }
                if (!call.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a handle with fewer than two parameters or a first parameter other than Lookup.
         * It then invokes the handle and passes the result through identity(args[2]), which makes
         * invoke convert it to that class, for example by unboxing to int. Errors propagate
         * unchanged, and any other throwable, including a failed conversion, is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Class type = (Class) args[2];
                MethodHandle coerce = MethodHandles.identity(type);
                Object value = handle.invokeWithArguments(args);
                return coerce.invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falls back to
         * IncompatibleClassChangeError, and chains the original cause, or the exception itself
         * when there is none.
         */
        static LinkageError failure(ReflectiveOperationException fault) {
            if (fault.getCause() instanceof LinkageError cause) {
                return cause;
            }

            LinkageError converted = new IncompatibleClassChangeError(fault.getMessage());
            if (fault instanceof IllegalAccessException) {
                converted = new IllegalAccessError(fault.getMessage());
            }
            if (fault instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(fault.getMessage());
            }
            if (fault instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(fault.getMessage());
            }

            converted.initCause(fault.getCause() == null ? fault : fault.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Slot 3 holds an int that isSingleEntry reads before and after the size check.
     */
    private static int cellInt2() {
        Object v;
        Linkage s = Linkage.cells.get(3);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -3619852526536375444L, -1258420831);
                s = Linkage.keep(3, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(3, null, e);
            }}
        return (int) s.get();
    }

    /**
     * Slot 4 holds an int read in isSingleEntry and in filterEligible's empty-list branch.
     */
    private static int cellInt3() {
        Object v;
        Linkage s = Linkage.cells.get(4);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 1061536624976764431L, -527739582);
                s = Linkage.keep(4, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(4, null, e);
            }}
        return (int) s.get();
    }
}
