/*
 * Turns one placement pose into a list of cuts, or into null when a stage rejects the pose.
 * collectHitsIn runs up to two stages, chosen by the trace mode. The edge trace boxes the pose,
 * may hollow it through EdgeClearance, asks PathSolver for a route mask and lets markBlocked
 * render obstacle faces. The direct stage scans occupied grid cells in tryDirectHit and splits
 * against a wall cell with emitSplit. In either stage an oversized volume falls back to
 * addClosestHit, which adds one cut on the widest corner vector. Each constant the methods read is
 * resolved once through ConstantBootstrap and cached, value or failure, in a shared Linkage slot.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Builds the list of cuts for a single placement pose.
 */
final class BeamTracer {
    /**
     * Holds only static methods, and the private constructor keeps the type from being
     * instantiated.
     */
    private BeamTracer() {
    }

    /**
     * Collects this pose's hits.
     *
     * @return the collected hits, or {@code null} if none could be found.
     */
    static List collectHits(
            ConstraintSolver solver,
            BoxTraceRequest input
    ) {
        // Unpacks the request's bundle, pose and mode and delegates, so the result is null exactly
        // when collectHitsIn returns null.
        return collectHitsIn(
                solver,
                input.bundle(),
                input.pose(),
                input.mode()
        );
    }

    /**
     * As {@link #collectHits(ConstraintSolver, BoxTraceRequest)} but with the placement's parts given
     * separately.
     */
    static List collectHitsIn(
            ConstraintSolver solver,
            Bundle bundle,
            ExpressionBox input,
            TraceMode mode
    ) {

        // Shared accumulator that every stage below appends cuts to, returned as is on success; a
        // null return discards whatever was already added.
        List edgeLists = new ArrayList<>();

        // The edge-trace stage runs for every mode except NONE, and NONE goes straight to the
        // direct stage further down.
        if (mode != TraceMode.NONE) { // edge-trace
            // Guard loop over the linked constants
            if (flowGuard() == 0) {
                // Guard values are cached linked constants and the loop body is empty, so this
                // loop either exits on its first test or never does; it does not touch the cuts.
                while (loopGuard() != 0) {
                }
            }

            // Box corners are the lower bounds of the primary vectors on axes 0, 1 and
            // thirdSlot(), and the upper bounds of the secondary vectors on axes 0, 1 and
            // thirdAxis().
            BoundingBox box = new BoundingBox(
                    solver.lowerOf(input.getPrimary(0)),
                    solver.lowerOf(input.getPrimary(1)),
                    solver.lowerOf(input.getPrimary(thirdSlot())),
                    solver.upperOf(input.getSecondary(0)),
                    solver.upperOf(input.getSecondary(1)),
                    solver.upperOf(input.getSecondary(thirdAxis())));
            double volume = Collider.volumeOf(box);
            // The test is strict, so a volume equal to the threshold takes the normal path.
            if (volume > volumeThreshold()) { // Large boxes only get the closest hit
                // For an oversized box only addClosestHit runs, so hollowing, the mask and the
                // direct stage are never reached, and failing to pick a vector becomes a null
                // result.
                if (addClosestHit(solver, input, edgeLists)) {
                    // Same cached-guard check as above; it leaves the list untouched.
                    if (branchGuard() == 0) {
                        while (skipGuard() != 0) {
                        }
                    }
                    return edgeLists;
                }
                return null;
            }

            // SINGLE skips hollowing, and any other non-NONE mode hollows.
            boolean hollow = mode != TraceMode.SINGLE; // do hollowing
            // Stays false unless the clearance check reports FLIPPED, so it is always false
            // without hollowing.
            boolean fast = false;

            if (hollow) {
                if (branchGuard() == 0) {
                    while (flowGuard() != 0) {
                    }
                }
            }
            // The spin check runs whenever hollowing is on, or when loopGuard() reads zero.
            if (hollow || loopGuard() == 0) {
                while (branchGuard() != 0) {
                }
            }

            if (hollow) {
                final var clearance =
                        EdgeClearance.clearanceAlongAxis(solver, bundle, input, edgeLists);

                // A REJECTED clearance aborts the whole trace with null, FLIPPED switches the mask
                // to its fast mode, and any other verdict continues with fast left false.
                if (clearance == ClipResult.REJECTED) {
                    if (branchGuard() == 0) {
                        while (loopGuard() != 0) {
                        }
                    }
                    return null;
                }
                fast = clearance == ClipResult.FLIPPED;
            }
            // PathSolver receives the pose box computed above, both flags and the shared list.
            final RouteBuffer mask = PathSolver.evaluateWith(solver,
                    box, fast, hollow, bundle, edgeLists);
            // Face cuts need the finished mask, so markBlocked must follow evaluateWith.
            markBlocked(solver, mask, input, edgeLists);
        }

        // The direct stage runs for NONE and ALL. After a successful edge trace, ALL adds its
        // direct cuts to the same list, while SINGLE and other modes skip it.
        if (mode == TraceMode.NONE || mode == TraceMode.ALL) {
            if (mode == TraceMode.NONE || skipGuard() == 0) {
                while (flowGuard() != 0) {
                }
            }
            // A false result only comes from a failed oversized-volume fallback, and it throws
            // away the edge-trace cuts by returning null.
            if (!tryDirectHit(solver, input, edgeLists))
                return null;
        }

        // Reached when no stage rejected the pose; the list may be empty.
        return edgeLists;
    }

