/*
 * Folds page additions and removals into a running digest and turns that digest into a list of
 * hash nodes, the root. addPage and removePage each feed a tagged, length-prefixed frame into one
 * shared MessageDigest, count payload bytes and record the change in a replay log. build then
 * turns the digest into a new root node, returns the pending changes as a Decision and clears all
 * pending state. publish hashes one page on its own, proposes a root with that page's node
 * appended, and adopts the loader's answer only when it reports a holder. get and restore snapshot
 * an instance as root plus log and rebuild it. Every numeric and string constant comes from a
 * lazily resolved, per-slot cache in ConstantCell.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instance state lives in plain fields with no locking; only the static constant cache below uses
 * atomic operations.
 */
public final class HashAccumulator implements Lazy {
    /**
     * These are resolved during class initialization in declaration order, so a constant whose
     * resolution throws stops the class from initializing.
     */
    public static final int SEED = seedValue();
    private static final byte TAG_A = (byte) tagA();
    private static final byte TAG_C = (byte) tagC();
    private static final byte TAG_B = (byte) tagB();
    static final int HASH_SIZE = hashSize();

    /**
     * Each instance owns its digest, which holds every frame fed in since the last build;
     * nextRoot's call to digest() resets it.
     */
    private final MessageDigest digest = newDigest();
    /**
     * Pages added or removed since the last build; build hands out copies and then clears both
     * lists.
     */
    private final List<PacketPayload> added = new ArrayList<>();
    private final List<PacketPayload> removed = new ArrayList<>();
    /**
     * Replay log of the same changes in call order; it is what get snapshots and restore replays.
     */
    private final List<LogEntry> log = new ArrayList<>();
    /**
     * Counts payload bytes only; the tag byte and length header of each frame are not included.
     */
    private long totalBytes;
    /**
     * Starts with no nodes; replaced only by build, by publish when the loader reports a holder,
     * and by restore.
     */
    private NodeList root = new NodeList(List.of());

    @Override
    public Object get() {
        // The array length comes from removeKind() and must be at least 2 for the two stores
        // below; any further slots stay null.
        Object[] fields = new Object[removeKind()];
        fields[0] = root;
        // The log is copied so later changes to this instance do not alter the snapshot; the root
        // is shared as is.
        fields[1] = List.copyOf(log);
        return fields;
    }

    /**
     * Expects an array shaped like get() returns; anything else fails with ClassCastException.
     */
    public static HashAccumulator restore(Object snapshot) {
        Object[] fields = (Object[]) snapshot;
        HashAccumulator instance = new HashAccumulator();
        // The root is set first and replay never touches it, while replaying the log rebuilds
        // added, removed, totalBytes, the log and the digest. Since the log holds exactly the
        // changes since the last build, the next build on the copy hashes the same frames.
        instance.root = (NodeList) fields[0];
        for (LogEntry entry : (List<LogEntry>) fields[1]) {
            if (entry.kind() == 1) {
                instance.addPage(entry.item());
            } else if (entry.kind() == removeKindCheck()) {
                instance.removePage(entry.item());
            } else {
                // One unknown kind aborts the whole restore; no partial instance is returned.
                throw new IllegalArgumentException(invalidKindMessage());
            }
        }
        return instance;
    }

    void addPage(PacketPayload page) {
        added.add(page);
        log.add(new LogEntry((byte) 1, page));
        byte[] data = page.data();
        digest.update((byte) 1);
        // ByteBuffer is big-endian and zero-filled, so the first four header bytes hold the length
        // and any further ones stay zero; the header size must be at least 4 or putInt throws. For
        // a 3-byte page the frame is tag 1, length 00 00 00 03, then the three data bytes.
        digest.update(ByteBuffer.allocate(addHeaderSize()).putInt(data.length).array());
        digest.update(data);
        // Two pages of 10 and 5 bytes leave totalBytes at 15, which build records as the size of
        // the next root node.
        totalBytes += data.length;
    }

