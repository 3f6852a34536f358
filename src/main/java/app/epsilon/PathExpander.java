/*
 * Expands one PredictionPlayer node into branch steps and tells whether that node can still be
 * expanded. expandInto asks the StepResult filter for first steps and settles the node through the
 * MoveResolver. It then expands the node itself, plus one copy for each extra first step, through
 * StateTransitions. Last, it stamps every newly added branch with a cost taken from the parent
 * PathCost. getPath runs that expansion into a fresh list and unwraps each branch into its player.
 * The integers read by the cachedValue methods are linked once per process and shared by all
 * instances, and the spin loops on them assign no result.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/// A [PathSource] that expands a session's move into path branches through its [MoveResolver] context.
final class PathExpander implements PathSource {
    /**
     * The node being expanded; expandInto clears its spatialIndex and writes physics steps into
     * its copies.
     */
    private final PredictionPlayer node;
    private final DirectionInput vertexSet;
    private final ConstantLinker edgeSet;
    private final World startRef;
    /**
     * When null, expandInto gets no first steps and marks its branches unfiltered, and isTerminal
     * reports false.
     */
    private final StepResult filter;
    /**
     * reverse and strict are passed unchanged to every StateTransitions.expandBranches call.
     */
    private final boolean reverse;
    private final boolean strict;
    /**
     * May be null; expandInto then stamps null as the cost of every branch it adds.
     */
    private final PathCost parentPath;
    final MoveResolver context;

    PathExpander(
        final MoveResolver context,
        final PredictionPlayer node, final DirectionInput vertexSet, final ConstantLinker edgeSet,
        final World startRef, final StepResult filter, final boolean reverse,
        final boolean strict,
        final PathCost parentPath
    ) {
        // Only context is checked for null; every other argument may be null and is stored as
        // given.
        this.context = Objects.requireNonNull(context);
        this.node = node;
        this.vertexSet = vertexSet;
        this.edgeSet = edgeSet;
        this.startRef = startRef;
        this.filter = filter;
        this.reverse = reverse;
        this.strict = strict;
        this.parentPath = parentPath;
    }

    /// Returns true only when a filter is present and every check on the session's physics state passes.
    /// The cachedValue loops only spin until the linked constant reads zero.
    /**
     * The trajectory the expanded move starts on: the one point of the node's base, tagged with
     * the node's pending move when that is a single value (so PathSolution.matchesCurrent can tell
     * it is still the current one), untagged otherwise.
     */
    final Series target() {
        NodeState physics = node.physics;
        double[] xs = {physics.baseX};
        double[] ys = {physics.baseY};
        double[] zs = {physics.baseZ};
        Either pending = physics.pendingMove;
        if (pending != null && pending.isFloat()) {
            return new SortedPointSet(xs, ys, zs, new float[]{pending.floatValue()}, pending);
        }
        return new SortedPointSet(xs, ys, zs, null, null);
    }

    final boolean isTerminal() {
        NodeState physics = node.physics;
        boolean result;
        // The labelled block gives a single exit for the false case, which may return early before
        // the final wait on cachedValue3.
        checks: {
            if (filter != null) {
                if (cachedValue0() == 0) {
                    while (cachedValue1() != 0) {
                    }
                }
                // Every condition must hold in order: filter present, canApply true, no
                // spatialIndex, physics not locked and not settled. Any failure falls through to
                // the false branch.
                if (ConstantTable.canApply(physics, edgeSet, startRef)) {
                    if (cachedValue2() == 0) {
                        while (cachedValue1() != 0) {
                        }
                    }
                    if (node.spatialIndex == null) {
                        if (cachedValue2() == 0) {
                            while (cachedValue0() != 0) {
                            }
                        }
                        if (!physics.isLocked()) {
                            if (cachedValue3() == 0) {
                                while (cachedValue0() != 0) {
                                }
                            }
                            if (!physics.isSettled()) {
                                if (cachedValue3() == 0) {
                                    while (cachedValue1() != 0) {
                                    }
                                }
                                result = true;
                                break checks;
                            }
                        }
                    }
                }
            }
            // Here result is false. It returns at once when cachedValue2 is nonzero, and otherwise
            // falls to the trailing loop.
            result = false;
            if (cachedValue2() != 0) {
                return result;
            }
        }
        while (cachedValue3() != 0) {
        }
        return result;
    }

    @Override
    public List getPath() {
        // The initial capacity comes from the linked constant; the list still grows as needed.
        var expanded = new ArrayList(cachedValue4());
        this.expandInto(expanded);
        // Sized from the expansion, so the output keeps the same order as the branches and has one
        // player per branch.
        var list = new ArrayList(expanded.size());
        // Every branch value must be an PredictionPlayer, otherwise the cast throws ClassCastException.
        for (var branch : (List<BranchStep>) expanded) list.add((PredictionPlayer) branch.value());
        return list;
    }

    final void expandInto(List branches) {
        // Cleared before anything else, so a later isTerminal on this node passes its spatialIndex
        // check.
        node.spatialIndex = null;

        // Holds one list entry per resolved first step. Only entries from index 1 onward get a
        // copied node below.
        List<NodeState> firstSteps;
        if (filter == null) {
            if (cachedValue0() == 0) {
                while (cachedValue1() != 0) {
                }
            }
            firstSteps = List.of();
        } else {
            firstSteps = filter.resolveMove(node, vertexSet, edgeSet, startRef, context);
        }

        // Settlement runs after resolveMove and before any branch is expanded, so expansion sees
        // the settled node.
        context.settleStep(node, startRef);

        // Remembers where this call's branches begin, so that only they get the cost stamp at the
        // end.
        int size = branches.size();
        // This ends up true exactly when a filter is present, whatever the spin loops do.
        boolean filtered;
        flag: {
            if (filter != null) {
                if (cachedValue1() == 0) {
                    while (cachedValue1() != 0) {
                    }
                }
                filtered = true;
            } else {
                filtered = false;
                if (cachedValue3() != 0) {
                    break flag;
                }
            }
            while (cachedValue0() != 0) {
            }
        }
        // The original node is expanded first, using the filter-derived flag.
        StateTransitions.expandBranches(node, reverse, filtered, strict, branches);
        // Each extra first step gets its own copy of the node with that step added to the copy's
        // physics. The copy is always expanded as filtered. For example, three first steps give
        // two copies, for indices 1 and 2.
        for (int i = 1; i < firstSteps.size(); ++i) {
            var s = node.copy();
            s.physics.addNode(firstSteps.get(i));

            StateTransitions.expandBranches(s, reverse, true, strict, branches);
        }

        PathCost cost;
        // Works out the cost: parentPath.markFixed() when a parent exists and at least one first
        // step was resolved, otherwise parentPath itself, which may be null. Every labelled break
        // leads to one of those two assignments.
        settled: {
            kept: {
                unchanged: {
                    if (parentPath != null) {
                        if (cachedValue3() == 0) {
                            while (cachedValue2() != 0) {
                            }
                        }
                        // With a parent but no first steps, control reaches cost = parentPath
                        // either by break unchanged or by falling through.
                        if (!firstSteps.isEmpty()) {
                            cost = parentPath.markFixed();
                            if (cachedValue3() != 0) {
                                break settled;
                            }
                            break kept;
                        }
                        if (cachedValue0() != 0) {
                            break unchanged;
                        }
                    }
                    while (cachedValue2() != 0) {
                    }
                }
                cost = parentPath;
            }
            while (cachedValue2() != 0) {
            }
        }
        // Copied into a local so the loop below uses one value for every branch.
        var resolvedCost = cost;
        // Only indices from size onward are touched, so branches already in the list keep their
        // cost. For example, with two branches present and three added, indices 2 to 4 receive
        // resolvedCost.
        for (int i = size; i < branches.size(); ++i) ((PredictionPlayer) ((BranchStep) branches.get(i)).value()).entityCache = resolvedCost;
    }

    /**
     * Slot 5 is linked on first use. A LinkageError is stored, so every later call rethrows it
     * rather than retrying.
     */
    private static int cachedValue4() {
        CallCache ka = CallCache.cells.get(5);
        if (ka == null) {
            try {
                Object liveValue = CallCache.constant(PathExpander.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -9035372663623214185L, 1765558415);
                ka = CallCache.keep(5, liveValue, null);
            }
            catch (LinkageError e) {
                ka = CallCache.keep(5, null, e);
            }
        }
        return (int)ka.get();
    }

    /**
     * Slot 1 caches the handle to the static Bootstraps.a that all five constants share.
     * Reflective failures become LinkageErrors through failure so they can be stored and rethrown.
     */
    private static MethodHandle bootstrapHandle() {
        CallCache keepAlive = CallCache.cells.get(1);
        if (keepAlive == null) {
            try {
                keepAlive = CallCache.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", PathExpander.bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                keepAlive = CallCache.keep(1, null, CallCache.failure(e));
            }
            catch (LinkageError e) {
                keepAlive = CallCache.keep(1, null, e);
            }
        }
        return (MethodHandle)keepAlive.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap takes a Lookup, a name, a result class, a long and an int, and returns an
        // Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE);
    }

    /**
     * The slot mapping is cachedValue0 to 0, cachedValue1 to 2, cachedValue2 to 3, cachedValue3 to
     * 4 and cachedValue4 to 5; slot 1 is kept for the bootstrap handle.
     */
    private static int cachedValue0() {
        CallCache ka = CallCache.cells.get(0);
        if (ka == null) {
            try {
                Object liveValue = CallCache.constant(PathExpander.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -5537782120929951210L, -374520990);
                ka = CallCache.keep(0, liveValue, null);
            }
            catch (LinkageError e) {
                ka = CallCache.keep(0, null, e);
            }
        }
        return (int)ka.get();
    }

    private static int cachedValue1() {
        CallCache ka = CallCache.cells.get(2);
        if (ka == null) {
            try {
                Object liveValue = CallCache.constant(PathExpander.bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, 6880620915898634263L, -1068468024);
                ka = CallCache.keep(2, liveValue, null);
            }
            catch (LinkageError e) {
                ka = CallCache.keep(2, null, e);
            }
        }
        return (int)ka.get();
    }

    private static int cachedValue2() {
        CallCache ka = CallCache.cells.get(3);
        if (ka == null) {
            try {
                Object liveValue = CallCache.constant(PathExpander.bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, 3570511620380196785L, 2035996630);
                ka = CallCache.keep(3, liveValue, null);
            }
            catch (LinkageError e) {
                ka = CallCache.keep(3, null, e);
            }
        }
        return (int)ka.get();
    }

    private static int cachedValue3() {
        CallCache ka = CallCache.cells.get(4);
        if (ka == null) {
            try {
                Object liveValue = CallCache.constant(PathExpander.bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 9003862477960308600L, 676241998);
                ka = CallCache.keep(4, liveValue, null);
            }
            catch (LinkageError e) {
                ka = CallCache.keep(4, null, e);
            }
        }
        return (int)ka.get();
    }

    /**
     * A write-once cell holding either a linked value or the LinkageError from linking it.
     */
    private static final class CallCache {
        /**
         * Six slots, indexed 0 to 5, match the six slot numbers used by the methods above.
         */
        static final AtomicReferenceArray<CallCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallCache keep(final int slot, final Object value, final LinkageError error) {
            // compareAndSet lets only the first writer fill a slot. Re-reading the slot makes
            // racing threads all return that same cell, even if they computed different values.
            CallCache.cells.compareAndSet(slot, null, new CallCache(value, error));
            return CallCache.cells.get(slot);
        }

        Object get() {
            // A stored error is thrown on every get, so a failed link stays failed for the life of
            // the process.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and accepts the result only when it is a CallSite whose target
         * type equals args[2]. Errors pass through as they are, and any other throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite s)) {
                    throw new ClassCastException();
                }
                if (!s.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first, before it
                // is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object result = bootstrap.invokeWithArguments(args);
                // Runs the result through an identity handle of the requested class, args[2],
                // which converts it. For Integer.TYPE this unboxes and fails when the result does
                // not fit an int.
                return MethodHandles.identity((Class<?>)args[2]).invoke(result);
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError: a LinkageError cause is returned
         * directly, otherwise the matching IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError is built, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the original exception's cause when it has one, otherwise to the
            // exception itself.
            result.initCause((e.getCause() == null) ? e : e.getCause());
            return result;
        }

        /**
         * Rethrows any throwable without declaring it, because the unchecked cast to T is erased
         * at runtime.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
