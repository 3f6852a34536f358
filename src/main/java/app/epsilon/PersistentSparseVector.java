/*
 * Holds a fixed number of nullable ChunkColumn slots as an array of ArrayHolder blocks, each with
 * its elements and a count of non-null entries in its seed field, and keeps a running hash over
 * the present values. The constructors build an empty vector or one copied from an array. set
 * copies the outer block array and only the block it touches, so old and new vectors share every
 * other block. countChanges, equals and hashCode compare vectors by size, content hash and block
 * contents. The shifts, masks, lengths and hash-mixing numbers come from a bootstrap handle on
 * ConstantBootstrap, resolved lazily and cached, along with any LinkageError, in Linkage cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An immutable vector of {@link ChunkColumn} values stored in fixed-size blocks;
 * updates copy only the touched block and share all others.
 */
final class PersistentSparseVector {

    /**
     * These run at class initialisation, so a resolution failure here surfaces as an error when
     * the class is first initialised; set uses BLOCK_BITS to pick a block, and the array
     * constructor uses BLOCK_SIZE to bound each scan.
     */
    private static final int BLOCK_BITS = blockBits();
    private static final int BLOCK_SIZE = blockSize();
    private static final int BLOCK_MASK = blockMask();

    /** Number of addressable slots. */
    private final int size;
    /**
     * The blocks of {@link ChunkColumn} values; a block without any value is {@code null}.
     */
    private final ArrayHolder[] blocks;
    /** Sum of the mixed hashes of all present values. */
    private final int contentHash;

    /**
     * Every block starts null and the hash starts at 0, which matches the sum over no present
     * values. A negative size is rejected with the size as the message before blockCount sees it.
     */
    PersistentSparseVector(int size) {
        if (size < 0) {
            throw new NegativeArraySizeException(Integer.toString(size));
        }
        this.size = size;
        this.blocks = new ArrayHolder[blockCount(size)];
        this.contentHash = 0;
    }

    /**
     * Scans the source in ranges starting every 64 slots, each clipped to BLOCK_SIZE and to the
     * array end, and stores a block only if its range held a non-null value; a range of only nulls
     * leaves its block null, which is the state set relies on. A null array fails on src.length.
     */
    PersistentSparseVector(ChunkColumn[] src, StepCounter counter) {
        this.size = src.length;
        this.blocks = new ArrayHolder[blockCount(size)];

        // The hash is a plain int sum that wraps on overflow, so the result does not depend on
        // order, and set can later subtract one entry and add another.
        int hash = 0;
        for (int base = 0; base < size; base += 64) {
            int end = Math.min(base + BLOCK_SIZE, size);
            int card = 0;
            for (int j = base; j < end; j++) {
                if (src[j] != null) {
                    card++;
                    hash += entryHash(src[j], counter);
                }
            }
            if (card != 0) {
                // copyOfRange pads with nulls past the end of src, so a final partial range still
                // gets a block of blockCopyLength() slots.
                this.blocks[base >>> blockIndexShift()] = new ArrayHolder(Arrays.copyOfRange(src, base, base + blockCopyLength()), card);
            }
        }
        this.contentHash = hash;
    }

    private PersistentSparseVector(int size, ArrayHolder[] blocks, int contentHash) {
        this.size = size;
        this.blocks = blocks;
        this.contentHash = contentHash;
    }

    /**
     * Addition binds tighter than >>>, so this is (len + rounding) >>> shift; because
     * blockRounding() is a long, the sum is done in long arithmetic and does not wrap even when
     * len is near Integer.MAX_VALUE.
     */
    private static int blockCount(int len) {
        return (int) (len + blockRounding() >>> blockCountShift());
    }

    int size() {
        return size;
    }

    /**
     * {@return item accessed by {@code 0 <= index < size}}
     */
    ChunkColumn get(int index) {
        // Rejects index < 0 or index >= size with IndexOutOfBoundsException; a null block means
        // every slot it covers reads as null.
        Objects.checkIndex(index, size);
        ArrayHolder block = blocks[index >>> blockIndexShift()];
        return block == null ? null : block.elements[index & elementMask()];
    }

