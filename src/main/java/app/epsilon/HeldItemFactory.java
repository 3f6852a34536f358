/*
 * Models a held item as a record of an item type, a depth, a BlockState chain (meta) and
 * IntRangeSet flags, with static helpers that turn a whole InventoryState hand into a new one by
 * hashing it, copying it down to types, advancing it, merging one entry in or resolving flags into
 * chain links. The resolve helpers return the same hand instance when no entry changes and a new
 * InventoryState otherwise, and mergeInto returns null when two entries of one type can't be
 * reconciled. transition and allowsUse look up an item's chain, first on the held item, then in
 * the pending hand, then as a fresh chain. Many branches also read four ints (gate0 to gate3) that
 * are produced once through Bootstraps.a and cached in a five-slot LinkageCell array.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record HeldItemFactory(ItemType type, int depth, BlockState meta,
                              IntRangeSet flags) {
    public HeldItemFactory(ItemType type) {
        // Depth 0 with EMPTY chain and flags; copyList uses this so copies keep only the type.
        this(type, 0, BlockState.EMPTY, IntRangeSet.EMPTY);
    }

    int slotHash() {
        // Starts from Hashing.hashOf(type), then folds in depth, meta's hash and flags' hash in
        // that fixed order.
        int h = Hashing.hashOf(type);
        h = Hashing.mixHash(h, depth);
        h = Hashing.mixHash(h, meta.hashCode());
        return Hashing.mixHash(h, flags.hashCode());
    }

    static int hashAll(InventoryState hand) {
        // Seeded with the hand size, then each entry's slotHash is folded in iteration order.
        int h = hand.size();
        for (HeldItemFactory factory : hand) {
            h = Hashing.mixHash(h, factory.slotHash());
        }
        return h;
    }

    // ── copy (keeps only the item type) ─────────────────────────────────

    static InventoryState copyList(InventoryState hand) {
        // An empty hand comes back as the same instance.
        if (hand.isEmpty()) {
            // spin until the decoded gate reads zero
            if (gate0() == 0) while (gate1() != 0) { }
            return hand;
        }
        List<HeldItemFactory> out = new ArrayList<>(hand.size());
        for (HeldItemFactory factory : hand) {
            // Depth, chain and flags are dropped; only the type carries over.
            out.add(new HeldItemFactory(factory.type));
        }
        return InventoryState.of(out);
    }

    // ── chain advancement ───────────────────────────────────────────────

    static InventoryState advanceAll(InventoryState hand, int lost, StepCounter d) {
        if (hand.isEmpty()) {
            if (gate2() == 0) while (gate3() != 0) { }
            // An empty hand is returned unchanged.
            return hand;
        }
        List<HeldItemFactory> out = new ArrayList<>(hand.size());
        for (HeldItemFactory factory : hand) {
            // Each entry restarts at depth 0 with an EMPTY chain, and its flags are shifted by
            // shiftWithin using the old depth, old chain, lost and the counter.
            out.add(new HeldItemFactory(factory.type, 0, BlockState.EMPTY, factory.flags.shiftWithin(factory.depth, factory.meta, lost, d)));
        }
        return InventoryState.of(out);
    }

    // ── item change ─────────────────────────────────────────────────────

    /**
     * The chain after the held item changes from prev to item at tick: the same item keeps its
     * depth, chain and span; another item takes its entry in the pending hand when there is one,
     * else a fresh chain at tick, known only when the hand is. The plan's budget is the number of
     * pending entries looked through, its limit the tick.
     */
    static SearchPlan transition(int depth, BlockState chain, IntRangeSet span, ItemType prev,
                                 InventoryState pending, ItemType item, int tick, StepCounter counters) {
        // Objects.equals also treats two nulls as the same item; that path keeps the state and
        // charges a budget of 0.
        if (Objects.equals(prev, item)) {
            return new SearchPlan(depth, chain, span, 0, tick);
        }
        // The whole pending size is charged before the scan, even when an early entry matches.
        Budgets.charge(counters, pending.size());
        for (HeldItemFactory entry : pending) {
            // The first entry whose type equals item wins; later entries of that type are ignored.
            if (entry.type().equals(item)) {
                return new SearchPlan(entry.depth(), entry.meta(), entry.flags(), pending.size(), tick);
            }
        }
        // No match: depth becomes tick and flags EMPTY, for example tick 40 with 3 pending entries
        // gives SearchPlan(40, chain, EMPTY, 3, 40), with chain EMPTY if pending is defined, else
        // DEFAULT.
        return new SearchPlan(tick, pending.isDefined() ? BlockState.EMPTY : BlockState.DEFAULT, IntRangeSet.EMPTY, pending.size(), tick);
    }

    /**
     * An item may be used when its chain is known: the held item's own chain, else its entry in
     * the pending hand, else a fresh chain, known when the hand is.
     */
    static boolean allowsUse(BlockState chain, ItemType held, InventoryState pending, ItemType item) {
        if (Objects.equals(held, item)) {
            return chain.isDefined();
        }
        for (HeldItemFactory entry : pending) {
            if (entry.type().equals(item)) {
                return entry.meta().isDefined();
            }
        }
        // An item with no entry falls back to whether the pending hand itself is defined.
        return pending.isDefined();
    }

    // ── merge / reconcile ───────────────────────────────────────────────

    static InventoryState mergeInto(InventoryState base, HeldItemFactory extra, StepCounter d) {
        // One extra slot for the case where extra is appended.
        List<HeldItemFactory> out = new ArrayList<>(base.size() + 1);
        boolean merged = false;
        for (HeldItemFactory factory : base) {
            // Only the first entry of the same type is merged; any later entry of that type is
            // copied as it is.
            if (!merged && factory.type.equals(extra.type)) {
                var r = mergeEntry(factory, extra, d);
                // A conflict aborts the whole merge with null, and the partly built list is
                // discarded.
                if (r == null) return null;
                out.add(r);
                merged = true;
            } else {
                out.add(factory);
            }
        }
        if (!merged) {
            if (gate0() == 0) while (gate1() != 0) { }
            out.add(extra);
            // Whether it returns here or after the loop below, the result is built from the same
            // list.
            if (gate2() != 0) return InventoryState.of(out);
        }
        while (gate3() != 0) { }
        return InventoryState.of(out);
    }

    private static HeldItemFactory mergeEntry(HeldItemFactory a, HeldItemFactory b, StepCounter d) {
        HeldItemFactory def;
        // def is the deeper entry, and a tie goes to a; def's depth is always kept and its flags
        // are kept unless replaced below.
        if (a.depth >= b.depth) {
            if (gate0() == 0) while (gate3() != 0) { }
            def = a;
            while (gate1() != 0) { }
        } else {
            def = b;
            if (gate0() == 0) while (gate1() != 0) { }
        }
        var other = (def == a) ? b : a;

        IntRangeSet mergedFlags = def.flags;

        // other's flags are adopted only at the same depth when def's flags are empty or equal;
        // for example depths 5 and 5 with def flags empty take other's flags, while depths 7 and 5
        // with other's flags non-empty give null.
        if (!other.flags.isEmpty()) {
            if (gate3() == 0) while (gate1() != 0) { }
            // Same-index flag conflict → bail
            if (other.depth == def.depth) {
                if (gate2() == 0) while (gate0() != 0) { }
                if (!def.flags.isEmpty() && !def.flags.equals(other.flags)) {
                    // Both branches return null.
                    if (gate1() != 0) return null;
                    while (gate3() != 0) { }
                    return null;
                }
                mergedFlags = other.flags;
                if (gate2() == 0) while (gate2() != 0) { }
            } else {
                // flags recorded at another depth can't be merged
                while (gate3() != 0) { }
                return null;
            }
        } else {
            while (gate2() != 0) { }
        }

        // The chains are linked by a's and b's own depths, whichever of them is def; the type
        // comes from a, which mergeInto only pairs with an equal type.
        var mergedMeta = BlockState.link(a.depth, a.meta, b.depth, b.meta, d);
        return new HeldItemFactory(a.type, def.depth, mergedMeta, mergedFlags);
    }

    // ── resolve ─────────────────────────────────────────────────────────

    static InventoryState resolveAll(InventoryState hand, StepCounter d) {
        // out stays null until the first entry changes, so an unchanged hand is returned without
        // copying.
        List<HeldItemFactory> out = null;
        for (int i = 0; i < hand.size(); i++) {
            HeldItemFactory physical = hand.get(i);
            // An empty group means the entry has nothing to resolve at its depth and is left in
            // place.
            var group = physical.flags.splitAt(physical.depth, d);
            if (group.entries().length == 0) continue;
            if (out == null) out = hand.copyItems();
            out.set(i, physical.applyChain(group, d));
        }

        InventoryState result;
        if (out == null) {
            if (gate1() == 0) while (gate2() != 0) { }
            result = hand;
        } else {
            result = InventoryState.of(out);
            // Both this return and the one below hand back the same result.
            if (gate3() != 0) return result;
        }
        while (gate0() != 0) { }
        return result;
    }

    boolean hasFlag(int drop) {
        // The entry counts as flagged when its flags exceed drop.
        return flags.exceedsLimit(drop);
    }

    static InventoryState resolveFlagged(InventoryState hand, int drop, StepCounter d) {
        List<HeldItemFactory> out = null;
        for (int i = 0; i < hand.size(); i++) {
            HeldItemFactory physical = hand.get(i);
            if (physical.hasFlag(drop)) {
                if (out == null) out = hand.copyItems();
                // Only flagged entries are split, using splitRange bounded by drop rather than
                // splitAt.
                var group = physical.flags.splitRange(physical.depth, drop, d);
                out.set(i, physical.applyChain(group, d));
            }
        }

        InventoryState result;
        if (out == null) {
            if (gate3() == 0) while (gate0() != 0) { }
            result = hand;
        } else {
            result = InventoryState.of(out);
            // Both paths return the same result.
            if (gate2() != 0) return result;
        }
        while (gate1() != 0) { }
        return result;
    }

    private HeldItemFactory applyChain(ItemUseGroup group, StepCounter d) {
        var depth = this.depth;
        BlockState meta = this.meta;

        // With no group entries the flags become group.owner() and depth and chain stay unchanged.
        var flags = group.owner();
        for (var physical : group.entries()) {
            // Each entry links the chain from the current depth to its index, for example depth 2
            // with entries at 4 then 7 links 2 to 4, then 4 to 7, and ends at depth 7 with the
            // last entry's source as flags.
            meta = BlockState.link(depth, meta, physical.index(), physical.mode(), d);
            depth = physical.index();
            flags = physical.source();
        }

        return new HeldItemFactory(type, depth, meta, flags);
    }

    private static final class LinkageCell {
        /**
         * Same slot layout as elsewhere: slot 1 holds the decoder handle and slots 0, 2, 3 and 4
         * hold gate0 to gate3.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // The first writer wins, so racing callers all read back one stored cell.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.<LinkageCell>get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    MethodType resolved = ((CallSite) site).getTarget().type();
                    if (!resolved.equals(args[2])) throw new WrongMethodTypeException();
                } else {
                    throw new ClassCastException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException re) {
            // A LinkageError cause passes through unchanged; otherwise the most specific matching
            // error replaces IncompatibleClassChangeError.
            if (re.getCause() instanceof LinkageError) return (LinkageError) re.getCause();
            LinkageError e = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) e = new IllegalAccessError(re.getMessage());
            if (re instanceof NoSuchMethodException) e = new NoSuchMethodError(re.getMessage());
            if (re instanceof NoSuchFieldException) e = new NoSuchFieldError(re.getMessage());
            e.initCause(re.getCause() != null ? re.getCause() : re);
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodHandle decoderHandle() {
        var c = LinkageCell.cells.get(1);
        // A cached lookup error is rethrown here on every call instead of retrying the lookup.
        if (c != null) return (MethodHandle) c.get();
        try {
            MethodHandle h = MethodHandles.lookup().findStatic(Bootstraps.class, "a", decoderType());
            c = LinkageCell.keep(1, h, null);
        } catch (ReflectiveOperationException e) {
            c = LinkageCell.keep(1, null, LinkageCell.failure(e));
        } catch (LinkageError e) {
            c = LinkageCell.keep(1, null, e);
        }
        return (MethodHandle) c.get();
    }

    private static MethodType decoderType() {
        Class<?>[] params = new Class<?>[5];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = Class.class;
        params[3] = long.class;
        params[4] = int.class;
        return MethodType.methodType(Object.class, params);
    }

    // int constants decoded once through Bootstraps and cached per cell

    private static int gate0() {
        var c = LinkageCell.cells.get(0);
        if (c != null) return (int) c.get();
        try {
            // The target class int.class sits at args[2] for constant; a failure is cached in slot
            // 0 and rethrown on each later call.
            c = LinkageCell.keep(0, LinkageCell.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 407230626709341121L, 2079978822), null);
        } catch (LinkageError e) {
            c = LinkageCell.keep(0, null, e);
        }
        return (int) c.get();
    }

    private static int gate1() {
        var c = LinkageCell.cells.get(2);
        if (c != null) return (int) c.get();
        try {
            // Cached in slot 2 under name "b".
            c = LinkageCell.keep(2, LinkageCell.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, 8535826384345533263L, -1126723471), null);
        } catch (LinkageError e) {
            c = LinkageCell.keep(2, null, e);
        }
        return (int) c.get();
    }

    private static int gate2() {
        var c = LinkageCell.cells.get(3);
        if (c != null) return (int) c.get();
        try {
            // Cached in slot 3 under name "c".
            c = LinkageCell.keep(3, LinkageCell.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, 2999666364893653522L, 866290216), null);
        } catch (LinkageError e) {
            c = LinkageCell.keep(3, null, e);
        }
        return (int) c.get();
    }

    private static int gate3() {
        var c = LinkageCell.cells.get(4);
        if (c != null) return (int) c.get();
        try {
            // Cached in slot 4 under name "d".
            c = LinkageCell.keep(4, LinkageCell.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, -7318287051182809756L, 1481199253), null);
        } catch (LinkageError e) {
            c = LinkageCell.keep(4, null, e);
        }
        return (int) c.get();
    }
}
