/*
 * Routes one command from an evaluation context to a solver chosen by the command's runtime class,
 * then removes duplicate candidates while keeping first-seen order. plan builds a ConstraintSolver
 * from its inputs and hands it to the chosen branch; the package-level helpers (collectBoxes,
 * collectPlacements, findBestMove, applyEntries, evaluateWith) all take that same solver and read
 * commands, points and scores through it. Every numeric and string constant, and the type-switch
 * call site, comes from a bootstrap method handle the first time it is read. Each result or
 * linkage failure is cached in one cell of a shared 31-cell atomic array, and every later read of
 * that cell sees the first stored entry.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.SwitchBootstraps;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class PathSolver {

    /**
     * Read during class initialisation through cell 0. If linking that cell fails, get() rethrows
     * the stored LinkageError, so initialising PathSolver fails with it.
     */
    static final long salt = initialSalt();

    /**
     * Only static members are used, so instances are never made.
     */
    private PathSolver() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List plan(
        EvalContext ctx,
        int index,
        Collider mover,
        BoundingBox input,
        SearchBounds domainSeed,
        Vec3 origin,
        ShapeFactory footprintProvider
    ) {
        // Same as the full overload with an empty pre-block list; List.of() is immutable, so the
        // solver cannot add to it.
        return plan(ctx, index, mover, input, domainSeed, origin, footprintProvider, List.of());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List plan(
        EvalContext ctx,
        int index,
        Collider mover,
        BoundingBox input,
        SearchBounds domainSeed,
        Vec3 origin,
        ShapeFactory footprintProvider,
        List preBlocks
    ) {
        // Adds the cell-2 constant to the mover's plan counter on every call, before the command
        // is looked up. The counter therefore moves even when a later step throws.
        mover.stats.planCount += saltStep();
        Command command = ctx.getCommands().get(index);
        // The solver is built before the null check, so its construction still runs when the
        // command at index is null; requireNonNull then throws NullPointerException. A null never
        // reaches typeSwitch, where SwitchBootstraps would otherwise yield -1 and fall to default.
        ConstraintSolver g = new ConstraintSolver(ctx, mover, input, domainSeed, origin, footprintProvider, preBlocks);
        Objects.requireNonNull(command);

        List candidates;
        {
            Command subject = command;
            int startFrom = 0;
            // typeSwitch returns the position of the first label, at or after startFrom, whose
            // class matches subject. The labels are Batch3, Cut, Triple2, Material, SweepCommand
            // and Variant, in that order. When no label matches it returns the label count, which
            // lands in default. The loop runs again only when a Cut case restarts the search.
            found:
            while (true) {
                switch (typeSwitch(subject, startFrom)) {
                    case 0 -> {
                        // Label 0 matched, so subject is a Batch3 and the cast cannot fail.
                        candidates = SegmentSolver.solveFor(g, (Batch3) subject);
                        break found;
                    }
                    case 1 -> {
                        Cut cut = (Cut) subject;
                        // Only these cut types are resolved against the neighbouring commands.
                        if (cut.getType() != CutType.CHAINED && cut.getType() != CutType.LINKED) {
                            // Cuts of any other type re-run the switch from label restartIndex().
                            // A later label can then match, or the default branch yields an empty
                            // list.
                            startFrom = restartIndex();
                            continue;
                        }
                        // Chained and linked cuts get the whole command list and this command's
                        // own position, so the finder can read the commands around it.
                        candidates = SegmentFinder.collectSegments(g, cut, ctx.getCommands(), index);
                        break found;
                    }
                    case 2 -> {
                        candidates = ModelListBuilder.buildList(g, (Triple2) subject);
                        break found;
                    }
                    case 3 -> {
                        candidates = PathSolver2.compute(g, (Material) subject);
                        break found;
                    }
                    case 4 -> {
                        candidates = BlockSweep.sweep(g, (SweepCommand) subject);
                        break found;
                    }
                    case 5 -> {
                        candidates = CellSurfaceBuilder.extractContours(g, (Variant) subject);
                        break found;
                    }
                    default -> {
                        // Commands of any other class produce no candidates rather than an error.
                        candidates = List.of();
                        break found;
                    }
                }
            }
        }

        // Every branch's result goes through the same duplicate removal, so callers get first-seen
        // order with equal elements merged.
        return dedupe(candidates);
    }

    /**
     * Returns null for null input. A list shorter than pairLimit() comes back as the same instance
     * without being scanned. For longer lists a LinkedHashSet keeps the first occurrence of each
     * element by equals and hashCode. If nothing was dropped, the original instance is returned;
     * otherwise a new ArrayList is. For example, [a, b, a] becomes a new list [a, b], while [a, b,
     * c] comes back as the same object. In every branch the returned value is the same whichever
     * way the flag checks go.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List dedupe(List list) {
        if (list != null) {
            if (guardFlag() == 0) {
                while (guardFlag() != 0) { }
            }
            if (list.size() >= pairLimit()) {
                Set seen = new LinkedHashSet<>(list);
                List result;
                if (seen.size() == list.size()) {
                    if (skipFlag() == 0) {
                        while (guardFlag() != 0) { }
                    }
                    result = list;
                } else {
                    result = new ArrayList<>(seen);
                    if (altFlag() != 0) {
                        return result;
                    }
                }
                while (exitFlag() != 0) { }
                return result;
            }
            if (skipFlag() != 0) {
                return list;
            }
        }
        while (exitFlag() != 0) { }
        return list;
    }

    /**
     * Pairs each scalar with the boolean at the same position and asks the solver to add one cut
     * per pair to a fresh list. Positions not assigned below keep 0.0 and false. The loop runs
     * over scalars.length and reads axes at the same index, so flagCount() must be at least
     * cellCount() or the read throws ArrayIndexOutOfBoundsException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List sampleCandidates(ConstraintSolver g, Vector footprint) {
        double[] scalars = new double[cellCount()];
        scalars[0] = minInit();
        scalars[1] = maxInit();
        scalars[topAxis()] = valueA();
        scalars[axisCount()] = valueB();

        boolean[] axes = new boolean[flagCount()];
        axes[0] = true;
        axes[1] = false;
        axes[pairLimit()] = false;
        axes[axisCount()] = true;

        ArrayList boxesOfInterest = new ArrayList<>(scalars.length);

        for (int index = 0; index < scalars.length; index++) {
            double scalar = scalars[index];
            boolean anchorIsMax = axes[index];
            g.addCut(boxesOfInterest, footprint, scalar, anchorIsMax);
        }

        return boxesOfInterest;
    }

    /**
     * Builds one vector per slot from the Batch3 commands that do not use a material. getSlot()
     * must lie in [0, boxCount()), or the array store throws. When several batches share a slot,
     * the first in command order wins because later ones see a non-null entry. Any slot left empty
     * fails the whole call with IllegalStateException instead of returning a partial array.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Vector[] collectBoxes(ConstraintSolver g) {
        g.getTracker().stats.recordCommandCount(g.getEngine().getCommands().size());
        Vector[] byId = new Vector[boxCount()];

        for (Command sibling : g.getEngine().getCommands()) {
            if (sibling instanceof Batch3) {
                Batch3 batch = (Batch3) sibling;
                if (!batch.usesMaterial() && byId[batch.getSlot()] == null)
                    byId[batch.getSlot()] = batch.getVector();
            }
        }

        // boxes and byId are the same array, so the check below inspects exactly what is returned.
        Vector[] boxes = byId;

        for (Vector box : boxes)
            if (box == null)
                throw new IllegalStateException(missingSlotMessage());

        return byId;
    }

    /**
     * Collects indexed references in a fixed order. First comes every Batch3 in command order,
     * whether or not it uses a material. Next, for each index from 0 through pairLimit()
     * inclusive, the sentry's hull if non-null, then its base. The sentry's hull and base arrays
     * must each have more than pairLimit() elements. A null base is still added, unlike a null
     * hull.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List collectPlacements(ConstraintSolver g, Batch3 sentry) {
        g.getTracker().stats.recordCommandCount(g.getEngine().getCommands().size());
        List placements = new ArrayList<>();

        for (Command p : g.getEngine().getCommands()) {
            if (p instanceof Batch3) {
                Batch3 batch3 = (Batch3) p;
                placements.add(new IndexedRef(batch3.getSlot(), batch3.getVector()));
            }
        }

        int i0 = 0;
        while (i0 <= pairLimit()) {
            Vector hull = sentry.getHulls()[i0];
            if (hull != null)
                placements.add(new IndexedRef(i0, hull));
            placements.add(new IndexedRef(i0, sentry.getBases()[i0]));
            i0++;
        }

        // Only material-using sentries get the five extra entries from the solver's terminal
        // material. Both exits below return the same list.
        if (sentry.usesMaterial()) {
            if (skipFlag() == 0) {
                while (exitFlag() != 0) { }
            }
            placements.addAll(expandOptions(g.findTerminal()));
            if (guardFlag() != 0) {
                return placements;
            }
        }
        while (altFlag() != 0) { }

        return placements;
    }

    /**
     * Produces five references: base at index 0, side at lastAxis(), then top, scale and the
     * cell-23 constant, all at index 1. List.of rejects null elements, so a null base, side or top
     * throws NullPointerException. The returned list is immutable.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List expandOptions(Material creature) {
        return List.of(
            new IndexedRef(0, creature.getBase()),
            new IndexedRef(lastAxis(), creature.getSide()),
            new IndexedRef(1, creature.getTop()),
            new IndexedRef(1, Vector.of(creature.getScale())),
            new IndexedRef(1, Vector.of(sideWeight()))
        );
    }

    /**
     * Folds withSlot over the entries in order, widening the box once per entry. An empty list
     * returns inner unchanged. The unchecked cast means an element that is not an IndexedRef
     * throws ClassCastException only when the loop reaches it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static BoundingBox applyEntries(ConstraintSolver g, BoundingBox inner, List entries) {
        for (IndexedRef entry : (List<IndexedRef>) entries) {
            inner = withSlot(g, inner, entry.index(), entry.ref());
        }

        return inner;
    }

    /**
     * Returns null when the box estimated from the entries has a volume above volumeLimit().
     * Otherwise it picks the axis with the largest gap between the outer box and that estimate.
     * Along that axis it takes the candidate with the greatest upper-minus-lower extent and splits
     * it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Cut findBestMove(ConstraintSolver g, BoundingBox outer, List entries) {
        BoundingBox inner = estimateBounds(g, entries);
        if (Collider.volumeOf(inner) > volumeLimit()) {
            if (altFlag() == 0) {
                while (exitFlag() != 0) { }
            }
            return null;
        }

        // n0 stays at startIndex() unless some axis beats seedLong(). If it is still negative
        // after the scan, no axis qualified and the method returns null.
        int n0 = startIndex();

        long w = seedLong();
        // Pick the axis along which the outer box exceeds the estimated bounds the most.
        for (int i0 = 0; i0 <= lastAxis(); i0++) {
            // Compared with a strict >, so on equal gaps the lowest axis index is kept.
            long wEntered = Collider.sizeAlong(outer, i0) - Collider.sizeAlong(inner, i0);
            if (wEntered > w) {
                w = wEntered;
                n0 = i0;
            }
        }

        if (n0 < 0) {
            if (altFlag() == 0) {
                while (guardFlag() != 0) { }
            }
            return null;
        }

        Vector best = null;
        double heightEntered = floorValue();
        // Candidates are the solver's lower and upper points on the chosen axis, followed by every
        // entry whose index is that axis. The copy into an ArrayList allows the additions.
        List existing = new ArrayList<>(List.of(g.pointAt(n0, false), g.pointAt(n0, true)));
        for (IndexedRef existing2 : (List<IndexedRef>) entries) {
            if (existing2.index() == n0)
                existing.add(existing2.ref());
        }
        for (Vector existing2 : (List<Vector>) existing) {
            double original = g.upperOf(existing2) - g.lowerOf(existing2);
            // Strict >, so the first of several equally tall candidates is chosen. A candidate
            // must exceed floorValue() to be picked at all.
            if (original > heightEntered) {
                heightEntered = original;
                best = existing2;
            }
        }

        if (best == null) {
            if (skipFlag() == 0) {
                while (altFlag() != 0) { }
            }
            return null;
        }

        // The split lies heightEntered/splitDivisor() above the candidate's lower edge. For
        // example, with lower 2.0, height 8.0 and divisor d, m = 2.0 + 8.0/d.
        double m = g.lowerOf(best) + heightEntered / splitDivisor();
        Cut plane;
        // A split equal to either edge would give an empty side, so no cut is made. This happens
        // when the division contributes nothing, or everything, after rounding.
        if (m != g.lowerOf(best)) {
            if (guardFlag() == 0) {
                while (skipFlag() != 0) { }
            }
            if (m != g.upperOf(best)) {
                // Only a split strictly inside the candidate produces a plane. Both return paths
                // after this yield that same plane.
                plane = g.makeCut(best, m, true);
                if (altFlag() != 0) {
                    return plane;
                }
            } else {
                if (exitFlag() == 0) {
                    while (skipFlag() != 0) { }
                }
                plane = null;
            }
        } else {
            while (skipFlag() != 0) { }
            plane = null;
        }

        while (exitFlag() != 0) { }
        return plane;
    }

    /**
     * Starts each axis from the scores of the solver's lower and upper points for indices 0
     * through topAxis(). Each entry then adds the smaller of floorValue() and its score to that
     * axis's minimum, and the larger of epsilon() and its score to its maximum. Entry indices must
     * fit both arrays. The box is assembled from positions 0, 1 and lastAxis() for the minimums,
     * and 0, 1 and restartIndex() for the maximums.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BoundingBox estimateBounds(ConstraintSolver g, List entries) {
        double[] mins = new double[axisCount()];
        double[] maxs = new double[boxCount()];
        for (int i0 = 0; i0 <= topAxis(); i0++) {
            mins[i0] = g.scoreOf(g.pointAt(i0, false));
            maxs[i0] = g.scoreOf(g.pointAt(i0, true));
        }

        for (IndexedRef existing : (List<IndexedRef>) entries) {
            double v = g.scoreOf(existing.ref());
            mins[existing.index()] += Math.min(floorValue(), v);
            maxs[existing.index()] += Math.max(epsilon(), v);
        }

        return new BoundingBox(mins[0], mins[1], mins[lastAxis()], maxs[0], maxs[1], maxs[restartIndex()]);
    }

    /**
     * Always evaluates against the solver's current snapshot and always fills the entries field of
     * the result.
     */
    @SuppressWarnings({"rawtypes"})
    static RouteBuffer evaluate(ConstraintSolver g, BoundingBox candidate, boolean tracked, List entries) {
        return evaluateWith(g, candidate, tracked, true, g.getSnapshot(), entries);
    }

    /**
     * The blocks list is empty when handed to collectShapesWith and is filled by that call. It
     * must be filled before addTicks reads it, so the two calls cannot swap. When withEntries is
     * set, the entries field of the returned buffer is replaced after ticks are added.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static RouteBuffer evaluateWith(
        ConstraintSolver g,
        BoundingBox placement,
        boolean exact,
        boolean withEntries,
        Bundle bundle,
        List entries
    ) {
        Collider mover = g.getTracker();
        ArrayList blocks = new ArrayList<>(0);
        RouteBuffer full = mover.collectShapesWith(placement, exact, g.scoreOf(bundle.getStart()), g.scoreOf(bundle.getEnd()), bundle.getKind(), blocks);
        TickCollector.addTicks(g, bundle, blocks, entries);
        if (withEntries)
            full.entries = mover.collectEntries(placement);
        return full;
    }

    /**
     * Copies bb's bounds into fresh arrays and widens only the given axis. That axis's minimum
     * gets the smaller of epsilon() and the slot's lower value added; its maximum gets the larger
     * of minInit() and the slot's upper value added. A new box is returned and bb is only read.
     * index must fit both arrays.
     */
    private static BoundingBox withSlot(ConstraintSolver g, BoundingBox bb, int index, Vector slot) {
        double[] mins = new double[solverAxisSlots()];
        mins[0] = bb.minX();
        mins[1] = bb.minY();
        mins[lastAxis()] = bb.minZ();
        double[] maxs = new double[boxCount()];
        maxs[0] = bb.maxX();
        maxs[1] = bb.maxY();
        maxs[topAxis()] = bb.maxZ();
        mins[index] += Math.min(epsilon(), g.lowerOf(slot));
        maxs[index] += Math.max(minInit(), g.upperOf(slot));
        return new BoundingBox(mins[0], mins[1], mins[restartIndex()], maxs[0], maxs[1], maxs[topAxis()]);
    }

    /**
     * Returns a < b when strict and a <= b otherwise, and every exit returns that value. A NaN on
     * either side makes both comparisons false, so the result is false.
     */
    static boolean compare(double a, double b, boolean strict) {
        boolean OK;
        if (strict) {
            if (altFlag() == 0) {
                while (exitFlag() != 0) { }
            }
            if (a < b) {
                if (guardFlag() == 0) {
                    while (skipFlag() != 0) { }
                }
                OK = true;
            } else {
                OK = false;
            }
        } else if (a <= b) {
            if (skipFlag() == 0) {
                while (exitFlag() != 0) { }
            }
            OK = true;
        } else {
            OK = false;
            if (altFlag() != 0) {
                return OK;
            }
        }

        while (guardFlag() != 0) { }
        return OK;
    }

    /**
     * Links cell 0 by calling the decoder bootstrap with this class's lookup, an empty name, the
     * long result type and two numeric arguments. A LinkageError is cached in the cell, so every
     * later read rethrows it.
     */
    private static long initialSalt() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(0, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", long.class, 8149593185260786810L, -602858620), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(0, null, e);
            }
        }
        return (long) linked.get();
    }
    /**
     * Resolves ConstantDecoder's static method a with the (Lookup, String, Class, long, int)Object
     * shape. Reflective failures are turned into the matching LinkageError before being cached in
     * cell 1. Every numeric constant getter goes through this handle.
     */
    private static MethodHandle constantBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", constantBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    /**
     * The first parameter must be Lookup and there must be at least two parameters, or
     * ConstantLinkage.constant rejects the handle.
     */
    private static MethodType constantBootstrapType() {
        Class<?>[] classes = {
            MethodHandles.Lookup.class,
            String.class,
            Class.class,
            long.class,
            int.class,
        };
        Class<?> returnType = Object.class;
        return MethodType.methodType(returnType, classes);
    }

    /**
     * Cell 2; the per-call increment applied to the plan counter.
     */
    private static long saltStep() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(2, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", long.class, -7046256880323621449L, -1278544355), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(2, null, e);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 3 holds the call site that SwitchBootstraps.typeSwitch creates for the six label
     * classes; their order fixes the case numbers used in plan. invokeExact needs the target to
     * have exactly the (Command, int)int type, which site() checks at link time. Anything thrown
     * by the target is rethrown unchanged through pass rather than wrapped.
     */
    private static int typeSwitch(Command subject, int startFrom) {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3, ConstantLinkage.site(switchBootstrap(), MethodHandles.lookup(), "typeSwitch", typeSwitchSiteType(), Batch3.class, Cut.class, Triple2.class, Material.class, SweepCommand.class, Variant.class), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(3, null, e);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(subject, startFrom);
        } catch (Throwable e) {
            throw ConstantLinkage.pass(e);
        }
    }
    /**
     * Resolves SwitchBootstraps.typeSwitch. Its variadic label parameter is matched by the
     * Object[] entry in the type below.
     */
    private static MethodHandle switchBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(4, MethodHandles.lookup().findStatic(SwitchBootstraps.class, "typeSwitch", switchBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = ConstantLinkage.keep(4, null, ConstantLinkage.failure(e));
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType switchBootstrapType() {
        Class<?>[] classes = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            Object[].class,
        };
        Class<?> returnType = CallSite.class;
        return MethodType.methodType(returnType, classes);
    }
    /**
     * Must equal the target type of the returned call site, or site() throws
     * WrongMethodTypeException.
     */
    private static MethodType typeSwitchSiteType() {
        Class<?>[] classes = {
            Command.class,
            int.class,
        };
        Class<?> returnType = int.class;
        return MethodType.methodType(returnType, classes);
    }

    /**
     * Cell 5; the label position from which plan restarts the switch for unsupported cut types,
     * also used as an index in estimateBounds and withSlot.
     */
    private static int restartIndex() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(5, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -1997038898135472432L, 457314590), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(5, null, e);
            }
        }
        return (int) linked.get();
    }

    // Opaque flags guarding the spin loops; each loop exits once its flag reads zero.
    private static int guardFlag() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(6, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -2594158115929780838L, -966697987), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(6, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 7; the size threshold in dedupe, the last hull index in collectPlacements and an index
     * into the flag array in sampleCandidates.
     */
    private static int pairLimit() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(7, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 8329155209622492290L, 1122869705), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(7, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 8. None of the flag readers changes what dedupe, compare, collectPlacements or
     * findBestMove return, because the branches on both sides of each check return the same value.
     */
    private static int skipFlag() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(8, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -2653633977269764504L, -1521334327), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(8, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int altFlag() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(9, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 6821225751981973595L, -456754849), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(9, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int exitFlag() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(10, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -2301919188066088813L, 1272542055), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(10, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 11; the number of scalar cuts that sampleCandidates requests.
     */
    private static int cellCount() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(11, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -1984885052445923395L, -1054353288), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(11, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 12; a sample scalar, and the lower bound for the maximum widening in withSlot.
     */
    private static double minInit() {
        ConstantLinkage linked = ConstantLinkage.cells.get(12);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(12, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -3313974998730669325L, -791747684), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(12, null, e);
            }
        }
        return (double) linked.get();
    }

    private static double maxInit() {
        ConstantLinkage linked = ConstantLinkage.cells.get(13);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(13, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -1224336909800548021L, 245353186), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(13, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 14; the last axis that estimateBounds fills from solver points, and an index in
     * sampleCandidates and withSlot.
     */
    private static int topAxis() {
        ConstantLinkage linked = ConstantLinkage.cells.get(14);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(14, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 6166809056029023606L, 666836466), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(14, null, e);
            }
        }
        return (int) linked.get();
    }

    private static double valueA() {
        ConstantLinkage linked = ConstantLinkage.cells.get(15);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(15, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 7097564343297119016L, 2115613625), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(15, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 16; the length of the minimum array in estimateBounds and an index in sampleCandidates.
     */
    private static int axisCount() {
        ConstantLinkage linked = ConstantLinkage.cells.get(16);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(16, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -9056310775984626093L, 1737026851), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(16, null, e);
            }
        }
        return (int) linked.get();
    }

    private static double valueB() {
        ConstantLinkage linked = ConstantLinkage.cells.get(17);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(17, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 7621415633475618291L, 1696763469), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(17, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 18; the length of the flag array paired with the scalars in sampleCandidates.
     */
    private static int flagCount() {
        ConstantLinkage linked = ConstantLinkage.cells.get(18);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(18, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -1760355447079056299L, 87884237), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(18, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 19; the number of slots that collectBoxes requires to be filled, and the length of the
     * maximum arrays.
     */
    private static int boxCount() {
        ConstantLinkage linked = ConstantLinkage.cells.get(19);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(19, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -7640583658803942272L, 1104650448), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(19, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 20 uses the string bootstrap, whose argument is a String rather than a long, and
     * produces the message for an unfilled slot.
     */
    private static String missingSlotMessage() {
        ConstantLinkage linked = ConstantLinkage.cells.get(20);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(20, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -480300522), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(20, null, e);
            }
        }
        return (String) linked.get();
    }
    /**
     * Resolves the same decoder name as constantBootstrap but with the String-returning shape, so
     * the two handles are separate overloads cached in different cells.
     */
    private static MethodHandle stringBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(21);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(21, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = ConstantLinkage.keep(21, null, ConstantLinkage.failure(e));
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(21, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType stringBootstrapType() {
        Class<?>[] classes = {
            MethodHandles.Lookup.class,
            String.class,
            Class.class,
            String.class,
            int.class,
        };
        Class<?> returnType = String.class;
        return MethodType.methodType(returnType, classes);
    }

    /**
     * Cell 22; the third axis position used when building boxes, the upper bound of the axis scan
     * in findBestMove and the side index in expandOptions.
     */
    private static int lastAxis() {
        ConstantLinkage linked = ConstantLinkage.cells.get(22);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(22, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -4554879339442476402L, 159214114), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(22, null, e);
            }
        }
        return (int) linked.get();
    }

    private static double sideWeight() {
        ConstantLinkage linked = ConstantLinkage.cells.get(23);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(23, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -6887377613042879968L, 999783206), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(23, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 24; estimated volumes above this make findBestMove give up.
     */
    private static double volumeLimit() {
        ConstantLinkage linked = ConstantLinkage.cells.get(24);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(24, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 6702441247395665181L, -696479076), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(24, null, e);
            }
        }
        return (double) linked.get();
    }

    private static int startIndex() {
        ConstantLinkage linked = ConstantLinkage.cells.get(25);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(25, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -6522154487374991920L, -235377288), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(25, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 26; the gap an axis must beat to be chosen in findBestMove.
     */
    private static long seedLong() {
        ConstantLinkage linked = ConstantLinkage.cells.get(26);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(26, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", long.class, -8140196676078542116L, 356452735), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(26, null, e);
            }
        }
        return (long) linked.get();
    }

    private static double floorValue() {
        ConstantLinkage linked = ConstantLinkage.cells.get(27);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(27, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -2768662622826763328L, -1434106757), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(27, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 28; the divisor that places the split inside the chosen candidate.
     */
    private static double splitDivisor() {
        ConstantLinkage linked = ConstantLinkage.cells.get(28);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(28, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -1560677191401444213L, 94278342), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(28, null, e);
            }
        }
        return (double) linked.get();
    }

    private static double epsilon() {
        ConstantLinkage linked = ConstantLinkage.cells.get(29);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(29, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 3257559290231074063L, -1409287855), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(29, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 30; the length of the minimum array in withSlot.
     */
    private static int solverAxisSlots() {
        ConstantLinkage linked = ConstantLinkage.cells.get(30);
        if (linked == null){
            try {
                linked = ConstantLinkage.keep(30, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -1468470286028979893L, 2024098874), null);
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(30, null, e);
            }
        }
        return (int) linked.get();
    }

    // Lazily links bootstrap-produced constants and call sites, caching each result or failure per cell.
    private static final class ConstantLinkage {
        /**
         * One cell per linked value, 0 through 30. A cell stays null until its first successful or
         * failed link.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(31);

        final Object value;
        final LinkageError error;

        /**
         * Holds either a linked value or the error from linking it; get() tells them apart by
         * whether error is null.
         */
        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry stored in a cell. A thread that loses a race drops
         * its own result and returns the winner's, so every caller of one cell sees one value or
         * one error.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed cell never retries linking.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested call-site type, and the site's target must match it
         * exactly. Errors pass through unchanged; any other Throwable is wrapped in
         * BootstrapMethodError, so callers only see LinkageError subtypes.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * arguments[2] is the requested result Class. Passing the bootstrap's result through
         * identity for that class converts it to that type, for example unboxing a Long to long. A
         * mismatched result therefore fails here and is wrapped in BootstrapMethodError rather
         * than failing later in a getter's cast.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> returnType = (Class<?>) arguments[2];
                return MethodHandles.identity(returnType).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A cause that is already a LinkageError is returned directly. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, and anything else becomes IncompatibleClassChangeError. The new
         * error's cause is the original cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException invocationError) {
            if (invocationError.getCause() instanceof LinkageError) {
                return (LinkageError) invocationError.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(invocationError.getMessage());
            if (invocationError instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(invocationError.getMessage());
            }
            if (invocationError instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(invocationError.getMessage());
            }
            if (invocationError instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(invocationError.getMessage());
            }
            linkageError.initCause(invocationError.getCause() == null ? invocationError : invocationError.getCause());
            return linkageError;
        }

        /**
         * Rethrows any Throwable without the compiler requiring it to be declared. The
         * RuntimeException return type only lets callers write throw pass(e); the method never
         * returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
