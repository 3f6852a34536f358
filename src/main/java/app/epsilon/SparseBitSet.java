/*
 * Stores a set of long indexes as bit blocks in a fastutil long-to-long map, with a running sum of
 * member hash codes kept beside the map. Each block key is packed from shifted parts of an index,
 * and the bit mask comes from its low parts. add and remove update the map and the sum together,
 * so hashCode is a plain read, and copy carries both into a cloned map. The shift amounts, masks
 * and comparison values are not literals: each is resolved lazily through a bootstrap method
 * handle and cached in its own slot of Linkage.cells. A slot whose resolution failed keeps its
 * LinkageError, and every later read rethrows it.
 */
package app.epsilon;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class SparseBitSet {
    /**
     * Maps a packed block key to a word of membership bits. remove deletes a key once its block
     * equals the mask being cleared, so equals can compare two maps entry by entry.
     */
    final Long2LongOpenHashMap blocks;
    /**
     * Sum of Long.hashCode over the indexes currently added; int addition wraps on overflow and
     * removal subtracts the same value, so the sum stays in step either way.
     */
    private int hashSum;

    SparseBitSet() {
        this(new Long2LongOpenHashMap(), 0);
    }

    private SparseBitSet(Long2LongOpenHashMap blocks, int hashSum) {
        this.blocks = blocks;
        this.hashSum = hashSum;
    }

    /**
     * Clones the map so later add or remove calls on either set leave the other alone, and carries
     * the hash sum over unchanged, which keeps it valid for the copy.
     */
    final SparseBitSet copy() {
        return new SparseBitSet(this.blocks.clone(), this.hashSum);
    }

    final boolean contains(long index) {
        // The cast binds before the shift, so (int) index >> n shifts only the low 32 bits of the
        // index, while the parenthesised form shifts the full long first and then truncates.
        final var block = blocks.get(PersistentIntSet.pack((int) index >> constant1(), (int) (index >> constant2()) >> constant3()));
        if ((block & (constant4() << ((int) index & constant5() | ((int) (index >> constant2()) & constant6()) << constant7()))) != constant8()) {
            // Guard loop: spins while the linked constant is non-zero.
            if (constant9() == 0) {
                while (constant10() != 0) {
                }
            }
            return true;
        }
        return false;
    }

    final void add(long index) {
        // Derives the same kind of block key as contains, from the low 32 bits and from a shifted
        // copy of the whole index, both passed through PersistentIntSet.pack.
        final var blockKey = PersistentIntSet.pack((int) index >> constant7(), (int) (index >> constant11()) >> constant12());
        // Selects one bit position inside the block's long word from low bits of the index, then
        // shifts the resolved base value by that amount.
        final var bitMask = constant13() << ((int) index & constant14() | ((int) (index >> constant15()) & constant16()) << constant1());
        final var block = this.blocks.get(blockKey);

        // An index that is already present returns before touching the sum, so adding a duplicate
        // never counts its hash twice.
        if ((block & bitMask) != constant17()) {
            if (constant18() == 0) {
                while (constant19() != 0) {
                }
            }
            return;
        }

        // A missing key reads back as the map's default value, so the first bit of a new block is
        // stored with the same or-and-put as any later bit.
        this.blocks.put(blockKey, block | bitMask);
        // Runs only after a real insert, which keeps hashSum equal to the sum over distinct
        // members.
        this.hashSum += Long.hashCode(index);
    }

    final void remove(long index) {
        final var blockKey = PersistentIntSet.pack((int) index >> constant3(), (int) (index >> constant20()) >> constant1());
        final var bitMask = constant13() << ((int) index & constant14() | ((int) (index >> constant15()) & constant16()) << constant1());
        final var block = this.blocks.get(blockKey);
        // An index that is absent leaves both the map and the hash sum as they were.
        if ((block & bitMask) == constant21()) {
            if (constant19() == 0) {
                while (constant19() != 0) {
                }
            }
            return;
        }

        // When the block holds nothing but this mask, the whole entry is dropped instead of stored
        // as a leftover word, so sets that hold the same indexes end up with equal maps.
        if (block == bitMask) {
            if (constant19() == 0) {
                while (constant18() != 0) {
                }
            }
            this.blocks.remove(blockKey);
        } else {
            // Any other bits in the block are written back under the same key; the hash is then
            // subtracted on whichever of the two exits runs next.
            this.blocks.put(blockKey, block & (bitMask ^ constant22()));
            if (constant18() != 0) {
                this.hashSum -= Long.hashCode(index);
                return;
            }
        }

        while (constant9() != 0) {
        }
        // Subtracts exactly what add contributed for this index, so an add followed by a remove
        // restores the previous hashCode.
        this.hashSum -= Long.hashCode(index);
    }

    @Override
    public int hashCode() {
        // Equal sets hold equal maps, and each reached that map through matching adds and removes,
        // so their sums agree as hashCode requires.
        return this.hashSum;
    }

    @Override
    public boolean equals(Object object) {
        // The same reference skips the map comparison and falls through to return true at the end.
        if (this != object) {
            if (constant9() == 0) {
                while (constant18() != 0) {
                }
            }
            boolean same = false;
            // Any non-SparseBitSet argument, null included, fails the pattern match and leaves
            // same false.
            if (object instanceof SparseBitSet o) {
                if (constant10() == 0) {
                    while (constant18() != 0) {
                    }
                }
                // Only the block maps are compared; hashSum takes no part in equality.
                same = this.blocks.equals(o.blocks);
            }
            if (!same) {
                if (constant19() != 0) {
                    return false;
                }
                while (constant19() != 0) {
                }
                return false;
            }
            if (constant10() != 0) {
                while (constant19() != 0) {
                }
                return true;
            }
        }
        while (constant9() != 0) {
        }
        while (constant19() != 0) {
        }
        return true;
    }

    /**
     * Every constantN method follows this pattern: read its own cell, and on a miss resolve the
     * value through the bootstrap handle, passing a name, the expected type and two numeric
     * arguments, then store it with keep.
     */
    private static int constant1() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2792081499271660052L,
                        -1730075187), null);
            } catch (LinkageError error) {
                // Caching the error means a failed resolution is not retried, and each later call
                // rethrows the same LinkageError from get.
                linked = Linkage.keep(0, null, error);
            }
        }
        // The cached value is boxed, so this cast unboxes it and throws ClassCastException if the
        // bootstrap produced some other type.
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the bootstrap handle itself, shared by every constant cell; looking it up
     * through a cell too means the reflective search runs at most once unless threads race on the
     * first call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds the static method a on Bootstraps with the exact type from bootstrapType;
                // a method with any other signature is not matched.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are checked, so they are turned into an equivalent
                // LinkageError, which lets the same cached error path handle them.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type first, as a bootstrap method expects, then one long and one int
        // argument, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constant2() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4447662955787255083L,
                        1053840764), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant3() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -6767404926747264035L,
                        -1254580242), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * A long-typed cell: the bootstrap is asked for long.class and the boxed result is unboxed as
     * long, unlike the int-typed cells.
     */
    private static long constant4() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -5625376096001084674L,
                        -353425735), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int constant5() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 874770052398728246L,
                        597926973), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant6() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -8166839235463816014L,
                        -907380424), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant7() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -7554060309041710042L,
                        1498281802), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long constant8() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -1078492485268084693L,
                        -1951827420), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int constant9() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 7057455617481968397L,
                        -1951827420), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant10() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 2779113066861546557L,
                        -2104766), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant11() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 9066635933224653880L,
                        1119675205), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant12() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 4875988116525812928L,
                        -2137556367), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long constant13() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -2222022538881492876L,
                        -1863715053), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int constant14() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1360285944762771847L,
                        -1867452142), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant15() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2760596895646713558L,
                        -1249162798), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant16() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6928262234159880439L,
                        -1667572272), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long constant17() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 30832959168668825L,
                        -1248559081), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int constant18() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -5946187314117992209L,
                        -1248559081), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant19() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2416975200924739972L,
                        -771181873), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant20() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 5594721712054841195L,
                        1083691796), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long constant21() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -3832156061943522034L,
                        -771181873), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant22() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -8262770795842971433L,
                        1257962619), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (long) linked.get();
    }

    // Lazily resolved values, cached once per cell together with any linkage failure.
    private static final class Linkage {
        /**
         * Twenty-three slots, one per cached value; slot 1 holds the bootstrap handle and every
         * other slot holds one constant.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when two threads resolve the same cell
         * the first stored result wins and both return that one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored failure unchanged; otherwise returns the cached value, which may be
         * null when no error was recorded.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with arguments and accepts only a CallSite, whose target type is
         * checked against arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected type passed in by the caller, so a call site linked
                // with any other target type is rejected.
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
                // A bootstrap must take at least a Lookup followed by one more parameter; anything
                // else is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through an identity handle typed to the class in
                // arguments[2], which casts it to that type, or unboxes and reboxes it when the
                // type is primitive.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is rather than wrapped
            // again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from the general IncompatibleClassChangeError; each later instanceof match
            // replaces it with a more specific subtype that keeps the same message.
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
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself, so the stack trace leads back to where the lookup failed.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased at runtime, so this rethrows any throwable, checked ones
         * included, without the caller having to declare it; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
