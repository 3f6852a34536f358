/*
 * Holds one immutable action entry and the rules for combining two entries. mergeOrKeep ORs the
 * categories of otherwise identical entries and otherwise falls back to mergeWith, which unions
 * the spans of compatible entries and links their chains. intersectWith narrows two compatible
 * entries to their shared span, and withModifier folds a held-item slot into the modifiers. The
 * hash methods mix mode, item type, source, modifiers and extra through Hashing, and fullHash adds
 * the positional fields. Default depth bounds and the guard values tested in control flow are ints
 * resolved once through a bootstrap method handle and cached per index in a shared atomic array,
 * so later calls read the stored value or rethrow the stored linkage error.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/// Immutable action record: a category and tick with its span, chain, modifiers,
/// item type, source, mode, optional extra data and a depth range. Records can be
/// merged, intersected and combined with further modifiers.
///
public record ActionRecord(int category, int tick, IntRangeSet span, BlockState chain, InventoryState modifiers, ItemType itemType, InteractionHand source, int mode, Traversal extra, int minDepth, int maxDepth) {
    /**
     * Fills the depth range from the default bounds; the first call resolves them through the
     * bootstrap, and later calls reuse the cached values.
     */
    public ActionRecord(int category, int tick, IntRangeSet span, BlockState chain, InventoryState modifiers, ItemType itemType, InteractionHand source, int mode, Traversal extra) {
        this(category, tick, span, chain, modifiers, itemType, source, mode, extra, defaultMinDepth(), defaultMaxDepth());
    }

    /**
     * Leaves extra null and takes the bare depth bounds, which are resolved and cached separately
     * from the defaults used when an extra is given.
     */
    public ActionRecord(int category, int tick, IntRangeSet span, BlockState chain, InventoryState modifiers, ItemType itemType, InteractionHand source, int mode) {
        this(category, tick, span, chain, modifiers, itemType, source, mode, null, bareMinDepth(), bareMaxDepth());
    }

    /**
     * Copies every component except category unchanged, including both depth bounds.
     */
    private ActionRecord withCategory(int category) {
        return new ActionRecord(category, this.tick, this.span, this.chain, this.modifiers, this.itemType, this.source, this.mode, this.extra, this.minDepth, this.maxDepth);
    }

    /**
     * Returns a merged record only when category, modifiers, item type, source, mode and extra all
     * match, else null; span choice depends on the two ticks, the merged tick is the later one,
     * the depth range widens to the lowest min and highest max, and the chains are joined by
     * BlockState.link with both ticks.
     */
    private ActionRecord mergeWith(ActionRecord other, StepCounter counters) {
        if (this.category == other.category) {
            // The guard checks in this method only steer control flow; none of them reads or
            // changes a record field.
            if (firstGuard() == 0) {
                while (true) {
                    if (secondGuard() == 0) {
                        break;
                    }
                }
            }
            if (this.modifiers.equals(other.modifiers) && this.itemType.equals(other.itemType) && Objects.equals(this.source, other.source)) {
                if (secondGuard() == 0) {
                    while (true) {
                        if (thirdGuard() == 0) {
                            break;
                        }
                    }
                }
                if (this.mode == other.mode && Objects.equals(this.extra, other.extra)) {
                    IntRangeSet candidate;
                    choose: {
                        if (this.tick == other.tick) {
                            // With the same tick both spans are combined by IntRangeSet.union,
                            // which also receives the step counters.
                            candidate = IntRangeSet.union(this.span, other.span, counters);
                        } else if (this.tick > other.tick) {
                            if (firstGuard() == 0) {
                                while (true) {
                                    if (secondGuard() == 0) {
                                        break;
                                    }
                                }
                            }
                            // This record is later, so its span is kept only when the earlier
                            // record contributes an empty span; for example ticks 7 and 5 with
                            // other.span empty give candidate this.span, while a non-empty
                            // other.span gives null.
                            if (other.span.isEmpty()) {
                                if (firstGuard() == 0) {
                                    while (true) {
                                        if (fourthGuard() == 0) {
                                            break;
                                        }
                                    }
                                }
                                candidate = this.span;
                            } else {
                                candidate = null;
                            }
                        } else {
                            // Mirror case: this record is earlier, so the other span is kept only
                            // when this span is empty.
                            if (this.span.isEmpty()) {
                                if (thirdGuard() == 0) {
                                    while (true) {
                                        if (fourthGuard() == 0) {
                                            break;
                                        }
                                    }
                                }
                                candidate = other.span;
                            } else {
                                candidate = null;
                            }
                            // A nonzero guard leaves the labelled block at once; otherwise the
                            // loop below runs first, and candidate is already set either way.
                            if (thirdGuard() != 0) {
                                break choose;
                            }
                        }
                        while (true) {
                            if (fourthGuard() == 0) {
                                break;
                            }
                        }
                    }

                    // Null here means the ticks differ and the earlier record still has a
                    // non-empty span, so the two cannot be combined.
                    if (candidate == null) {
                        return null;
                    } else {
                        // Example: ticks 5 and 7 with depth ranges 2 to 4 and 1 to 3 give tick 7
                        // and depth range 1 to 4; modifiers, item type, source, mode and extra
                        // come from this record since they were checked equal.
                        return new ActionRecord(this.category, Math.max(this.tick, other.tick), candidate,
                                BlockState.link(this.tick, this.chain, other.tick, other.chain, counters),
                                this.modifiers, this.itemType, this.source, this.mode, this.extra,
                                Math.min(this.minDepth, other.minDepth), Math.max(this.maxDepth, other.maxDepth));
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns a narrowed record only when category, item type, source, mode, extra and both depth
     * bounds match and both chains and both modifier sets are defined, otherwise null; the overlap
     * comes from IntRangeSet.intersect, whose null result means the spans share nothing.
     */
    ActionRecord intersectWith(ActionRecord other) {
        if (this.category == other.category) {
            if (firstGuard() == 0) {
                while (true) {
                    if (thirdGuard() == 0) {
                        break;
                    }
                }
            }
            // Modifiers are only checked for being defined, not for equality, so the result
            // carries this record's modifiers even when the other record's differ.
            if (this.chain.isDefined() && other.chain.isDefined() && this.modifiers.isDefined()) {
                if (fourthGuard() == 0) {
                    while (true) {
                        if (fourthGuard() == 0) {
                            break;
                        }
                    }
                }
                if (other.modifiers.isDefined() && this.itemType.equals(other.itemType)) {
                    if (fourthGuard() == 0) {
                        while (true) {
                            if (secondGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (Objects.equals(this.source, other.source)) {
                        if (firstGuard() == 0) {
                            while (true) {
                                if (secondGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        if (this.mode == other.mode && Objects.equals(this.extra, other.extra) && this.minDepth == other.minDepth) {
                            if (firstGuard() == 0) {
                                while (true) {
                                    if (thirdGuard() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (this.maxDepth == other.maxDepth) {
                                IntRangeSet result = IntRangeSet.intersect(this.tick, this.span, other.tick, other.span);
                                // The result keeps the earlier tick and this record's chain; for
                                // example ticks 5 and 8 give tick 5.
                                return result == null ? null : new ActionRecord(this.category, Math.min(this.tick, other.tick), result, this.chain, this.modifiers, this.itemType, this.source, this.mode, this.extra, this.minDepth, this.maxDepth);
                            }
                            // A differing maxDepth leads to null, either here or after the loop
                            // below.
                            if (secondGuard() != 0) {
                                return null;
                            }
                        }
                    }
                }
            }
        }
        while (true) {
            if (thirdGuard() == 0) {
                break;
            }
        }
        return null;
    }

    /**
     * Called on the existing record with a newer one: when every component but category matches,
     * returns other with both category bit sets ORed, otherwise returns other.mergeWith(this),
     * which may be null. Example: categories 1 and 4 on otherwise equal records give category 5.
     */
    ActionRecord mergeOrKeep(ActionRecord other, StepCounter counters) {
        boolean identical = false;
        if (other.tick == this.tick) {
            if (firstGuard() == 0) {
                while (true) {
                    if (secondGuard() == 0) {
                        break;
                    }
                }
            }
            // Span, chain and modifiers are compared with equals, so structurally equal instances
            // count as identical.
            if (other.span.equals(this.span) && other.chain.equals(this.chain) && other.modifiers.equals(this.modifiers)) {
                if (thirdGuard() == 0) {
                    while (true) {
                        if (firstGuard() == 0) {
                            break;
                        }
                    }
                }
                if (other.itemType.equals(this.itemType)) {
                    if (fourthGuard() == 0) {
                        while (true) {
                            if (thirdGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (Objects.equals(other.source, this.source) && other.mode == this.mode) {
                        if (secondGuard() == 0) {
                            while (true) {
                                if (fourthGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        if (Objects.equals(other.extra, this.extra) && other.minDepth == this.minDepth && other.maxDepth == this.maxDepth) {
                            if (fourthGuard() == 0) {
                                while (true) {
                                    if (firstGuard() == 0) {
                                        break;
                                    }
                                }
                            }
                            identical = true;
                        }
                    }
                }
            }
        }

        ActionRecord merged;
        if (identical) {
            // All fields but category come from other, which equals this in each of them at this
            // point.
            merged = new ActionRecord(other.category | this.category, other.tick, other.span, other.chain, other.modifiers, other.itemType, other.source, other.mode, other.extra, other.minDepth, other.maxDepth);
        } else {
            // Other is the receiver here, so BlockState.link gets other's tick and chain first and
            // this record's second.
            merged = other.mergeWith(this, counters);
            if (secondGuard() != 0) return merged;
        }
        while (true) {
            if (thirdGuard() == 0) {
                break;
            }
        }
        return merged;
    }

    /**
     * Hashes mode, item type, source, each modifier slot and the extra key, but not category,
     * tick, span, chain or depth; each step mixes into the running value, so modifier iteration
     * order affects the result.
     */
    int computeHash() {
        int h = Hashing.mixHash(this.mode, Hashing.hashOf(this.itemType));
        h = Hashing.mixHash(h, Objects.hashCode(this.source));
        for (var item : this.modifiers) h = Hashing.mixHash(h, Hashing.hashSlot(item.slotHash()));
        int result;
        // With no extra the hash ends after the modifier slots.
        if (this.extra == null) {
            result = h;
        } else {
            result = Hashing.mixHash(h, this.extra.hashKey());
            if (firstGuard() != 0) return result;
        }
        while (true) {
            if (fourthGuard() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * A coarser hash over mode, source and extra only, so records that differ in item type or
     * modifiers can share it.
     */
    int computePartialHash() {
        int h = Hashing.mixHash(this.mode, Objects.hashCode(this.source));
        int result;
        if (this.extra == null) {
            if (thirdGuard() == 0) {
                while (true) {
                    if (firstGuard() == 0) {
                        break;
                    }
                }
            }
            result = h;
        } else {
            result = Hashing.mixHash(h, this.extra.hashKey());
            if (secondGuard() != 0) return result;
        }
        while (true) {
            if (fourthGuard() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Folds slot into this record's modifiers through HeldItemFactory.mergeInto, but only when
     * item types differ and source, mode and extra match; every other field stays as in this
     * record, and null is returned when a check fails or mergeInto yields null.
     */
    ActionRecord withModifier(ActionRecord other, HeldItemFactory slot, StepCounter counters) {
        // The item-type test is negated: equal item types go straight to the null return at the
        // end.
        if (!this.itemType.equals(other.itemType)) {
            if (thirdGuard() == 0) {
                while (true) {
                    if (thirdGuard() == 0) {
                        break;
                    }
                }
            }
            if (Objects.equals(this.source, other.source)) {
                if (secondGuard() == 0) {
                    while (true) {
                        if (secondGuard() == 0) {
                            break;
                        }
                    }
                }
                if (this.mode == other.mode) {
                    if (firstGuard() == 0) {
                        while (true) {
                            if (fourthGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (Objects.equals(this.extra, other.extra)) {
                        InventoryState merged = HeldItemFactory.mergeInto(this.modifiers, slot, counters);
                        ActionRecord result;
                        if (merged == null) {
                            if (firstGuard() == 0) {
                                while (true) {
                                    if (secondGuard() == 0) {
                                        break;
                                    }
                                }
                            }
                            result = null;
                        } else {
                            result = new ActionRecord(this.category, this.tick, this.span, this.chain, merged, this.itemType, this.source, this.mode, this.extra, this.minDepth, this.maxDepth);
                        }
                        return result;
                    }
                    if (thirdGuard() != 0) {
                        return null;
                    }
                }
            }
        }

        while (true) {
            if (fourthGuard() == 0) {
                break;
            }
        }

        return null;
    }

    /**
     * Mixes category, tick, span hash, chain hash and the combined modifier hash in that order,
     * then the depth pair, then computeHash; each step feeds the previous value in, so reordering
     * changes every hash.
     */
    final int fullHash() {
        int h0 = Hashing.mixHash(Hashing.mixHash(Hashing.mixHash(Hashing.mixHash(this.category, this.tick), this.span.hashCode()), this.chain.hashCode()), HeldItemFactory.hashAll(this.modifiers));
        // A negative maxDepth skips the depth pair, so records that differ only in minDepth then
        // hash alike.
        if (this.maxDepth >= 0) h0 = Hashing.mixHash(h0, Hashing.mixHash(this.minDepth, this.maxDepth));
        h0 = Hashing.mixHash(h0, computeHash());
        return h0;
    }

    /**
     * Goes through the nine-argument constructor, so the depth range resets to the default bounds
     * instead of keeping this record's values.
     */
    final ActionRecord copyWithTick(int newTick, IntRangeSet newSpan, BlockState newChain, InventoryState newModifiers, int newMode) {
        return new ActionRecord(this.category, newTick, newSpan, newChain, newModifiers, this.itemType, this.source, newMode, this.extra);
    }

    /**
     * Like copyWithTick but sets both depth bounds explicitly; category, item type, source and
     * extra are kept.
     */
    final ActionRecord copyWithAll(int newTick, IntRangeSet newSpan, BlockState newChain, InventoryState newModifiers, int newMode, int newMinDepth, int newMaxDepth) {
        return new ActionRecord(this.category, newTick, newSpan, newChain, newModifiers, this.itemType, this.source, newMode, this.extra, newMinDepth, newMaxDepth);
    }

    ActionRecord withExtra(Traversal extra) {
        return new ActionRecord(this.category, this.tick, this.span, this.chain, this.modifiers, this.itemType, this.source, this.mode, extra, this.minDepth, this.maxDepth);
    }

    /**
     * Takes the incoming extra as is when this record has none, otherwise merges it with the current one.
     */
    private ActionRecord mergeExtra(Traversal incoming, Scope scope) {
        Traversal merged;
        if (this.extra == null) {
            if (firstGuard() == 0) {
                while (true) {
                    if (fourthGuard() == 0) {
                        break;
                    }
                }
            }
            merged = incoming;
        } else {
            // The incoming extra is the receiver and the current one the argument, with scope
            // passed along to the merge.
            merged = incoming.merge(this.extra, scope);
        }
        // Only extra changes; every other field, including the depth range, is copied.
        return this.withExtra(merged);
    }

    // Constants below are resolved once through the bootstrap method and cached in LinkageCell.
    private static int defaultMinDepth() {
        // Index 0 of the shared cell array; a null slot means not yet resolved, and concurrent
        // first calls may both resolve, but keep stores only the first cell so all callers read
        // one result.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // The lookup, a name, the result type and two numbers are passed through to the
                // bootstrap handle, and the result is returned as the requested int type.
                linked = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -6402299330541250761L, 332745493), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of retrying the resolution.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Resolves the static method named a on Bootstraps with the signature from bootstrapType and
     * caches the handle at index 1; a reflective failure is first mapped to a linkage error by
     * failure.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, expected class, then a long and an int, matching the argument order built
        // in each constant getter.
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE });
    }

    /**
     * Same pattern as defaultMinDepth, cached at index 2.
     */
    private static int defaultMaxDepth() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 3602643989973379926L, 523112884), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Same pattern, cached at index 3; the lower bound used by the eight-argument constructor.
     */
    private static int bareMinDepth() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -8481224642260965349L, -52108001), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Same pattern, cached at index 4; the upper bound used by the eight-argument constructor.
     */
    private static int bareMaxDepth() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -1436874950784829813L, 1609538067), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * The four guards follow the same pattern at indices 5 to 8, and their values are used only in
     * branch and loop conditions of the instance methods.
     */
    private static int firstGuard() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, 6833660325252314554L, -836869183), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    private static int secondGuard() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -8720136531945719637L, 1303006881), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    private static int thirdGuard() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, 6530318766097928273L, -411812191), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    private static int fourthGuard() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 6991884716287474948L, 568051410), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Holds either a resolved value or the linkage error from resolving it; cells has one slot per
     * cached constant, nine in all, indexed 0 to 8.
     */
    private static final class LinkageCell {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer win, and reading back returns the
            // winning cell even when this call lost the race.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // Rethrowing the stored error makes a failed resolution fail the same way on every
                // access.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals args[2]; checked
         * exceptions are wrapped in BootstrapMethodError while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first, as a bootstrap method
                // takes.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                // Passing the result through an identity handle of the requested type converts it
                // as invoke would, so a result that cannot convert to that type throws and is
                // wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error.
         */
        static LinkageError failure(ReflectiveOperationException throwable) {
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if (throwable.getCause() instanceof LinkageError) {
                return (LinkageError) throwable.getCause();
            }
            // IllegalAccessException becomes IllegalAccessError and other cases start as
            // IncompatibleClassChangeError; the two checks below refine NoSuchMethodException and
            // NoSuchFieldException to their matching errors.
            LinkageError chosen = throwable instanceof IllegalAccessException
                    ? new IllegalAccessError(throwable.getMessage())
                    : new IncompatibleClassChangeError(throwable.getMessage());
            if (throwable instanceof NoSuchMethodException) {
                chosen = new NoSuchMethodError(throwable.getMessage());
            }
            if (throwable instanceof NoSuchFieldException) {
                chosen = new NoSuchFieldError(throwable.getMessage());
            }
            // The attached cause is the original cause when present, else the reflective exception
            // itself.
            chosen.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
            return chosen;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
