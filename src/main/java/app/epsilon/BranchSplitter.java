/*
 * Splits a sprite state into child states, one per distinct key that its body chain evaluates to
 * at the points a walker reaches. A first walk feeds a LimitedKeyCollector. If that collector
 * reports exhaustion, RangeSolver is tried first. If RangeSolver fails, findNextCandidate repeats
 * walks that filter on the keys found so far, each walk yielding at most one point, under a
 * CountdownGate budget. buildChildStates turns the key-to-point map into children whose chains are
 * extended by their key. When the search is cut short or finds too many keys, expandBranchLimited
 * falls back to the unchanged sprite and splitBranches returns null. Integer limits come from
 * constants linked once through a bootstrap handle and cached per slot in ConstantLinkage.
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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

final class BranchSplitter {

    private BranchSplitter() {
    }

    /**
     * Uses DEFAULT_WIDTH as the per-step key cap and SMALL_LIMIT as the result cap.
     */
    static List expandBranch(SpriteState sprite, Vec3 fixedPoint, PathWalker walker) {
        return expandBranchLimited(sprite, fixedPoint, walker,
                BranchSplitter.DEFAULT_WIDTH, BranchSplitter.SMALL_LIMIT);
    }

    /**
     * Returns the sprite alone when there is nothing to split or the search cannot finish, an
     * empty list when no key is collected, and otherwise one child per key. maxKeys caps keys per
     * step and maxResult caps the number of children.
     */
    static List expandBranchLimited(SpriteState sprite, Vec3 fixedPoint, PathWalker walker,
            int maxKeys, int maxResult) {
        // A null fixed point leaves the sprite as the single result.
        if (fixedPoint == null) {
            return List.of(sprite);
        }
        if (BranchSplitter.probe4() == 0) {
            while (true) {
                if (BranchSplitter.probe5() == 0) {
                    break;
                }
            }
        }
        // Chains of length 0 or 1 are returned as they are, which also keeps the division below
        // away from zero.
        if (sprite.bodyRef().getLength() <= 1) {
            return List.of(sprite);
        }

        TransformChain tail = sprite.bodyRef();
        Map found = new LinkedHashMap();
        // The per-step key cap shrinks as the path gets longer.
        int searchCap = Math.min(maxKeys, BranchSplitter.BUDGET / tail.getLength());
        // cb.exhausted, read after the walk, decides whether the first walk's keys are final. With
        // a budget of 120 and a chain of length 10, searchCap is min(maxKeys, 12).
        LimitedKeyCollector cb = new LimitedKeyCollector(tail, found, searchCap, maxResult);
        walker.walk(sprite.shape(), sprite.sensors(), cb);

        if (cb.exhausted) {
            if (BranchSplitter.probe6() == 0) {
                while (true) {
                    if (BranchSplitter.probe7() == 0) {
                        break;
                    }
                }
            }
            // Past maxDepth, a cut-short walk is not pursued further, and the sprite is kept
            // whole.
            if (tail.getLength() > BranchSplitter.maxDepth()) {
                return List.of(sprite);
            }
        }

        if (cb.exhausted) {
            if (BranchSplitter.probe4() == 0) {
                while (true) {
                    if (BranchSplitter.probe7() == 0) {
                        break;
                    }
                }
            }
            boolean complete;
            // RangeSolver gets the first chance to fill found up to maxResult. A false return
            // falls back to the point-by-point search.
            if (!RangeSolver.solve(sprite, found, walker, maxResult)) {
                // Collect the remaining keys one walk at a time under a shared budget.
                CountdownGate limiter = new CountdownGate(
                        BranchSplitter.perDepthBudget() / Math.max(1, sprite.bodyRef().getLength()));
                while (true) {
                    // Going past maxResult counts as complete here because the later size check
                    // turns it into the unchanged sprite anyway.
                    if (found.size() > maxResult) {
                        complete = true;
                        break;
                    }
                    Vec3 next = findNextCandidate(sprite, found, walker, limiter);
                    if (next == null) {
                        // A null point ends the search only if the gate still had budget. If the
                        // gate ran out, unseen keys may remain, so the search counts as
                        // incomplete.
                        complete = !limiter.exhausted;
                        break;
                    }
                    // Keys are the chain's value at the point. A repeated key would replace the
                    // stored point but keep its first position in the LinkedHashMap.
                    found.put(sprite.bodyRef().evaluate(next), next);
                }
            } else {
                if (BranchSplitter.probe6() == 0) {
                    while (true) {
                        if (BranchSplitter.probe5() == 0) {
                            break;
                        }
                    }
                }
                complete = true;
            }
            if (!complete) {
                if (BranchSplitter.probe7() == 0) {
                    while (true) {
                        if (BranchSplitter.probe4() == 0) {
                            break;
                        }
                    }
                }
                // An incomplete search keeps the sprite whole rather than returning a partial
                // split.
                return List.of(sprite);
            }
        }

        // No collected key means there are no branches at all, so the result is empty rather than
        // the sprite.
        if (found.isEmpty()) {
            if (BranchSplitter.probe4() == 0) {
                while (true) {
                    if (BranchSplitter.probe5() == 0) {
                        break;
                    }
                }
            }
            return List.of();
        }
        // For example, maxResult 4 with 5 keys gives List.of(sprite).
        if (found.size() > maxResult) {
            return List.of(sprite);
        }
        return buildChildStates(sprite, found);
    }

    /**
     * Runs the same search with fixed limits but without the null or length checks. It returns
     * null when the search is incomplete or finds more than maxKeys keys. An empty map gives an
     * empty list.
     */
    static List splitBranches(SpriteState sprite, PathWalker walker) {
        Map found = new LinkedHashMap();
        // The collector's caps come from scanLimit and maxKeys, not from the chain length.
        LimitedKeyCollector cb = new LimitedKeyCollector(sprite.bodyRef(), found,
                BranchSplitter.scanLimit(), BranchSplitter.maxKeys());
        walker.walk(sprite.shape(), sprite.sensors(), cb);

        if (cb.exhausted) {
            if (BranchSplitter.probe7() == 0) {
                while (true) {
                    if (BranchSplitter.probe7() == 0) {
                        break;
                    }
                }
            }
            // solveLimit bounds both RangeSolver and the fallback loop.
            int limit = BranchSplitter.solveLimit();
            boolean complete;
            if (!RangeSolver.solve(sprite, found, walker, limit)) {
                // One budget is shared by every fallback walk. max(1, …) guards a zero-length
                // chain, which this path does not rule out beforehand.
                CountdownGate limiter = new CountdownGate(
                        BranchSplitter.budgetBase() / Math.max(1, sprite.bodyRef().getLength()));
                while (true) {
                    if (found.size() > limit) {
                        complete = true;
                        break;
                    }
                    Vec3 next = findNextCandidate(sprite, found, walker, limiter);
                    if (next == null) {
                        complete = !limiter.exhausted;
                        break;
                    }
                    found.put(sprite.bodyRef().evaluate(next), next);
                }
            } else {
                if (BranchSplitter.probe5() == 0) {
                    while (true) {
                        if (BranchSplitter.probe7() == 0) {
                            break;
                        }
                    }
                }
                complete = true;
            }
            if (!complete) {
                if (BranchSplitter.probe5() == 0) {
                    while (true) {
                        if (BranchSplitter.probe6() == 0) {
                            return null;
                        }
                    }
                }
                // null tells the caller the split could not be completed.
                return null;
            }
        }

        List result;
        // Too many keys also yields null, so callers must handle null as well as lists.
        if (found.size() > BranchSplitter.maxKeys()) {
            if (BranchSplitter.probe7() == 0) {
                while (true) {
                    if (BranchSplitter.probe6() == 0) {
                        break;
                    }
                }
            }
            result = null;
        } else {
            result = buildChildStates(sprite, found);
            if (BranchSplitter.probe4() != 0) {
                return result;
            }
        }
        while (true) {
            if (BranchSplitter.probe4() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Runs one more walk with an extra sensor built from the keys currently in map. Returns the
     * first point the walker passes to the callback, or null if none arrives.
     */
    private static Vec3 findNextCandidate(SpriteState sprite, Map map, PathWalker walker, CountdownGate limiter) {
        Vec3[] result = new Vec3[1];
        TransformChain anchor = sprite.bodyRef();
        // Set.copyOf takes a snapshot, so later puts into map do not change this walk's filter.
        // GuardedFilter charges each check to the shared limiter.
        GuardedFilter exclude = new GuardedFilter(
                new KeySetFilter(anchor, Set.copyOf(map.keySet()), map.size()), limiter);
        BoundingBox2 shape = sprite.shape();
        // Built like makeCountingFilter, but with false passed to Constraint.of and with the gated
        // matcher.
        Constraint sensor = Constraint.of(false, exclude).add(new HashedKey(anchor.getLength(), exclude));
        List sensors = sprite.sensors();
        // applyStep is given the sensor count before the list is copied, in the same order
        // buildChildStates uses.
        sprite.applyStep(sensors.size());
        // A fresh list holds the extra sensor, so the sprite's own sensor list is not changed by
        // this walk.
        List shiftedStack = new ArrayList(sensors.size() + 1);
        shiftedStack.addAll(sensors);
        shiftedStack.add(sensor);
        // The walk stops at the first accepted point.
        walker.walk(shape, shiftedStack, (Predicate<Vec3>) point -> {
            // The one-element array lets the lambda hand the point out, since captured locals must
            // be effectively final.
            result[0] = point;
            return false;
        });
        return result[0];
    }

    /**
     * Makes one child per map entry in insertion order. Each child gets the parent's shape and
     * owner, the chain extended by the entry's key, and the entry's point.
     */
    private static List buildChildStates(SpriteState parent, Map found) {
        List result = new ArrayList(found.size());
        for (Map.Entry entry : (Set<Map.Entry>) found.entrySet()) {
            List childSensors;
            int k = found.size();
            // With a single key, the child reuses the parent's sensor list with nothing added.
            if (k == 1) {
                childSensors = parent.sensors();
            } else {
                // The filter is built from this entry's key alone, with k as the total. For
                // example, three keys give three children, each filtering on one key with total 3.
                Set siblings = Set.of((Transform2) entry.getKey());
                Constraint sensor = BranchSplitter.makeCountingFilter(parent.bodyRef(), siblings, k);
                List sensors = parent.sensors();
                parent.applyStep(sensors.size());
                List extended = new ArrayList(sensors.size() + 1);
                extended.addAll(sensors);
                extended.add(sensor);
                childSensors = extended;
            }
            result.add(new SpriteState(parent.shape(), childSensors,
                    parent.bodyRef().extendWithPoint((Transform2) entry.getKey()), parent.owner(),
                    (Vec3) entry.getValue()));
        }
        return result;
    }

    /**
     * Wraps a KeySetFilter over a copy of siblings in a constraint flagged true and keyed by the
     * anchor's length.
     */
    static Constraint makeCountingFilter(TransformChain anchor, Set siblings, int total) {
        Matcher exclude = new KeySetFilter(anchor, Set.copyOf(siblings), total);
        return Constraint.of(true, exclude).add(new HashedKey(anchor.getLength(), exclude));
    }

    // Limits resolved once through the bootstrap in Bootstraps.
    static final int DEFAULT_WIDTH = BranchSplitter.defaultWidth();
    static final int SMALL_LIMIT = BranchSplitter.smallLimit();
    static final int MIN_SIZE = BranchSplitter.minSize();
    static final int BUDGET = BranchSplitter.budget();

    /**
     * Reads cache slot 0. On first use it links the value through bootstrap() and stores it, or
     * stores the LinkageError so that every later call rethrows that error instead of linking
     * again. The other int accessors below follow the same pattern on their own slots.
     */
    private static int defaultWidth() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "a", int.class,
                        -4013228141399796134L, 107299355), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // constant() has already converted the value to int.class, so the cast only unboxes it.
        return (int) linked.get();
    }

    /**
     * Resolves Bootstraps.a once into slot 1. Every constant accessor calls this on first use, so
     * a lookup failure is cached here and then also stored by each accessor that hits it.
     */
    private static MethodHandle bootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1,
                        MethodHandles.lookup().findStatic(Bootstraps.class, "a", BranchSplitter.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageErrors so they fit the cache and the
                // accessors' catch clauses.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the declared signature of Bootstraps.a exactly, or findStatic fails with
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class,
                long.class, int.class);
    }

    /**
     * Same pattern on slot 2.
     */
    private static int smallLimit() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "b", int.class,
                        3389170116209159288L, 619919067), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int minSize() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "c", int.class,
                        -8708986813839060987L, 1746413137), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern on slot 4. BUDGET's static initializer runs this during class initialization,
     * so a linking error there fails class setup.
     */
    private static int budget() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "d", int.class,
                        2851064080146940850L, 1271759047), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int probe4() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "c", int.class,
                        7862589509796721206L, 1677311358), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int probe5() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "b", int.class,
                        -3947260049045470927L, 298258102), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int probe6() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "a", int.class,
                        5162633259512441511L, -1388839401), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int probe7() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(8,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "d", int.class,
                        8788340649600079475L, -380304758), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int maxDepth() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(9,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "a", int.class,
                        -1307875293796399397L, -1169853833), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern on slot 10. The value is split across the chain length by expandBranchLimited.
     */
    private static int perDepthBudget() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(10,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "a", int.class,
                        -849195054126193247L, -727200496), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern on slot 11. Used as the collector's first cap in splitBranches.
     */
    private static int scanLimit() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(11,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "b", int.class,
                        8588145389196369743L, -595585326), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int maxKeys() {
        ConstantLinkage linked = ConstantLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(12,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "c", int.class,
                        4123957879289384291L, 1722933170), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int solveLimit() {
        ConstantLinkage linked = ConstantLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(13,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "a", int.class,
                        6635564843224300237L, 1977494285), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int budgetBase() {
        ConstantLinkage linked = ConstantLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(14,
                        ConstantLinkage.constant(BranchSplitter.bootstrap(), MethodHandles.lookup(), "b", int.class,
                        2062158103978691835L, 1518848303), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Holds the outcome of linking one constant, either the value or the LinkageError raised.
     */
    private static final class ConstantLinkage {

        /**
         * 15 slots, for indices 0 through 14 used by the accessors. Any other index throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray(15);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first stored outcome stick. A thread that loses the race
            // returns the winner's entry, so all callers see one value even if linking ran twice.
            ConstantLinkage.cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return ConstantLinkage.cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is rethrown on every call and never retried.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes a bootstrap that must yield a CallSite whose target type equals arguments[2].
         * Errors pass through, and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, matching
                // the lookup and name passed in.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    // Invoking identity(type) converts the result to that type, so a value not
                    // convertible to it, such as a String for int.class, fails with
                    // ClassCastException, which is then wrapped below.
                    return MethodHandles.identity((Class) arguments[2]).invoke(made);
                }
            } catch (Error error) {
                // Errors, including the BootstrapMethodError thrown above, pass unchanged.
                // Everything else is wrapped, so callers only need to catch LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                // Defaults to IncompatibleClassChangeError and swaps in the matching error for
                // access, missing-method or missing-field exceptions. For example,
                // NoSuchMethodException becomes NoSuchMethodError with the same message.
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                // The cause is the underlying cause when there is one, or else the exception
                // itself.
                return (LinkageError) error;
            }
        }

        /**
         * Rethrows any throwable without a throws clause, since T is inferred as RuntimeException
         * at unconstrained call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