    /**
     * Sets an item to be accessed by {@code 0 <= fpIndex < size}.
     *
     * @param fpIndex slot index
     * @param v value / column
     * @return a new vector reflecting the change,
     * or this vector iff {@code v} is already stored there
     */
    PersistentSparseVector set(int fpIndex, ChunkColumn v, StepCounter counter) {
        // An index outside 0..size-1 throws before any copying, leaving this vector untouched.
        Objects.checkIndex(fpIndex, size);
        int bIdx = fpIndex >>> BLOCK_BITS;
        int elemIdx = fpIndex & elementIndexMask();

        ArrayHolder block = blocks[bIdx];
        ChunkColumn oldVal = block == null ? null : block.elements[elemIdx];

        // The test is by reference: storing an equal but distinct column still builds a new
        // vector, while writing null into an already empty slot returns this.
        if (oldVal == v) {
            return this;
        }

        // Cloning the outer array is what lets the old vector keep its blocks; only the slot at
        // bIdx is replaced below.
        ArrayHolder[] newBlocks = blocks.clone();

        // New non-null count of the block. Example: a block with seed 3 whose slot goes from a
        // column to null gives 3 + 0 - 1 = 2; the first value written into a null block gives 0 +
        // 1 - 0 = 1.
        int c = (block == null ? 0 : block.seed)
              + (v == null ? 0 : 1)
              - (oldVal == null ? 0 : 1);

        // Dropping the block here keeps the rule that a present block holds at least one value,
        // the same rule the array constructor follows.
        if (c == 0) {
            // if derived cardinality of the new block is 0, then no items remain, thus block must actually be null
            newBlocks[bIdx] = null;
        } else {
            // A missing block gets a fresh all-null array of blockLength() slots; an existing one
            // is cloned so the shared original is never written.
            ChunkColumn[] newElements = block == null
                                      ? new ChunkColumn[blockLength()]
                                      : block.elements.clone();
            newElements[elemIdx] = v;
            newBlocks[bIdx] = new ArrayHolder(newElements, c);
        }
        // Null contributes 0 through entryHash, so clearing a slot only subtracts and filling an
        // empty slot only adds; wrapping int arithmetic keeps this equal to the sum the array
        // constructor would compute.
        return new PersistentSparseVector(
                size,
                newBlocks,
                contentHash
               - entryHash(oldVal, counter)
               + entryHash(v, counter));
    }

    /**
     * Asks the column for its hash with the caller's counter and mixes it; each call to set does
     * this for both the old and the new value.
     */
    private static int entryHash(ChunkColumn c, StepCounter counter) {
        return c == null ? 0 : mixHash(c.computeHash(counter));
    }

    /**
     * Two xor-shift and multiply rounds followed by a last xor-shift, spreading the column hash
     * over all bits; the shift and multiplier values are read from the cached cells on every call.
     */
    static int mixHash(int h) {
        h ^= h >>> mixOuterShift();
        h *= mixFirstMultiplier();
        h ^= h >>> mixInnerShift();
        h *= mixSecondMultiplier();
        h ^= h >>> mixOuterShift();
        return h;
    }

