/*
 * Keeps a copy-on-write set of integer positions whose membership follows two inputs: a position
 * map from positions to long keys (values) and a set of packed (position, value) cells that have
 * been entered (bits). Positions become members by a direct insert or when their key falls in an
 * entered cell, and onEnter and onExit add or drop the members found in a cell. copy() lets two
 * instances share bits and members, and the first later write on either side clones that part,
 * reporting the cloned size to the StepCounter when one is given. toList caches an immutable list
 * in the buffer, and each change to the items either clears that cache or moves to a freshly built
 * buffer. The int and long constants used to pack and hash keys are resolved lazily through a
 * bootstrap handle and cached in Linkage cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class PersistentIntSet implements ChunkListener {
        /**
         * Default cell set shared by every new instance; because bitsShared starts true, the first
         * entered cell copies it instead of writing into this static object.
         */
        private static final SparseBitSet emptyTrie = new SparseBitSet();

        private final LongPositionMap values;
        /**
         * Entered cells as packed long keys; may be the same object as another instance's bits
         * while bitsShared is true.
         */
        private SparseBitSet bits = emptyTrie;
        /**
         * True whenever bits may be referenced by another instance or by emptyTrie, so it must be
         * copied before add or remove.
         */
        private boolean bitsShared = true;
        /**
         * Current member positions plus the cached list in extras; replaced by a new buffer, not
         * edited, while membersShared is true.
         */
        private ItemBuffer members;
        /**
         * Starts false for a new instance because its buffer is fresh; copy() and equals() set it
         * true on both sides once a buffer is shared.
         */
        private boolean membersShared;

        public PersistentIntSet() {
                this(new LongPositionMap(), new ItemBuffer());
        }

        /**
         * Takes ownership of the given map and buffer as they are; callers set the sharing flags
         * afterwards.
         */
        private PersistentIntSet(LongPositionMap values, ItemBuffer members) {
                this.values = values;
                this.members = members;
        }

        public PersistentIntSet copy() {
                // The map gets its own snapshot while members is passed by reference, so the two
                // instances point at one buffer until one of them writes.
                var result = new PersistentIntSet(this.values.snapshot(), this.members);
                result.bits = this.bits;
                result.bitsShared = true;
                // The source is flagged too, otherwise its next in-place write would also change
                // the copy's shared bits.
                this.bitsShared = true;
                result.membersShared = true;
                this.membersShared = true;
                return result;
        }

        /**
         * Builds the immutable list only when no cached one exists, charging the counter once with
         * the item count; later calls return the same list until a change clears extras or swaps
         * the buffer. Because the buffer can be shared, the cached list is shared with copies as
         * well.
         */
        public List<Integer> snapshot(StepCounter counter) {
                if (this.members.extras == null) {
                        var e = this.members.items.size();
                        if (counter != null) {
                                counter.count(e);
                        }
                        // List.copyOf keeps the iteration order of items, so the list follows the
                        // order in which positions were added.
                        this.members.extras = List.copyOf(this.members.items);
                }
                return this.members.extras;
        }

        public List<Integer> toList() {
                // Same as snapshot but nothing is charged for building the list.
                return this.snapshot(null);
        }

        public boolean contains(int value) {
                // Reads the live items directly, so it neither builds nor needs the cached list.
                return this.members.items.contains(value);
        }

        /**
         * With axis true the position becomes a member directly and values is left untouched; with
         * axis false the range is stored in values and the position joins only if its key lands in
         * an entered cell. start, end and step are only used in the second case. A position that
         * is already a member returns before any copy, so nothing is charged.
         */
        public void insert(int pos, boolean axis, double start, double end, double step, StepCounter counter) {
                if (axis) {
                        if (this.members.items.contains(pos)) {
                                return;
                        }
                        // Copy-on-write step: an unshared buffer only loses its cached list, while
                        // a shared one is cloned into a new LinkedHashSet that keeps insertion
                        // order, with its size charged to the counter.
                        if (!this.membersShared) {
                                this.members.extras = null;
                        } else {
                                var size = this.members.items.size();
                                if (counter != null) {
                                        counter.count(size);
                                }
                                this.members = new ItemBuffer(new LinkedHashSet<>(this.members.items));
                                this.membersShared = false;
                        }
                        this.members.items.add(pos);
                } else {
                        // The key is read back after putAt, so the membership test uses the key as
                        // the map stores it.
                        this.values.putAt(pos, start, end, step, counter);
                        final var secondaryKey = this.bits;
                        final long secondaryKey2 = this.values.getValue(pos);
                        // The stored key is split into two int parts with the shift constants and
                        // recombined with lowMask and highShift into the cell key that is looked
                        // up in bits.
                        final int secondaryKey3 = (int) (secondaryKey2 >> lowShift());
                        final int secondaryKey4 = (int) (secondaryKey2 << highLeftShift() >> highRightShift());
                        if (!secondaryKey.contains(secondaryKey3 & lowMask() | (long) secondaryKey4 << highShift())) {
                                return;
                        }
                        // Checked after the cell test, so a position whose cell is not entered
                        // returns without looking at members.
                        if (this.members.items.contains(pos)) {
                                return;
                        }
                        if (!this.membersShared) {
                                this.members.extras = null;
                        } else {
                                final int size = this.members.items.size();
                                if (counter != null) {
                                        counter.count(size);
                                }
                                this.members = new ItemBuffer(new LinkedHashSet<>(this.members.items));
                                this.membersShared = false;
                        }
                        this.members.items.add(pos);
                }
        }

        public void remove(int pos, StepCounter counter) {
                // The map entry is removed first and whether or not pos is a member, so an entry
                // can go away without any membership change.
                this.values.remove(pos, counter);
                if (!this.members.items.contains(pos)) {
                        return;
                }
                // Copy-on-write step; the clone happens only when pos is really a member, so
                // removing a non-member never copies the buffer.
                if (!this.membersShared) {
                        this.members.extras = null;
                } else {
                        var size = this.members.items.size();
                        if (counter != null) {
                                counter.count(size);
                        }
                        this.members = new ItemBuffer(new LinkedHashSet<>(this.members.items));
                        this.membersShared = false;
                }
                // Boxing makes this remove the element equal to pos, not anything at an index.
                this.members.items.remove(Integer.valueOf(pos));
        }

        /**
         * Changes the key of a position already in values and moves its membership when the key
         * crosses an entered-cell boundary. Unknown positions and an unchanged key return at once,
         * before any cell test or charge. Only two of the four cases change members: old cell
         * entered and new not removes pos, old not entered and new entered adds it.
         */
        public void update(int pos, long newKey, StepCounter counter) {
                final Long set = this.values.getValue(pos);
                if (set == null) {
                        return;
                }
                if (set.longValue() == newKey) {
                        return;
                }
                // Both membership tests read bits before updateValue runs. They describe the old and
                // the new key as bits stands now, and updateValue runs whatever they return.
                final var secondaryKey = this.bits;
                // Old key is unboxed from the looked-up entry, which the null check above has
                // ruled out.
                final long secondaryKey2 = set;
                final int secondaryKey3 = (int) (secondaryKey2 >> oldLowShift());
                final int secondaryKey4 = (int) (secondaryKey2 << oldHighLeftShift() >> oldHighRightShift());
                // Tests whether the old key's packed cell is currently entered.
                final var containsOld = secondaryKey.contains(secondaryKey3 & keyLowMask() | (long) secondaryKey4 << keyHighShift());
                final var secondaryKey7 = this.bits;
                final long secondaryKey8 = newKey;
                final int secondaryKey9 = (int) (secondaryKey8 >> highRightShift());
                final int secondaryKey10 = (int) (secondaryKey8 << newHighLeftShift() >> lowShift());
                // Tests whether the new key's packed cell is currently entered, using its own set
                // of shift and mask constants.
                final var containsNew = secondaryKey7.contains(secondaryKey9 & newLowMask() | (long) secondaryKey10 << newHighShift());
                this.values.updateValue(pos, newKey, counter);
                // Example: containsOld true and containsNew false means the position leaves an
                // entered cell for one that is not, so it is dropped here even if it first joined
                // through a direct insert.
                if (containsOld && !containsNew) {
                        if (!this.members.items.contains(pos)) {
                                return;
                        }
                        if (!this.membersShared) {
                                this.members.extras = null;
                        } else {
                                final int size = this.members.items.size();
                                if (counter != null) {
                                        counter.count(size);
                                }
                                this.members = new ItemBuffer(new LinkedHashSet<>(this.members.items));
                                this.membersShared = false;
                        }
                        this.members.items.remove(Integer.valueOf(pos));
                        return;
                }
                // Both cells entered: membership stays as it is.
                if (containsOld) {
                        return;
                }
                // Neither cell entered: membership stays as it is.
                if (!containsNew) {
                        return;
                }
                // Only containsOld false and containsNew true reaches here, and the position is
                // added unless it is already a member.
                if (this.members.items.contains(pos)) {
                        return;
                }
                if (!this.membersShared) {
                        this.members.extras = null;
                } else {
                        final int size2 = this.members.items.size();
                        if (counter != null) {
                                counter.count(size2);
                        }
                        this.members = new ItemBuffer(new LinkedHashSet<>(this.members.items));
                        this.membersShared = false;
                }
                this.members.items.add(pos);
        }

        @Override
        public void onEnter(int pos, int value, StepCounter counter) {
                // Packs pos into the masked low part and value into the shifted high part, the
                // same layout pack() builds.
                final long secondaryKey2 = pos & keyLowMask() | (long) value << keyHighShift();
                // An already-entered cell returns at once, so entering twice neither copies bits
                // nor re-adds members.
                if (this.bits.contains(secondaryKey2)) {
                        return;
                }
                // Copy-on-write for bits: the block count is charged and the set is cloned before
                // the first change while it is shared.
                if (this.bitsShared) {
                        final var e = this.bits.blocks.size();
                        if (counter != null) {
                                counter.count(e);
                        }
                        this.bits = this.bits.copy();
                        this.bitsShared = false;
                }
                this.bits.add(secondaryKey2);
                // every entry of the entered cell becomes a member
                for (Integer integer : this.values.query(pos, value, counter)) {
                        // Once the first missing member clones the buffer, membersShared is false,
                        // so the rest of the loop only clears the cache and the buffer is cloned
                        // at most once per call.
                        final int member = integer;
                        if (!this.members.items.contains(member)) {
                                if (this.membersShared) {
                                        final int size = this.members.items.size();
                                        if (counter != null) {
                                                counter.count(size);
                                        }
                                        this.members = new ItemBuffer(new LinkedHashSet<>(this.members.items));
                                        this.membersShared = false;
                                } else {
                                        this.members.extras = null;
                                }
                                this.members.items.add(member);
                        }
                }
        }

        @Override
        public void onExit(int pos, int value, StepCounter counter) {
                // Same packing as onEnter, so an exit matches the cell that the enter with the
                // same pos and value stored.
                final long secondaryKey2 = pos & keyLowMask() | (long) value << keyHighShift();
                // Leaving a cell that was never entered is a no-op and charges nothing.
                if (!this.bits.contains(secondaryKey2)) {
                        return;
                }
                if (this.bitsShared) {
                        final int size = this.bits.blocks.size();
                        if (counter != null) {
                                counter.count(size);
                        }
                        this.bits = this.bits.copy();
                        this.bitsShared = false;
                }
                this.bits.remove(secondaryKey2);
                // every entry of the left cell stops being a member
                for (Integer integer : this.values.query(pos, value, counter)) {
                        // Every member returned by the cell query is dropped, whichever way it
                        // joined, including positions added by a direct insert.
                        final int member = integer;
                        if (this.members.items.contains(member)) {
                                if (this.membersShared) {
                                        final int size = this.members.items.size();
                                        if (counter != null) {
                                                counter.count(size);
                                        }
                                        this.members = new ItemBuffer(new LinkedHashSet<>(this.members.items));
                                        this.membersShared = false;
                                } else {
                                        this.members.extras = null;
                                }
                                this.members.items.remove(Integer.valueOf(member));
                        }
                }
        }

        /**
         * Sums three parts: 0 when both instances hold the same bits object, else the smaller
         * block count; the maps' commonSize; and 0 when both hold the same buffer with a cached
         * list, else the smaller item count. Example: distinct bits of 3 and 5 blocks, commonSize
         * 4, and one shared buffer with no cached list holding 7 items gives 3 + 4 + 7 = 14.
         */
        int distance(PersistentIntSet other) {
                final int size1;
                if (this.bits == other.bits) {
                        size1 = 0;
                } else {
                        size1 = Math.min(this.bits.blocks.size(), other.bits.blocks.size());
                }
                final boolean sameCachedMembers = this.members == other.members && this.members.extras != null;
                final int size2;
                if (sameCachedMembers) {
                        size2 = 0;
                } else {
                        size2 = Math.min(this.members.items.size(), other.members.items.size());
                }
                return size1 + this.values.commonSize(other.values) + size2;
        }

        @Override
        public boolean equals(Object obj) {
                if (!(obj instanceof PersistentIntSet)) {
                        return false;
                }
                final var obj2 = (PersistentIntSet) obj;
                // Entered cells must match first; when they differ nothing is shared and false is
                // returned.
                if (!this.bits.equals(obj2.bits)) {
                        return false;
                }
                // equal but distinct instances are merged so both sides share one copy
                if (this.bits != obj2.bits) {
                        // The instance that already treats its bits as shared keeps them, and the
                        // other adopts that object; afterwards both flags are true, so neither
                        // side writes into the common set in place. This happens even if the later
                        // checks return false.
                        if (!this.bitsShared && obj2.bitsShared) {
                                this.bits = obj2.bits;
                        } else {
                                obj2.bits = this.bits;
                        }
                        obj2.bitsShared = true;
                        this.bitsShared = true;
                }
                // Members are compared as ordered lists, so the same positions added in a
                // different order are not equal. Both lists are built and cached here as a side
                // effect, without any charge.
                if (this.values.equals(obj2.values) && this.toList().equals(obj2.toList())) {
                        if (this.members != obj2.members) {
                                // Same merge rule as for bits, applied only once the whole sets
                                // are found equal.
                                if (!this.membersShared && obj2.membersShared) {
                                        this.members = obj2.members;
                                } else {
                                        obj2.members = this.members;
                                }
                                obj2.membersShared = true;
                                this.membersShared = true;
                        }
                        return true;
                }
                return false;
        }

        @Override
        public int hashCode() {
                // Combines the bits hash and the map hash, then the ordered member list, so it
                // agrees with equals, which also compares the list in order. It builds and caches
                // the list when none exists.
                return (bitsHashFactor() * this.bits.hashCode() + this.values.hashCode()) * hashMultiplier() + this.toList().hashCode();
        }

        /**
         * Static form of the cell packing used by onEnter and onExit: outer goes in the masked low
         * part and inner is shifted into the high part.
         */
        static long pack(int outer, int inner) {
                return outer & keyLowMask() | (long) inner << keyHighShift();
        }

        // Constants are resolved lazily through the bootstrap method and cached per cell.
        private static MethodHandle bootstrapHandle() {
                // Cell 1 holds the handle to ConstantBootstrap.a; a lookup failure is stored too,
                // so every later call rethrows the same LinkageError instead of looking it up
                // again.
                Linkage linked = Linkage.cells.get(1);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
                        } catch (ReflectiveOperationException error) {
                                // Reflective failures are turned into the matching LinkageError so
                                // they can be stored in the cell.
                                linked = Linkage.keep(1, null, Linkage.failure(error));
                        } catch (LinkageError error) {
                                linked = Linkage.keep(1, null, error);
                        }
                }
                return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
                // Bootstrap signature: lookup, constant name, requested type, then a long and an
                // int argument, returning Object.
                Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
                return MethodType.methodType(Object.class, parameters);
        }

        /**
         * Each constant getter owns one cell index, 5 to 19, and resolves its value once by
         * calling the bootstrap with a name, the requested type and two numeric arguments. A
         * LinkageError, including one thrown by bootstrapHandle itself, is stored in the cell and
         * rethrown on every later call; other errors pass through uncached, so the next call tries
         * again.
         */
        private static int lowShift() {
                Linkage linked = Linkage.cells.get(5);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(5,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2662759493960616631L,
                                                1651532793), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(5, null, error);
                        }
                }
                // The cell holds a boxed Integer, which this cast unboxes.
                return (int) linked.get();
        }

        private static int highLeftShift() {
                Linkage linked = Linkage.cells.get(6);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(6,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1312588560502530559L,
                                                1567669159), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(6, null, error);
                        }
                }
                return (int) linked.get();
        }

        private static int highRightShift() {
                Linkage linked = Linkage.cells.get(7);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(7,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 3894641468765416489L,
                                                -1913901058), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(7, null, error);
                        }
                }
                return (int) linked.get();
        }

        /**
         * Requested as long.class, so the cell holds a boxed Long used as a mask in the packing.
         */
        private static long lowMask() {
                Linkage linked = Linkage.cells.get(8);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(8,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -5170604434620646183L,
                                                362640021), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(8, null, error);
                        }
                }
                // Unboxes the stored Long; a failed resolution is rethrown from get() instead.
                return (long) linked.get();
        }

        private static int highShift() {
                Linkage linked = Linkage.cells.get(9);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(9,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2856682209826170219L,
                                                1472872680), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(9, null, error);
                        }
                }
                return (int) linked.get();
        }

        private static int oldLowShift() {
                Linkage linked = Linkage.cells.get(10);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(10,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -8611594661803092406L,
                                                1495484178), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(10, null, error);
                        }
                }
                return (int) linked.get();
        }

        private static int oldHighLeftShift() {
                Linkage linked = Linkage.cells.get(11);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(11,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7107956782284178429L,
                                                174851477), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(11, null, error);
                        }
                }
                return (int) linked.get();
        }

        private static int oldHighRightShift() {
                Linkage linked = Linkage.cells.get(12);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(12,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7815875221863645557L,
                                                -581377616), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(12, null, error);
                        }
                }
                return (int) linked.get();
        }

        /**
         * Mask for the low part of cell keys built by onEnter, onExit, pack and the old-key test
         * in update.
         */
        private static long keyLowMask() {
                Linkage linked = Linkage.cells.get(13);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(13,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 4973669780981402803L,
                                                -450955233), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(13, null, error);
                        }
                }
                return (long) linked.get();
        }

        /**
         * Shift for the high part of the same cell keys that keyLowMask masks.
         */
        private static int keyHighShift() {
                Linkage linked = Linkage.cells.get(14);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(14,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5519300335826417601L,
                                                -778276074), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(14, null, error);
                        }
                }
                return (int) linked.get();
        }

        private static int newHighLeftShift() {
                Linkage linked = Linkage.cells.get(15);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(15,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4009712181500051193L,
                                                1970931126), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(15, null, error);
                        }
                }
                return (int) linked.get();
        }

        private static long newLowMask() {
                Linkage linked = Linkage.cells.get(16);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(16,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -2254151019533620602L,
                                                160999434), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(16, null, error);
                        }
                }
                return (long) linked.get();
        }

        private static int newHighShift() {
                Linkage linked = Linkage.cells.get(17);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(17,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -984865319184189722L,
                                                48401036), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(17, null, error);
                        }
                }
                return (int) linked.get();
        }

        /**
         * Factor applied to the bits hash before the map hash is added.
         */
        private static int bitsHashFactor() {
                Linkage linked = Linkage.cells.get(18);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(18,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7152832946015327522L,
                                                234069066), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(18, null, error);
                        }
                }
                return (int) linked.get();
        }

        /**
         * Multiplier applied to the combined bits and map hash before the list hash is added.
         */
        private static int hashMultiplier() {
                Linkage linked = Linkage.cells.get(19);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(19,
                                                Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7694529621341409519L,
                                                2069115907), null);
                        } catch (LinkageError error) {
                                linked = Linkage.keep(19, null, error);
                        }
                }
                return (int) linked.get();
        }

        private static final class Linkage {
                /**
                 * One slot per cached constant or handle; a slot stays null until its first
                 * resolution stores a result or an error.
                 */
                static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
                /**
                 * Resolved value, boxed when the constant is primitive; null when error is set.
                 */
                final Object value;
                /**
                 * Failure stored in place of a value, rethrown by get().
                 */
                final LinkageError error;

                Linkage(Object value, LinkageError error) {
                        this.value = value;
                        this.error = error;
                }

                static Linkage keep(int cell, Object value, LinkageError error) {
                        // compareAndSet lets only the first result for a cell stick; a thread that
                        // loses the race gets the stored entry back, so all callers see one
                        // outcome.
                        cells.compareAndSet(cell, null, new Linkage(value, error));
                        return cells.get(cell);
                }

                /**
                 * Replays a stored failure as the same error object on every call instead of
                 * retrying the resolution.
                 */
                Object get() {
                        if (error != null) {
                                throw error;
                        }
                        return value;
                }

                /**
                 * Runs a bootstrap that must return a CallSite whose target type equals the third
                 * argument; a wrong kind of result throws ClassCastException and a type mismatch
                 * throws WrongMethodTypeException. Errors pass through as they are, and any other
                 * throwable is wrapped in BootstrapMethodError.
                 */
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
                                // A bootstrap with fewer than two parameters, or one that does not
                                // take a Lookup first, is rejected before it is called.
                                if (bootstrap.type().parameterCount() < 2
                                                || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                                        throw new BootstrapMethodError();
                                }
                                // Passing the result through an identity handle of the requested
                                // type with invoke converts it to that type, so a result that
                                // cannot become an int or long fails with ClassCastException,
                                // wrapped below in BootstrapMethodError.
                                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                        } catch (Error error) {
                                throw error;
                        } catch (Throwable thrown) {
                                throw new BootstrapMethodError(thrown);
                        }
                }

                /**
                 * Turns a reflective exception into a LinkageError. A LinkageError cause is
                 * returned as is; otherwise the error matches the exception kind and defaults to
                 * IncompatibleClassChangeError. Example: a NoSuchMethodException with no cause
                 * becomes a NoSuchMethodError whose cause is that exception.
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

                /**
                 * Rethrows any throwable without a checked-exception declaration, since the cast
                 * to T is erased; the RuntimeException return type lets a caller write throw
                 * pass(thrown).
                 */
                static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
                        throw (T) thrown;
                }
        }

}