    void removePage(PacketPayload page) {
        removed.add(page);
        log.add(new LogEntry((byte) removeKind(), page));
        // Same frame layout as addPage, but led by removeTag() instead of the literal 1.
        int tag = removeTag();
        byte[] data = page.data();
        digest.update((byte) tag);
        digest.update(ByteBuffer.allocate(removeHeaderSize()).putInt(data.length).array());
        digest.update(data);
        // Removed bytes are added, not subtracted, so totalBytes counts all payload bytes framed
        // since the last build.
        totalBytes += data.length;
    }

    NbtPair publish(NodeLoader nodeLoader, PacketPayload page) {
        // This local digest shadows the field, so publishing leaves the instance's pending digest,
        // lists and byte count untouched.
        MessageDigest digest = newDigest();
        int tag = publishTag();
        byte[] data = page.data();
        digest.update((byte) tag);
        digest.update(ByteBuffer.allocate(publishHeaderSize()).putInt(data.length).array());
        digest.update(data);
        // nextRoot reads the current root but does not assign it; the proposed root is the current
        // nodes plus one node for this page, sized by its length.
        NodeList nextRoot = nextRoot(digest, page.data().length);
        // The proposal carries no added pages and this single page as its third component.
        Decision decision = new Decision(nextRoot, List.of(), List.of(page));
        NbtPair written = nodeLoader.findEntry(decision);
        // Without a holder the root stays as it was, and the loader's pair is still returned.
        if (written.holder() != null) {
            root = decision.anchor();
            if (settleFlag() != 0) {
                return written;
            }
        }
        while (spinFlag() != 0) {
        }
        return written;
    }

    Decision build() {
        // A build counts as changed when any page was added or removed since the last build.
        boolean changed = true;
        if (added.isEmpty()) {
            if (buildFlag() == 0) {
                while (settleFlag() != 0) {
                }
            }
            changed = !removed.isEmpty();
        }
        if (changed) {
            // Finalizing the digest also resets it, so the next round of frames starts from an
            // empty state.
            root = nextRoot(digest, totalBytes);
        }
        if (!changed || buildFlag() == 0) {
            while (buildLoopFlag() != 0) {
            }
        }
        // Copies are taken because the lists are cleared right after.
        Decision decision = new Decision(root, List.copyOf(added), List.copyOf(removed));
        added.clear();
        removed.clear();
        // Clearing the log means a snapshot taken after build replays nothing and only carries the
        // root.
        log.clear();
        // zeroTotal() is the same starting value combine uses for its size sum.
        totalBytes = zeroTotal();
        return decision;
    }

    private NodeList nextRoot(MessageDigest digest, long size) {
        // The four getLong reads need a digest output of at least 32 bytes or they throw
        // BufferUnderflowException.
        ByteBuffer output = ByteBuffer.wrap(digest.digest());
        // Works on a copy so the current root's list is never modified.
        List<HashNode> nodes = new ArrayList<>(root.nodes());
        nodes.add(new HashNode(
                output.getLong(),
                output.getLong(),
                output.getLong(),
                output.getLong(),
                size
        ));
        // With a limit of 4, a root of 4 nodes plus the new one gives 5, which collapses into one
        // combined node; otherwise the list is kept in order.
        return new NodeList(nodes.size() > maxNodes() ? List.of(combine(nodes)) : List.copyOf(nodes));
    }

    /**
     * Node order matters: each node's five longs are hashed in list order, so reordering nodes
     * changes the result.
     */
    private static HashNode combine(List<HashNode> nodes) {
        MessageDigest digest = newDigest();
        long size = zeroTotal();
        for (HashNode node : nodes) {
            // The buffer from nodeBytes() must hold at least 40 bytes for five longs.
            digest.update(ByteBuffer
                    .allocate(nodeBytes())
                    .putLong(node.word0())
                    .putLong(node.word1())
                    .putLong(node.word2())
                    .putLong(node.word3())
                    .putLong(node.size())
                    .array());
            // Sizes are summed as plain longs, so a sum past Long.MAX_VALUE wraps.
            size += node.size();
        }
        ByteBuffer output = ByteBuffer.wrap(digest.digest());
        return new HashNode(
                output.getLong(),
                output.getLong(),
                output.getLong(),
                output.getLong(),
                size
        );
    }