    /** Per-axis iteration order. */
    private static final int[] ORDER;

    static {
        // Array length is the linked axis count. Slots 0 and 1 map to themselves, slot thirdSlot()
        // maps to thirdAxis(), and any slot not assigned keeps the default 0. Each for-each over
        // axes in this class uses this order.
        int[] order = new int[axisCount()];
        order[0] = 0;
        order[1] = 1;
        order[thirdSlot()] = thirdAxis();
        ORDER = order;
    }

    /**
     * Emits the cuts for every mask cell not visible from the pose's corners, and for every
     * entry of the mask.
     */
    static void markBlocked(
            ConstraintSolver solver,
            RouteBuffer mask,
            ExpressionBox input,
            List edgeLists
    ) {
        // Visibility is computed once per call from the mask and both corner vector arrays, then
        // queried by cell index in every axis pass.
        final SurfaceVisibility reach = SurfaceVisibility.create(
                solver,
                mask,
                input.primaries(),
                input.secondaries());

        // Each pass pairs the axis's primary and secondary vectors with the faces collected for
        // that axis.
        for (int axis1 : ORDER) {
            final Vector primary = input.getPrimary(axis1);
            final Vector secondary = input.getSecondary(axis1);
            // An axis is skipped only when both its primary and secondary read the skip indices.
            if (primary.index() == skippedPrimaryTag()
                    && secondary.index() == skippedSecondaryTag())
                continue;

            // Mask cells not visible from the corners
            for (int index = 0; index < mask.size(); index++) {
                // Visible cells need no cuts, so only hidden cells contribute wall faces. An upper
                // face is cut against the primary vector and a lower face against the secondary.
                if (reach.isVisible(index))
                    continue;

                // Wall faces touching it
                for (final ObstacleFace bounds :
                        (List<ObstacleFace>) ObstacleFace.collectBoxes(solver.getTracker(), mask, index, axis1))
                    bounds.render(solver, edgeLists, bounds.isUpper() ? primary : secondary);
            }

            // Edges of the mask entries
            for (int index = 0; index < mask.entries.size(); index++) {
                // Entry edges are rendered for every entry regardless of visibility, with the same
                // upper-to-primary pairing as the box faces.
                for (final ObstacleFace bounds :
                        (List<ObstacleFace>) ObstacleFace.collectEdges(mask, index, axis1))
                    bounds.render(solver, edgeLists, bounds.isUpper() ? primary : secondary);
            }
        }
    }

