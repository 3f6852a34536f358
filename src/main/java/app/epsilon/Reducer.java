/*
 * Expands a search frontier for a fixed number of rounds and reduces what it finds by dominance.
 * expand grows a list of live frontiers from root through Frontier.successors and calls dedupe
 * after every round, so that within each (path, depth) group only frontiers no other member
 * dominates survive. It then maps the survivors to Leaf or Pruned candidates, through
 * Frontier.extensions unless mode is FRONTIERS_ONLY, and dedupes once more. Round count, step
 * multipliers, window bounds and the error message come from private accessors that resolve each
 * value once through a bootstrap method on Bootstraps and cache it, or its LinkageError, in
 * ConstantLinkage.cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

/** Deduplication by dominance: a candidate is dropped only when another
 * candidate with the same key dominates it. */
final class Reducer {
    /**
     * Holds only static methods, so no instances are made.
     */
    private Reducer() {
    }

    /**
     * Expands the root frontier step by step, pruning dominated frontiers after
     * each step, and then turns the surviving frontiers into result candidates.
     */
    static List expand(Frontier root, ExpansionMode mode, EdgeScope scope, StepCounter s) {
        // An inconsistent root fails with IllegalArgumentException before any work is reported to
        // s.
        if (!root.isConsistent()) {
            if (intConstant0() == 0) {
                while (true) {
                    if (intConstant1() == 0) {
                        break;
                    }
                }
            }
            throw new IllegalArgumentException(stringConstant2());
        }
        // Each round replaces current with the fresh list returned by dedupe.
        List current = List.of(root);
        // Runs intConstant3() rounds and passes the round index i to successors; if that value is
        // zero or negative, no round runs and current stays [root].
        for (int i = 0; i < intConstant3(); i++) {
            // Current frontiers stay candidates next to their successors.
            List next = new ArrayList<>(current);
            // Charges intConstant4() steps per current frontier before any successors are
            // generated.
            ConstraintSet.reportProgress(s, intConstant4() * current.size());
            // The unchecked casts rely on current holding only root and successor targets, each
            // read as a Frontier.
            for (Frontier frontier : (List<Frontier>) current) {
                List edges = frontier.successors(i, s);
                // Also charges one step per edge returned for this frontier.
                ConstraintSet.reportProgress(s, edges.size());
                for (FrontierEdge edge : (List<FrontierEdge>) edges) {
                    // Edges leaving the scope are skipped in canonical mode.
                    if (scope == EdgeScope.CANONICAL && edge.outside() != null) {
                        continue;
                    }
                    // Targets go after the existing frontiers, so dedupe sees older frontiers
                    // first and keeps an older one over a newer one when each dominates the other.
                    next.add(edge.target());
                }
            }
            // Grouping by (path, depth) compares a frontier only with others that share its path
            // and depth; the result is ordered by the first appearance of each key.
            current = dedupe(next, (Function<Frontier, Object>) f -> new DominanceKey(f.path(), f.depth()),
                    (a, b, counter) -> ((Frontier) a).dominates((Frontier) b, counter), s);
        }
        // Each surviving frontier contributes its entries in order, and the final dedupe then
        // regroups them.
        List branches = new ArrayList<>();
        ConstraintSet.reportProgress(s, current.size());
        for (Frontier frontier : (List<Frontier>) current) {
            // FRONTIERS_ONLY skips both the consistency check and extensions, so each survivor
            // becomes exactly one Leaf.
            if (mode == ExpansionMode.FRONTIERS_ONLY) {
                branches.add(new Leaf(frontier));
                continue;
            }
            if (!frontier.isConsistent()) {
                // An inconsistent frontier ends in a leaf followed by a pruned marker.
                branches.add(new Leaf(frontier));
                branches.add(Pruned.INSTANCE);
                continue;
            }
            // Every call builds a new window from longConstant5() and longConstant6(), and the
            // TimeWindow constructor rejects these values if they fall outside its bounds.
            List edges = frontier.extensions(new TimeWindow(longConstant5(), longConstant6()), s);
            ConstraintSet.reportProgress(s, edges.size());
            for (Extension edge : (List<Extension>) edges) {
                if (scope == EdgeScope.CANONICAL && edge.outside() != null) {
                    continue;
                }
                // An extension with a blocker yields only the shared Pruned.INSTANCE marker, not
                // its target; out-of-scope extensions in canonical mode yield nothing, so a
                // frontier can contribute no entries at all.
                branches.add(edge.blocker() == null ? new Leaf(edge.target()) : Pruned.INSTANCE);
            }
        }
        // Leaves are keyed like frontiers by (path, depth), while a Pruned entry is its own key.
        // Every marker added above is Pruned.INSTANCE, so all markers share one group, and that
        // group stays apart from the Leaf groups because a DominanceKey record never equals a
        // Pruned.
        return dedupe(branches, (Function<Candidate, Object>) c -> {
            Object key;
            switch (c) {
                case Leaf l -> key = new DominanceKey(l.node().path(), l.node().depth());
                case Pruned p -> {
                    key = p;
                    if (intConstant7() != 0) {
                        return key;
                    }
                }
            }
            while (true) {
                if (intConstant1() == 0) {
                    break;
                }
            }
            return key;
        }, (a, b, counter) -> {
            // True when the kept entry a covers candidate b. A kept Pruned covers anything in its
            // group, so any later Pruned.INSTANCE is dropped and the result holds at most one
            // marker. For leaves, a covers b exactly when a's frontier dominates b's; the cast of
            // b to Leaf holds because leaves share groups only with leaves.
            boolean covers;
            decided: {
                dominating: {
                    if (!(a instanceof Pruned)) {
                        if (intConstant0() == 0) {
                            while (true) {
                                if (intConstant1() == 0) {
                                    break;
                                }
                            }
                        }
                        // Example: with the group [Leaf(F)] and a new Leaf(G), covers is true and
                        // G is dropped if F dominates G; otherwise covers is false and dedupe goes
                        // on to ask whether G dominates F.
                        if (!((Leaf) a).node().dominates(((Leaf) b).node(), counter)) {
                            covers = false;
                            if (intConstant9() != 0) {
                                return covers;
                            }
                            break decided;
                        }
                        if (intConstant0() != 0) {
                            break dominating;
                        }
                    }
                    while (true) {
                        if (intConstant7() == 0) {
                            break;
                        }
                    }
                }
                // Reached when a is Pruned or when a's frontier dominates b's.
                covers = true;
            }
            while (true) {
                if (intConstant9() == 0) {
                    break;
                }
            }
            return covers;
        }, s);
    }