    /**
     * Returns a fresh instance on each call, so digests never share state.
     */
    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance(algorithm());
        } catch (NoSuchAlgorithmException error) {
            // An unknown algorithm name becomes an AssertionError carrying the original exception.
            throw new AssertionError(digestErrorMessage(), error);
        }
    }

    /**
     * Each constant accessor follows this pattern: read its own slot, resolve and store on first
     * use, then return the stored value. A failure is stored too, so each later call rethrows the
     * same LinkageError instead of retrying.
     */
    private static int seedValue() {
        ConstantCell cell = ConstantCell.cells.get(0);
        if (cell == null) {
            try {
                // The arguments are the lookup, an empty name, the requested type and two operands
                // for the bootstrap method; ConstantCell.constant passes them through unchanged.
                cell = ConstantCell.keep(0, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        1865239900969193215L, -2134486354), null);
            } catch (LinkageError error) {
                // Storing the error uses the same first-writer-wins slot as a value.
                cell = ConstantCell.keep(0, null, error);
            }
        }
        // A cached error is thrown here; otherwise the boxed value is unboxed to int.
        return (int) cell.get();
    }

    private static int tagA() {
        ConstantCell cell = ConstantCell.cells.get(2);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(2, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        -4590846360083060136L, -1082331221), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(2, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int tagC() {
        ConstantCell cell = ConstantCell.cells.get(3);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(3, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        6449911652459212027L, -1929795285), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(3, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int tagB() {
        ConstantCell cell = ConstantCell.cells.get(4);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(4, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        1085213549707133270L, -1917791734), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(4, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int hashSize() {
        ConstantCell cell = ConstantCell.cells.get(5);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(5, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        5420890513487202906L, -108268868), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(5, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int removeKind() {
        ConstantCell cell = ConstantCell.cells.get(6);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(6, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        -1535540764187838183L, -1541447573), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(6, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int removeKindCheck() {
        ConstantCell cell = ConstantCell.cells.get(7);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(7, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        -6121435795544810642L, 1985536621), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(7, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * String constants use the string bootstrap handle and a string operand in place of the long.
     */
    private static String invalidKindMessage() {
        ConstantCell cell = ConstantCell.cells.get(8);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(8, ConstantCell.constant(bootstrapString(), MethodHandles.lookup(), "", String.class,
                        "", 609255022), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(8, null, error);
            }
        }
        return (String) cell.get();
    }

    private static int addHeaderSize() {
        ConstantCell cell = ConstantCell.cells.get(10);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(10, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        3661328073562656013L, 655052666), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(10, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int removeTag() {
        ConstantCell cell = ConstantCell.cells.get(11);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(11, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        -3073801752077186322L, 1522495927), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(11, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int removeHeaderSize() {
        ConstantCell cell = ConstantCell.cells.get(12);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(12, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        266294968169491199L, -1761546069), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(12, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int publishTag() {
        ConstantCell cell = ConstantCell.cells.get(13);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(13, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        5039588513148838274L, -1046933870), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(13, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int publishHeaderSize() {
        ConstantCell cell = ConstantCell.cells.get(14);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(14, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        1737123368021382180L, -1669183451), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(14, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int settleFlag() {
        ConstantCell cell = ConstantCell.cells.get(15);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(15, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        -8405252246179199880L, 340102679), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(15, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int spinFlag() {
        ConstantCell cell = ConstantCell.cells.get(16);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(16, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        4887589684660678950L, -1399542507), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(16, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int buildFlag() {
        ConstantCell cell = ConstantCell.cells.get(17);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(17, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        -7015270930755907171L, -1382150161), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(17, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int buildLoopFlag() {
        ConstantCell cell = ConstantCell.cells.get(18);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(18, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        -5887801158257924980L, 32677659), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(18, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Requests long.class, so the stored value is a boxed long and the cast below unboxes it.
     */
    private static long zeroTotal() {
        ConstantCell cell = ConstantCell.cells.get(19);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(19, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", long.class,
                        -1750558785284822246L, 340102679), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(19, null, error);
            }
        }
        return (long) cell.get();
    }

    private static int maxNodes() {
        ConstantCell cell = ConstantCell.cells.get(20);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(20, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        2292209356359260016L, 1340425671), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(20, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int nodeBytes() {
        ConstantCell cell = ConstantCell.cells.get(21);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(21, ConstantCell.constant(bootstrapInt(), MethodHandles.lookup(), "", int.class,
                        -630317966540513212L, 763003178), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(21, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Supplies the algorithm name for every digest newDigest creates.
     */
    private static String algorithm() {
        ConstantCell cell = ConstantCell.cells.get(22);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(22, ConstantCell.constant(bootstrapString(), MethodHandles.lookup(), "", String.class,
                        "", -1098570358), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(22, null, error);
            }
        }
        return (String) cell.get();
    }

    private static String digestErrorMessage() {
        ConstantCell cell = ConstantCell.cells.get(23);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(23, ConstantCell.constant(bootstrapString(), MethodHandles.lookup(), "", String.class,
                        "", 1342497548), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(23, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 1 caches this handle; its lookup runs at most once per successful resolution.
     */
    private static MethodHandle bootstrapInt() { return ConstantCell.factory(1, () -> findBootstrap(intBootstrapType())); }

    private static MethodType intBootstrapType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class); }

    /**
     * Slot 9 caches the string variant, which takes a String operand where the int variant takes a
     * long.
     */
    private static MethodHandle bootstrapString() { return ConstantCell.factory(9, () -> findBootstrap(stringBootstrapType())); }

    private static MethodType stringBootstrapType() { return MethodType.methodType(String.class, MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class); }

    /**
     * Looks up a static method named a on Bootstraps with the exact type given; a mismatch throws
     * NoSuchMethodException.
     */
    private static MethodHandle findBootstrap(MethodType type) throws ReflectiveOperationException { return MethodHandles.lookup().findStatic(Bootstraps.class, "a", type); }

    // Lazily resolved constants; each cell caches either the value or the linkage error.
    private static final class ConstantCell {
        /**
         * Slots 0 to 23: ids 1 and 9 hold bootstrap handles and every other id belongs to exactly
         * one constant accessor. A new constant needs an unused id, and ids past 23 need a larger
         * array.
         */
        private static final AtomicReferenceArray<ConstantCell> cells =
                new AtomicReferenceArray<>(24);

        private final Object value;
        private final LinkageError error;

        private ConstantCell(Object value, LinkageError error) { this.value = value; this.error = error; }

        private static ConstantCell keep(int id, Object value, LinkageError error) {
            ConstantCell made = new ConstantCell(value, error);
            // compareAndExchange returns null when this call filled the slot; otherwise it returns
            // the cell another thread stored first, so racing callers all end up with the same
            // cell.
            ConstantCell existing = cells.compareAndExchange(id, null, made);
            return existing == null ? made : existing;
        }

        private static MethodHandle factory(int id, Factory factory) {
            ConstantCell cell = cells.get(id);
            if (cell == null) {
                // Reflective failures are converted to LinkageError so they can be cached and
                // rethrown like any other linkage failure.
                try { cell = keep(id, factory.make(), null); }
                catch (ReflectiveOperationException error) { cell = keep(id, null, failure(error)); }
                catch (LinkageError error) { cell = keep(id, null, error); }
            }
            return (MethodHandle) cell.get();
        }

        /**
         * Throws the cached error instance itself, so repeated calls share one stack trace.
         */
        private Object get() { if (error != null) throw error; return value; }

        private interface Factory { MethodHandle make() throws ReflectiveOperationException; }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals the third
         * argument. Errors pass through; any other throwable is wrapped in BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the requested type converts it to that
                // type; for int.class a result that cannot unbox to int throws, and that throwable
                // is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is instead of being wrapped.
            if (error.getCause() instanceof LinkageError linkage) return linkage;
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            // The checks are on disjoint exception types, so at most one replaces the default
            // IncompatibleClassChangeError.
            if (error instanceof IllegalAccessException) linkage = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) linkage = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) linkage = new NoSuchFieldError(error.getMessage());
            // The cause is the original exception's cause when it has one, or else the exception
            // itself.
            linkage.initCause(error.getCause() != null ? error.getCause() : error);
            return linkage;
        }

        /**
         * The cast to T is erased, so this throws any throwable, checked or not, without declaring
         * it.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