    /**
     * Checks the cells the pose covers and cuts against the first occupied cell outside the hole.
     *
     * @return {@code false} only if the fallback could not add a closest hit.
     */
    private static boolean tryDirectHit(ConstraintSolver solver, ExpressionBox input, List edgeLists) {
        // Block states are read through the solver's tracker, and continuous bounds become cell
        // indices through its grid.
        final Collider tracker = solver.getTracker();
        final BlockGrid blocks = tracker.getGrid();

        // Lower arrays take their length from lowerAxisCount() and upper arrays from axisCount(),
        // so every ORDER entry must be a valid index in both.
        final int[] entityLower = new int[lowerAxisCount()], entityUpper = new int[axisCount()];

        // Cell volume starts at cellStep() and multiplies in one factor per axis. Each factor is
        // at least minAxisCells(), so an axis whose upper cell falls below its lower one still
        // counts that minimum.
        double cellVolume = cellStep();
        for (int axis : ORDER) {
            entityLower[axis] = blocks.cellFloor(solver.lowerOf(input.getPrimary(axis)));
            entityUpper[axis] = blocks.cellCeil(solver.upperOf(input.getSecondary(axis)));
            // The difference is taken in long so extreme cell indices cannot overflow int. For
            // example, lower 2 and upper 5 give the factor max(minAxisCells(), 3 +
            // cellSpanExtra()).
            cellVolume *= (double) Math.max(minAxisCells(), (long) entityUpper[axis] - entityLower[axis] + cellSpanExtra());
        }
        // An exact match with emptyVolume() means there is nothing to scan, so the pose passes
        // without cuts.
        if (cellVolume == emptyVolume()) {
            if (skipGuard() == 0) {
                while (flowGuard() != 0) {
                }
            }
            return true;
        }

        // Too many cells to scan, so the pose falls back to a single closest-hit cut, and that
        // cut's success becomes the result.
        if (cellVolume > directVolumeLimit()) {
            if (branchGuard() == 0) {
                while (skipGuard() != 0) {
                }
            }
            return addClosestHit(solver, input, edgeLists);
        }

        // Hole bounds use the inner extremes: the floor of each primary's upper bound and the
        // ceiling of each secondary's lower bound.
        final int[] holeLower = new int[lowerAxisCount()], holeUpper = new int[axisCount()];
        for (int axis : ORDER) {
            holeLower[axis] = blocks.cellFloor(solver.upperOf(input.getPrimary(axis)));
            holeUpper[axis] = blocks.cellCeil(solver.lowerOf(input.getSecondary(axis)));
        }

        // Holds the first occupied cell outside the hole in scan order, or null while none has
        // been seen.
        int[] wall = null;

        // Scans the inclusive cell ranges with x outermost and the depthIndex() axis innermost, so
        // the remembered wall is the first outside cell by lowest x, then y, then depth.
        for (int ix = entityLower[0]; ix <= entityUpper[0]; ix++)
            for (int iy = entityLower[1]; iy <= entityUpper[1]; iy++)
                for (int iz = entityLower[depthIndex()]; iz <= entityUpper[depthIndex()]; iz++) {
                    // Any state other than the linked air value counts as occupied.
                    if (BlockCell.STATE.at(tracker, ix, iy, iz) != airState()) {
                        // A fresh array is made for each occupied cell, because the first one may
                        // be kept as the wall.
                        final int[] cell = new int[cellLength()];
                        cell[0] = ix;
                        cell[1] = iy;
                        cell[cornerSlots()] = iz;

                        // Is the occupied cell inside the hole bounds?
                        boolean inHole = true;
                        // A cell is in the hole only if it lies within holeLower to holeUpper,
                        // inclusive, on every ORDER axis.
                        for (int axis : ORDER)
                            if (cell[axis] < holeLower[axis] || cell[axis] > holeUpper[axis]) {
                                inHole = false;
                                break;
                            }

                        // One occupied cell inside the hole ends the scan with success and no
                        // cuts, even if a wall cell was already found.
                        if (inHole) return true;

                        // Remember the first occupied cell outside the hole
                        if (wall == null)
                            wall = cell;
                    }
                }

        // A split happens only when walls were seen and no occupied cell lay in the hole.
        if (wall != null) {
            if (branchGuard() == 0) {
                while (skipGuard() != 0) {
                }
            }
            emitSplit(solver, input, blocks, wall, holeLower, holeUpper, edgeLists);
            // Both outcomes of this guard return true, so the split cuts stand whatever it reads.
            if (flowGuard() != 0)
                return true;
        }

        // No occupied cell outside the hole
        while (loopGuard() != 0) {
        }
        return true;
    }