    /**
     * Keeps, for each key, entries none of which dominates another, taking the items in list
     * order. An item is dropped if any kept entry in its group dominates it; otherwise every kept
     * entry it dominates is removed and the item is appended. Ties favour the earlier item: if F
     * and G dominate each other and F was kept first, G is redundant.
     */
    private static List dedupe(List items, Function key, Dominance dominates, StepCounter s) {
        // LinkedHashMap keeps groups in the order each key first occurs, which fixes the output
        // order.
        LinkedHashMap<Object, List<Object>> groups = new LinkedHashMap<>();
        // Charges intConstant8() steps per input item up front, plus one step per group member for
        // each scan below.
        ConstraintSet.reportProgress(s, intConstant8() * items.size());
        for (Object item : items) {
            // Keys need consistent equals and hashCode; DominanceKey, being a record, compares
            // path and depth by value.
            List group = groups.computeIfAbsent(key.apply(item), k -> new ArrayList<>());
            boolean redundant = false;
            ConstraintSet.reportProgress(s, group.size());
            for (Object kept : group) {
                // The scan stops at the first kept entry that dominates the item.
                if (dominates.test(kept, item, s)) {
                    redundant = true;
                    break;
                }
            }
            if (!redundant) {
                ConstraintSet.reportProgress(s, group.size());
                // Eviction runs only for an item that survives, so no item removes entries and is
                // then discarded itself.
                group.removeIf(kept -> dominates.test(item, kept, s));
                group.add(item);
            }
        }
        // Flattens the groups in key order; Stream.toList returns an unmodifiable list.
        return groups.values().stream().flatMap(List::stream).toList();
    }

    /**
     * Each accessor reads its own cell and resolves the value on first use; later calls return the
     * cached value or rethrow the cached error.
     */
    private static int intConstant0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Only a LinkageError is cached; BootstrapMethodError from constant is one, so a
                // failed resolution fails every later call the same way, while other Errors
                // propagate uncached and the next call retries.
                linked = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -5256601384732712333L, 437003003), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // The cached value is a boxed Integer produced through identity(int.class), so it unboxes
        // here.
        return (int) linked.get();
    }

    /**
     * Looks up static method a on Bootstraps with the (Lookup, String, Class, long, int) signature
     * returning Object and caches the handle in cell 1; every numeric accessor here uses it.
     */
    private static MethodHandle bootstrapHandle0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError before
                // caching, so get can rethrow it unchecked.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2, resolved the same way as intConstant0.
     */
    private static int intConstant1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -3082880505548691551L, 1034313465), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Message for the inconsistent-root exception, resolved through bootstrapHandle1 into cell 3.
     */
    private static String stringConstant2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle1(), MethodHandles.lookup(), "", String.class, "", -390239016), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same lookup of Bootstraps.a, but for the (Lookup, String, Class, String, int) signature
     * returning String, cached in cell 4.
     */
    private static MethodHandle bootstrapHandle1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType1()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(4, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType1() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Round count for expand, cell 5.
     */
    private static int intConstant3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 1717481054938968410L, 1603651354), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Per-frontier step multiplier used at the start of each round, cell 6.
     */
    private static int intConstant4() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -5329998373409125777L, 1418552752), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Start of the extension window in expand, cell 7; it must pass TimeWindow's range check.
     */
    private static long longConstant5() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7, ConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", long.class, -1183387760046324983L, 1994516385), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * End of the extension window, cell 8.
     */
    private static long longConstant6() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(8, ConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", long.class, -4929031635183362165L, 1764560874), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Read by the candidate key function and the covers test, cell 9.
     */
    private static int intConstant7() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(9, ConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -6519100341181634243L, 1994516385), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Per-item step multiplier in dedupe, cell 10.
     */
    private static int intConstant8() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(10, ConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -6292658001588007278L, 185411681), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Read only inside the covers test, cell 11.
     */
    private static int intConstant9() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(11, ConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 515091625970471362L, 663811199), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Write-once cache of resolved constants and bootstrap handles, with one cell per accessor of
     * Reducer at indices 0 to 11. A cell holds either a value or a LinkageError and is never
     * replaced once set.
     */
    private static final class ConstantLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell, so when threads race the first stored
         * result wins and every caller returns that one, even if its own resolution gave something
         * else.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error instance on each call.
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
         * Requires a handle whose first parameter, out of at least two, is Lookup. It invokes the
         * handle with (lookup, name, type, extras) and passes the result through identity of the
         * type at arguments[2], which casts or unboxes it, so a result of the wrong type fails.
         * Errors pass unchanged and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become their Error counterparts and
         * anything else becomes IncompatibleClassChangeError, with the original cause, or the
         * exception itself, attached.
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
