/*
 * Builds an incremental XOR basis over int words, so that rows of bits can be tested for linear
 * dependence over GF(2) and each dependency can be turned into a set of bit flips. addRow stores a
 * row's value and reduces each of its words against the current pivots. Each word then either
 * becomes a new pivot or is recorded as a dependency, expressed as a mask over pivots. reduce,
 * applyRow and solveDependent read that shared state afterwards. Every size, width, shift and
 * limit is an int linked lazily through a static bootstrap on KeyedConstants and cached per
 * ordinal in Linkage.cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class GaussianBasis {
    /**
     * Holds one caller-supplied value per added row, indexed by row number; grown together with
     * columnIndices and masks when size reaches its length.
     */
    int[] values = new int[initialValuesSize()];
    /**
     * Number of rows added so far; also the row number used to build flat positions as rowWidth()
     * * size + word index.
     */
    int size;
    /**
     * Independent reduced words, one per pivot in order of creation; fixed length, and addRow
     * writes basis[rank], so rank must stay below it.
     */
    private final int[] basis = new int[basisSize()];
    /**
     * For pivot k, a bitmask over pivot numbers whose original words XOR to basis[k]; bit k itself
     * is set when the pivot is created.
     */
    private final int[] combos = new int[combosSize()];
    /**
     * Flat bit position of the original word that created each pivot; applyRow flips these
     * positions.
     */
    private final int[] rowIndices = new int[rowIndicesSize()];
    /**
     * Maps a slot derived from a word's highest set bit to pivot number plus one, so an entry of 0
     * means no pivot covers that bit.
     */
    private final int[] pivotTable = new int[pivotSize()];
    /**
     * Number of pivots so far, and the next free index in basis, combos and rowIndices.
     */
    private int rank;
    /**
     * Flat position of each word that reduced to zero, in the order found.
     */
    private int[] columnIndices = new int[columnIndicesSize()];
    /**
     * For each dependent word, the pivot mask whose original words XOR to that word.
     */
    private int[] masks = new int[masksSize()];
    /**
     * Count of used entries in columnIndices and masks.
     */
    private int dependentCount;

    /**
     * Sets the result from two checks alone: true only when at least fullSize() rows were added
     * and rank equals pivotSize(); the linked guard values decide only which path reaches the
     * return.
     */
    boolean isFull() {
        boolean full;
        check: {
            if (this.size >= fullSize()) {
                if (guardA() == 0) {
                    while (true) {
                        if (guardB() == 0) {
                            break;
                        }
                    }
                }
                if (this.rank == pivotSize()) {
                    if (guardC() == 0) {
                        while (true) {
                            if (guardD() == 0) {
                                break;
                            }
                        }
                    }
                    full = true;
                    break check;
                }
            }
            full = false;
            if (guardD() != 0) {
                return full;
            }
        }
        while (true) {
            if (guardC() == 0) {
                break;
            }
        }
        return full;
    }

    /**
     * Stores value, then takes the first rowWidth() words of row, so row needs at least that many
     * entries. Example from an empty basis: word 6 (110) becomes pivot 0 with combo 1. Word 2
     * (010) becomes pivot 1 with combo 2. Word 4 (100) XORs with pivot 0 to give 2 with c=1, then
     * with pivot 1 to give 0 with c=3, so it is recorded as dependent with mask 3.
     */
    void addRow(int value, int[] row) {
        grow: {
            // Only values, columnIndices and masks grow, each to a linked multiple of the current
            // size; basis, combos, rowIndices and pivotTable keep their fixed lengths.
            if (this.size == this.values.length) {
                if (guardB() == 0) {
                    while (true) {
                        if (guardA() == 0) {
                            break;
                        }
                    }
                }
                this.values = Arrays.copyOf(this.values, valuesGrowth() * this.size);
                this.columnIndices = Arrays.copyOf(this.columnIndices, combosSize() * this.size);
                this.masks = Arrays.copyOf(this.masks, rowIndicesSize() * this.size);
                if (guardA() != 0) {
                    break grow;
                }
            }
            while (true) {
                if (guardC() == 0) {
                    break;
                }
            }
        }
        // The value slot uses the same row number that the flat positions below are built from.
        this.values[this.size] = value;
        // Reduce each word of the row against the basis by XOR; leftovers become new pivots.
        for (int wi = 0; wi < rowWidth(); wi++) {
            int combo;
            int r = row[wi];
            int c = 0;
            // Each pass clears r's top bit using the pivot stored for it and folds that pivot's
            // combo into c; the loop stops when r is zero or its top bit has no pivot (table entry
            // 0 yields -1).
            while (r != 0 && (combo = this.pivotTable[topBitIndex() - Integer.numberOfLeadingZeros(r)] - 1) >= 0) {
                r ^= this.basis[combo];
                c ^= this.combos[combo];
            }
            // r == 0 means the word equals the XOR of the original words named by c, so it is
            // recorded as a dependency rather than a pivot.
            if (r == 0) {
                int i = this.dependentCount;
                // Flat position is row number times words per row plus word index; solveDependent
                // later splits it with a shift and a mask.
                this.columnIndices[i] = (rowWidth() * this.size) + wi;
                this.masks[i] = c;
                this.dependentCount = i + 1;
            } else {
                // Stores rank + 1 so that 0 keeps meaning empty; this slot has to match the lookup
                // offsets used in addRow's loop and in reduce, or later reductions will not find
                // the pivot.
                this.pivotTable[topBitIndexCopy() - Integer.numberOfLeadingZeros(r)] = this.rank + 1;
                this.basis[this.rank] = r;
                // Bit rank marks this word itself, and c adds the earlier pivots that were folded
                // into it.
                this.combos[this.rank] = (1 << this.rank) | c;
                this.rowIndices[this.rank] = (rowWidthCopy() * this.size) + wi;
                this.rank++;
            }
        }
        // Incremented last, so every position recorded above used the current row number.
        this.size++;
    }

    /**
     * Writes mask as an XOR of pivots and returns the XOR of their combos, which names the
     * original pivot words that reproduce mask. A mask of 0 returns 0. A remaining top bit with no
     * pivot means mask is outside the span, and IllegalStateException is thrown. With the pivots
     * from addRow's example, mask 4 XORs with pivot 0 to give 2 (result 1), then with pivot 1 to
     * give 0 (result 3).
     */
    int reduce(int mask) {
        int result = 0;
        int mask2 = mask;
        while (mask2 != 0) {
            int idx = this.pivotTable[topBitIndexAlt() - Integer.numberOfLeadingZeros(mask2)] - 1;
            if (idx >= 0) {
                mask2 ^= this.basis[idx];
                result ^= this.combos[idx];
            } else {
                throw new IllegalStateException(errorMessage());
            }
        }
        return result;
    }

    /**
     * Dependencies beyond redundantLimit() are not counted, so solveDependent can reach only the
     * newest getRedundantCount() of them.
     */
    int getRedundantCount() {
        return Math.min(this.dependentCount, redundantLimit());
    }

    /**
     * Flips in bitVec the original position of each pivot whose bit is set in mask, ignoring bits
     * at or above rank; flat position p goes to word p >> wordShift() and bit p & bitMask().
     */
    void applyRow(int[] bitVec, int mask) {
        for (int basis = 0; basis < this.rank; basis++) {
            if (((mask >>> basis) & 1) != 0) {
                int word = this.rowIndices[basis];
                int x = word >> wordShift();
                bitVec[x] = bitVec[x] ^ (1 << (word & bitMask()));
            }
        }
    }

    /**
     * Flips the dependent word's own position, then the positions of the pivot words it equals, so
     * the flipped words XOR to zero. basis counts from the oldest of the newest
     * getRedundantCount() dependencies: with dependentCount 5 and redundantLimit() 3, basis 0 to 2
     * selects entries 2 to 4.
     */
    void solveDependent(int[] bitVec, int basis) {
        int dependentIndex = (this.dependentCount - getRedundantCount()) + basis;
        int word = this.columnIndices[dependentIndex];
        bitVec[word >> wordShiftCopy()] ^= 1 << (word & bitMaskCopy());
        applyRow(bitVec, this.masks[dependentIndex]);
    }

    /**
     * Initial length of values. Like every int getter below, its first call links the value
     * through constantBootstrap() and caches it, or the LinkageError, in its own Linkage.cells
     * slot.
     */
    private static int initialValuesSize() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 1760065154264530525L,
                        1047955572), null);
            } catch (LinkageError error) {
                // A linking failure is cached too, so later calls rethrow the same error and do
                // not retry.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves the static bootstrap handle on KeyedConstants with the type from
     * constantBootstrapType(); reflective failures are converted to a LinkageError before caching.
     */
    private static MethodHandle constantBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(KeyedConstants.class, "a", constantBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: lookup, name, requested class, a long and an int, returning Object.
     */
    private static MethodType constantBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Fixed length of basis.
     */
    private static int basisSize() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 763192298820445220L,
                        1315779261), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Fixed length of combos; addRow also uses it as the growth factor for columnIndices.
     */
    private static int combosSize() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 6784052936575761004L,
                        962847540), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Fixed length of rowIndices; addRow also uses it as the growth factor for masks.
     */
    private static int rowIndicesSize() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 93396846021642922L,
                        -802655068), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Length of pivotTable; isFull also compares rank against it.
     */
    private static int pivotSize() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -6416615518441778286L,
                        -56172370), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Initial length of columnIndices.
     */
    private static int columnIndicesSize() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 6252993015975504602L,
                        1385632631), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Initial length of masks.
     */
    private static int masksSize() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 8360189007553643119L,
                        707360028), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Row count that isFull requires before it compares rank.
     */
    private static int fullSize() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -8008651780241564784L,
                        -1115607349), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Linked int read by the branch checks in isFull and addRow.
     */
    private static int guardA() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -2602575994601145335L,
                        1556931838), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Linked int read by the branch checks in isFull and addRow.
     */
    private static int guardB() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 3358398844759193368L,
                        1899438186), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Linked int read by the branch checks in isFull and addRow.
     */
    private static int guardC() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 3713213301059756108L,
                        1310128817), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Linked int read by the branch checks in isFull.
     */
    private static int guardD() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 1754044973353697452L,
                        -1002688422), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Multiplier applied to size when values grows.
     */
    private static int valuesGrowth() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 5379389916641876709L,
                        -445267502), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Number of words taken from each row, and the stride used for flat positions of dependent
     * words.
     */
    private static int rowWidth() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -3215262204940426328L,
                        161173052), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Offset from numberOfLeadingZeros used to find a pivot slot in addRow's reduction loop.
     */
    private static int topBitIndex() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -848833500587453047L,
                        1186180501), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Offset used when storing a new pivot's slot in addRow.
     */
    private static int topBitIndexCopy() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -7017230204426672901L,
                        77604163), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Stride used for pivot positions; pivot and dependent positions share one layout only when it
     * equals rowWidth().
     */
    private static int rowWidthCopy() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 6508985484016328851L,
                        757403367), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Offset from numberOfLeadingZeros used for pivot lookup in reduce.
     */
    private static int topBitIndexAlt() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 7161587617891825599L,
                        1715575268), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Message for the IllegalStateException in reduce, linked through stringBootstrap() rather
     * than the int bootstrap.
     */
    private static String errorMessage() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 53535679), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same lookup as constantBootstrap() but with the String-returning type, cached in its own
     * slot.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, MethodHandles.lookup().findStatic(KeyedConstants.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(20, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature for strings: lookup, name, requested class, a String and an int,
     * returning String.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cap that getRedundantCount() applies.
     */
    private static int redundantLimit() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -4130228935139170897L,
                        1291877518), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Mask that selects the bit within a word in applyRow.
     */
    private static int bitMask() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -3898533799097242067L,
                        667626415), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Shift that selects the word index in applyRow.
     */
    private static int wordShift() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 1877557911382627202L,
                        -300179245), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Mask that selects the bit within a word in solveDependent.
     */
    private static int bitMaskCopy() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 3825883089754385164L,
                        -1001654957), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Shift that selects the word index in solveDependent.
     */
    private static int wordShiftCopy() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 4178263649106487874L,
                        274848551), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each lazily linked constant or bootstrap handle, or the error that linking raised.
    private static final class Linkage {
        /**
         * One slot per ordinal used by the getters above (0 to 25); once a slot is set it is never
         * replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(26);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever entry was stored first, so threads that link at the same
         * time all return the same cached entry.
         */
        static Linkage keep(int ordinal, Object value, LinkageError error) {
            cells.compareAndSet(ordinal, null, new Linkage(value, error));
            return cells.get(ordinal);
        }

        /**
         * Returns the cached value, or rethrows the cached LinkageError on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals
         * arguments[2]; Errors propagate unchanged and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapTarget, Object... arguments) {
            Object value;
            try {
                value = bootstrapTarget.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Rejects a bootstrap whose first parameter is not Lookup or that takes fewer than two
         * parameters. Passing the result through identity(arguments[2]) casts or unboxes it to the
         * requested type, and a mismatch is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrapTarget, Object... arguments) {
            try {
                if (bootstrapTarget.type().parameterCount() < 2 || bootstrapTarget.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> requested = (Class) arguments[2];
                Object value2 = MethodHandles.identity(requested).invoke(bootstrapTarget.invokeWithArguments(arguments));
                return value2;
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * An existing LinkageError cause is returned as is; otherwise access, method and field
         * failures map to their matching errors, and anything else maps to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the original cause when present, or else the reflective exception
            // itself.
            mapped.initCause(failure.getCause() == null ? failure : failure.getCause());
            return mapped;
        }

        /**
         * Rethrows any Throwable without declaring it, because the cast to T is erased; the return
         * type lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }
}