    /**
     * Cuts off the wall cell on every axis where it lies outside the hole bounds.
     */
    static void emitSplit(
            ConstraintSolver solver, ExpressionBox input, BlockGrid blocks,
            int[] wall,
            int[] holeLower,
            int[] holeUpper,
            List edgeLists) {
        // Axes where the wall lies inside the hole range get no cut, so a wall that is outside on
        // one axis yields one cut.
        for (int axis : ORDER) {
            // Below the hole: cut the primary side just past the wall cell
            if (wall[axis] < holeLower[axis]) {
                // Example: holeLower 3 and wall 1 give a primary cut at 1 + cellStep(), just
                // beyond the wall cell. The flag is fixed true here, while the secondary side
                // takes it from the grid.
                solver.addCut(edgeLists,
                        input.getPrimary(axis),
                        wall[axis] + cellStep(),
                        true);
            }
            // Above the hole: cut the secondary side at the wall cell
            else if (wall[axis] > holeUpper[axis])
                solver.addCut(edgeLists,
                        input.getSecondary(axis),
                        wall[axis],
                        blocks.isInclusive());
        }
    }

    /**
     * Picks the corner vector with the widest floored span across all axes and adds a cut at its
     * lower end.
     *
     * @return {@code false} if no vector was picked.
     */
    static boolean addClosestHit(ConstraintSolver solver, ExpressionBox input,
                                 List edgeLists) {
        // Stays null until some vector's score beats the starting value; the strict comparison
        // keeps the first vector among equal scores.
        Vector tipVec = null;
        // Each score is a floored span plus spanBase(), so starting here lets a vector win only if
        // its floored upper exceeds its floored lower.
        long maxDist = spanBase();
        for (int axis : ORDER) {
            final Vector[] corners = new Vector[cornerSlots()];
            corners[0] = input.getPrimary(axis);
            corners[1] = input.getSecondary(axis);
            for (var vec : corners) {
                // Example: lower 2.3 and upper 5.7 floor to 2 and 5, giving 3 + spanBase(). The
                // int difference is widened to long before spanBase() is added.
                long cs = (long) MathHelper.floorToInt(solver.upperOf(vec)) - MathHelper.floorToInt(solver.lowerOf(vec)) + spanBase();
                if (cs > maxDist) {
                    maxDist = cs;
                    tipVec = vec;
                }
            }
        }
        // Null means no vector had a positive floored span, so no cut is added.
        if (tipVec == null) {
            if (branchGuard() == 0) {
                while (loopGuard() != 0) {
                }
            }
            return false;
        }
        // The offset is maxDist / spanDivisor() in long division, with the remainder dropped,
        // added to the floored lower bound. The cut is built with makeCut and appended directly
        // rather than through addCut.
        edgeLists.add(solver.makeCut(
                tipVec,
                (double) MathHelper.floorToInt(solver.lowerOf(tipVec)) + maxDist / spanDivisor(),
                true
        ));
        return true;
    }

    // Constants resolved once through ConstantBootstrap and cached per cell.