    /**
     * Returns 0 when other is this same instance or differs in size or content hash. Otherwise the
     * count starts at the number of blocks, adds 64 for each block present in both vectors but not
     * shared, and adds getElements().size() of this vector's column for each slot where both hold
     * different non-null columns. Example: two blocks, one shared and one distinct with a single
     * differing slot whose column has 5 elements, gives 2 + 64 + 5 = 71.
     */
    int countChanges(PersistentSparseVector other) {
        int changes;
        // using pointer equality
        if (other == this
                || other.size != this.size
                || other.contentHash != this.contentHash) {
            return 0;
        }
        // Equal sizes give equal block counts through blockCount, so other.blocks can be indexed
        // with the same blockIndex.
        changes = this.blocks.length;
        for (int blockIndex = 0; blockIndex < this.blocks.length; blockIndex++) {
            ArrayHolder self = this.blocks[blockIndex];
            ArrayHolder given = other.blocks[blockIndex];
            // only blocks present in both vectors and not shared between them are inspected
            if (self == given || self == null || given == null) {
                continue;
            }
            changes += 64;
            for (int idx = 0; idx < blockLength(); idx++) {
                ChunkColumn a = self.elements[idx];
                ChunkColumn b = given.elements[idx];

                // use pointer equality
                if (a == b || a == null || b == null) {
                    continue;
                }
                changes += a.getElements().size();
            }
        }
        return changes;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        // Size and content hash are compared first; Arrays.deepEquals then compares each pair of
        // non-null ArrayHolder entries with their equals method.
        return this == other
                || other instanceof PersistentSparseVector ov
                && this.size == ov.size
                && this.contentHash == ov.contentHash
                && Arrays.deepEquals(this.blocks, ov.blocks);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Equal vectors have equal size and content hash, so they produce equal hash codes.
        return hashMultiplier() * size + contentHash;
    }

    /**
     * Every resolver follows this pattern: read its cell, and if it is empty, ask constant to run
     * the bootstrap with a lookup, a name, the wanted type and two numeric arguments, then store
     * the value or the LinkageError with keep. Once a failure is stored, each later call rethrows
     * the same error instead of retrying.
     */
    private static int blockBits() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -8763684452045611210L,
                        1139263814), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds the static method a on ConstantBootstrap with the type from bootstrapType and caches
     * it in cell 1. Reflective failures are turned into a LinkageError by failure; when called
     * from another resolver, a thrown error reaches that resolver's catch and is cached in its
     * cell as well.
     */
    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The five parameters match the argument order that the resolvers pass to constant: lookup,
     * name, type, long, int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int blockSize() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -5705531051936935456L,
                        -17117062), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int blockMask() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -8798169753044748270L,
                        1083244451), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int blockIndexShift() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 3452498222556703112L,
                        -1884749724), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int blockCopyLength() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -7369944111392295561L,
                        -92858724), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * This cell holds a boxed Long, because constant passes the result through an identity handle
     * for long.class; the cast unboxes it.
     */
    private static long blockRounding() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", long.class, 6620860661201254481L,
                        -850254067), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int blockCountShift() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -6152775964138739810L,
                        -411472747), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int elementMask() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 6366279921634959166L,
                        -540778105), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int elementIndexMask() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -5361449508045820909L,
                        -411990883), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int blockLength() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 3690194242419138185L,
                        497775147), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int mixOuterShift() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 5436582126631427880L,
                        -1755677892), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int mixFirstMultiplier() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -7306797112322326252L,
                        -570561854), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int mixInnerShift() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 8018844307756715688L,
                        1842042214), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int mixSecondMultiplier() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 3865967064616597403L,
                        -274716933), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashMultiplier() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -1347565211882649801L,
                        -1351318970), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Caches lazily resolved constants and bootstrap handles, or the error that resolving them raised. */
    private static final class Linkage {
        /**
         * Twenty slots shared by all resolvers in this class, each resolver using its own fixed
         * index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell and then the cell is read back, so
         * threads racing to resolve the same constant all return the first result stored and the
         * others are discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown as is, so every caller after a failed resolution sees the same
         * LinkageError.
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
         * Rejects a bootstrap handle that has fewer than two parameters or whose first is not
         * Lookup. The result is passed through an identity handle of the requested class, so a
         * value of the wrong type fails there. Errors propagate unchanged and other throwables
         * become BootstrapMethodError, itself a LinkageError, so the resolvers' catch blocks cache
         * it.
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
         * Keeps a LinkageError cause as is; otherwise picks IllegalAccessError, NoSuchMethodError
         * or NoSuchFieldError by exception type, falling back to IncompatibleClassChangeError. The
         * new error's cause is the original cause, or the exception itself when it has none.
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
