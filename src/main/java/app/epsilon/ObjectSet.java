/*
 * Keeps a set of Frontier values in an open-addressed hash table with linear probing. insertOrFind
 * either returns the equal element already stored or adds the new one, and it calls rehash to grow
 * the table once the size passes a load limit. The initial capacity, growth factor, hash
 * multipliers and load factor all come from constantN methods. Each of these asks
 * ConstantDecoder's static method "a" for its value through a method handle and caches the result
 * per cell in ConstantLinkage. A lazily built default Cursor3 is kept alongside the table.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

final class ObjectSet {

    /**
     * Capacity starts at constant0(). Every index calculation assumes the length is a power of two
     * greater than one, because both the unsigned shift and the (length - 1) mask depend on it.
     */
    private Frontier[] slots = new Frontier[constant0()];
    /**
     * Only insertOrFind changes this count; rehash leaves it alone because moving elements does
     * not change how many there are.
     */
    private int size;
    /**
     * Null means not yet made; lazyDefault fills it on first use and reuses it afterwards.
     */
    private Cursor3 defaultValue;

    /**
     * Opens the Cursor3 with constant1() only on the first call, so the counter passed on any
     * later call is ignored and the cached cursor comes back.
     */
    private Cursor3 lazyDefault(StepCounter counter) {
        if (this.defaultValue == null)
            this.defaultValue = Cursor3.open(true, constant1(), counter);
        return this.defaultValue;
    }

    // Open addressing with linear probing; returns the stored equal element, or null after inserting.
    private Frontier insertOrFind(Frontier frontier) {
        // Multiplies the hash and keeps only its top bits. For 16 slots, length - 1 is 15 and
        // numberOfLeadingZeros(15) is 28, so the unsigned shift by 28 leaves 4 bits, an index from
        // 0 to 15.
        var at = (frontier.hash * constant2()) >>> Integer.numberOfLeadingZeros(this.slots.length - 1);
        while (true) {
            var element = this.slots[at];
            // An empty slot ends the probe. No slot is ever cleared, because a hole would cut
            // later probe chains short and hide elements stored past it.
            if (element == null) break;
            // Frontier.equals decides membership, so the caller gets back the instance already
            // stored and the argument is not added.
            if (element.equals(frontier)) return element;
            // The mask wraps the probe from the last slot back to slot 0.
            at = (at + 1) & (this.slots.length - 1);
        }
        this.slots[at] = frontier;
        this.size++;
        // Grows once constant3() times the size exceeds the slot count, which leaves free slots so
        // the probe loop above can meet a null.
        if (constant3() * this.size > this.slots.length) {
            // Entered only when constant4() is 0; the inner loop leaves once constant5() yields 0.
            if (constant4() == 0) {
                while (true) {
                    if (constant5() == 0) {
                        break;
                    }
                }
            }
            this.rehash();
            // When constant6() is nonzero the method returns straight after growing; otherwise it
            // falls through to the loop below, and both paths end in null.
            if (constant6() != 0) return null;
        }
        // Leaves as soon as constant4() returns 0.
        while (true) {
            if (constant4() == 0) {
                break;
            }
        }
        return null;
    }

    /**
     * Moves every stored element into a table constant0() times longer, the same factor as the
     * initial capacity, so the length is always a power of constant0().
     */
    private void rehash() {
        var elements = this.slots;
        this.slots = new Frontier[constant0() * elements.length];
        for (var element : elements) {
            if (element == null) continue;
            // Recomputes each index with constant7() and the new length. No equality test is
            // needed, since the old table never held two equal elements.
            var at = (element.hash * constant7()) >>> Integer.numberOfLeadingZeros(this.slots.length - 1);
            while (this.slots[at] != null)
                at = (at + 1) & (this.slots.length - 1);
            this.slots[at] = element;
        }
    }


    // Resolves each encoded constant once and caches the value or the linkage failure per cell.
    private static final class ConstantLinkage {
        /**
         * One cell per constantN method plus cell 1 for the bootstrap handle, nine cells indexed 0
         * to 8.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

        /**
         * The resolved value, left null when error holds the failure instead.
         */
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell. If two threads resolve the same constant
         * at once, the first store wins and both callers return that stored record.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored failure on every call, so a constant that failed once keeps failing
         * the same way rather than being resolved again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals
         * arguments[2], the requested MethodType. Errors pass through unchanged, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }

                Object requested = arguments[2];
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(requested)) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // The argument array is laid out as lookup, name, requested type, then extra
                // values, so the bootstrap must take at least two parameters with Lookup first.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Class<?> requested = (Class<?>) arguments[2];
                Object made = bootstrap.invokeWithArguments(arguments);
                // Passing the result through identity(requested) converts it to the requested
                // type, so an int constant must arrive as an Integer. A mismatch throws, and that
                // ends up as a BootstrapMethodError below.
                return java.lang.invoke.MethodHandles.identity(requested).invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // The callers catch only LinkageError, which BootstrapMethodError is, so wrapping
                // here lets every failure be cached in its cell.
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError subtype, with
         * IncompatibleClassChangeError as the default. A cause that is already a LinkageError is
         * returned as it is.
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
            // Records the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Cell 0, the capacity and growth factor. On first use it decodes an int from the name and two
     * numbers given, and caches either the value or the LinkageError.
     */
    private static int constant0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "a", int.class, 5962434958184844354L, 952014931};
                linked = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // The Integer cast holds because constant converts the result to int.class.
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Resolves ConstantDecoder's static method "a" once into cell 1. Every constantN method needs
     * it on first use, so a failure here fails all of them with the same stored error.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                // A missing or inaccessible method arrives as a ReflectiveOperationException,
                // which failure converts so it can be cached like the other errors.
                Object resolved = MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType());
                linked = ConstantLinkage.keep(1, resolved, null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap shape: Lookup, name, requested class, a long and an int, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Cell 2, decoded as a long and passed to Cursor3.open for the default cursor.
     */
    private static long constant1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "b", long.class, 6949402654798056770L, 1287089972};
                linked = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    /**
     * Cell 3, the hash multiplier insertOrFind uses.
     */
    private static int constant2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "c", int.class, 8098993877809418277L, 298005131};
                linked = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 4, the multiplier applied to the size in the growth test.
     */
    private static int constant3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "c", int.class, 2045946723095786316L, 508354523};
                linked = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 5, tested by both loops in insertOrFind.
     */
    private static int constant4() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "d", int.class, 4107336115827185836L, -214294853};
                linked = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 6, the exit test of the loop run before rehash.
     */
    private static int constant5() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "a", int.class, 5051603842513525495L, 1313237854};
                linked = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 7, which decides whether insertOrFind returns right after rehash.
     */
    private static int constant6() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "b", int.class, -5212500392998553233L, -500303908};
                linked = ConstantLinkage.keep(7, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Cell 8, the hash multiplier rehash uses, decoded separately from cell 3.
     */
    private static int constant7() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                Object[] args = new Object[]{MethodHandles.lookup(), "b", int.class, -5786505262105944450L, 1744610157};
                linked = ConstantLinkage.keep(8, ConstantLinkage.constant(bootstrapHandle(), args), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

}