    private static int axisCount() {
        // The first call resolves the constant through the bootstrap handle and stores it in slot
        // 0, and later calls read the slot. If threads race, keep retains only the first stored
        // Linkage.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 3225794303922673312L,
                        -2077468730), null);
            } catch (LinkageError error) {
                // A failure is cached too, so every later call rethrows the same error instead of
                // retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        // Unboxes the cached value, or get throws the cached error when resolution failed.
        return (int) linked.get();
    }

    /**
     * Resolves ConstantBootstrap.a with bootstrapType() once and caches the handle in slot 1.
     * Every constant accessor calls this before resolving its own slot.
     */
    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted by failure into the matching LinkageError
                // before caching.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: lookup, name, target class, a long and an int, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cached in slot 2; it picks which ORDER slot receives thirdAxis() and which primary is read
     * for the box.
     */
    private static int thirdSlot() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -8819754203288530094L,
                        -73579496), null);
            } catch (LinkageError error) {
                // If bootstrap() has a cached error, that LinkageError is caught here and cached
                // in this slot as well.
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cached in slot 3; it names the axis whose secondary upper bound gives the box's last
     * coordinate.
     */
    private static int thirdAxis() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 4006892926090540361L,
                        -643572567), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 4; a guard value only ever compared with zero.
     */
    private static int flowGuard() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -1342403776318936547L,
                        -3748988), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 5; another guard value compared only with zero.
     */
    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 952288124040444540L,
                        -801040899), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 6; box volumes strictly above it skip to addClosestHit in collectHitsIn.
     */
    private static double volumeThreshold() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, -5744730795662372276L,
                        104628603), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 7; guard value compared only with zero.
     */
    private static int branchGuard() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 9058631985589065046L,
                        -1316494435), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 8; guard value that, together with the NONE check, decides whether the spin check
     * before the direct stage runs.
     */
    private static int skipGuard() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 7653027290135435023L,
                        1424242799), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 9; markBlocked skips an axis only when the primary vector's index equals this value and
     * the secondary's equals skippedSecondaryTag().
     */
    private static int skippedPrimaryTag() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 2216877076056660162L,
                        -1949748181), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 10; always tested together with skippedPrimaryTag(), never alone.
     */
    private static int skippedSecondaryTag() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 3538903772103024541L,
                        1619490361), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 11; length of the lower index arrays in tryDirectHit, while the upper arrays use
     * axisCount().
     */
    private static int lowerAxisCount() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -8173688397693720665L,
                        -482252036), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 12; the starting factor of the cell volume, and the offset past a wall cell in
     * emitSplit.
     */
    private static double cellStep() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, -4232185902528628588L,
                        947563891), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 13; the floor applied to each per-axis cell count, so a reversed range still
     * contributes this factor.
     */
    private static long minAxisCells() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", long.class, 4963565025389269715L,
                        -1316494435), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 14; added to upper minus lower cell index before the minimum is applied.
     */
    private static long cellSpanExtra() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", long.class, 3404044637163872355L,
                        -87452140), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 15; an exact double match of the cell volume with this value lets tryDirectHit succeed
     * without scanning.
     */
    private static double emptyVolume() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, 3793595141282535755L,
                        -969982240), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 16; cell volumes strictly above it use the closest-hit fallback instead of the cell
     * scan.
     */
    private static double directVolumeLimit() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -8155864230602341266L,
                        -530925834), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 17; index into the entity bounds for the innermost scan loop.
     */
    private static int depthIndex() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 2160402258397532871L,
                        701962302), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 18; compared with each cell's state, where any other state counts as occupied.
     */
    private static long airState() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", long.class, 1641706050332786813L,
                        -328681345), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 19; length of each occupied cell's coordinate array.
     */
    private static int cellLength() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -4537917466318401480L,
                        -779825205), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 20; sizes the corner array in addClosestHit and picks where tryDirectHit stores the
     * depth coordinate.
     */
    private static int cornerSlots() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -6961980160721004852L,
                        -1248423176), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 21; both the starting best score and the constant added to every floored span.
     */
    private static long spanBase() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", long.class, 8787828991764183570L,
                        1518664945), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 22; the long divisor applied to the winning span when placing the closest-hit cut.
     */
    private static long spanDivisor() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", long.class, 1398817789413767696L,
                        -1939227556), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Holds one resolved value or the error from resolving it. The first Linkage stored in a slot
     * stays there for the life of the class.
     */
    private static final class Linkage {
        /**
         * Has 23 slots, one per accessor index from 0 through 22, and each is written at most once
         * through compareAndSet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns whatever the slot holds after the attempt, so a losing thread gets the winner's
         * Linkage and drops its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * When an error is stored it is rethrown on every call, and the value is never returned.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts the bootstrap's result only if it is a CallSite whose target type equals
         * arguments[2]. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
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
                // The bootstrap must take at least two parameters and start with a Lookup, or
                // resolution fails.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the Object result through identity on the requested class converts it to
                // that type, for example unboxing an Integer for int.class; a mismatch surfaces as
                // a wrapped BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error
         * class, with IncompatibleClassChangeError as the default for any other
         * ReflectiveOperationException.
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
            // The cause points at the original cause when there is one, and otherwise at the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any throwable without declaring it through the unchecked generic cast; the
         * RuntimeException return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
