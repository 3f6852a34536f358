/*
 * Decides whether a reach region can touch a block-dig target and, if it can, collects a sorted,
 * merged list of direction indices that reach it. prepare() turns the target into a bounding box,
 * rejects it by slab distance, then splits its X and Z extents into boundary segments stored in
 * intervals and kinds. solve() or solveFromIndex() matches vertex ranges against the shared
 * Contour list, sweeps each segment with planes, corner probes or angle bisection, and packs every
 * hit range into a long in spans. sortSpans() then merges those ranges into indices, read back
 * through getCount(), getIndex() and getIndices(). All numeric constants go through intConst,
 * longConst and doubleConst, which resolve each cell once through a bootstrap method handle and
 * cache the value or the failure. The fields are plain mutable scratch shared by every call, so
 * prepare must run before a solve on the same instance.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class SweepSolver2 {
    /**
     * Resolved when the class initializes, through the same cell cache as every other constant.
     * hitsBox and buildSegments subtract it from a region maximum to place the upper boundary
     * probe.
     */
    static final double EPS = doubleConst(0, "d", 5729289034224630067L, -422578530);
    /**
     * Shared static list read through raw casts to Contour. addSpans stores positions in this
     * list, and sweepAxis and computeBounds later look edges up by those positions, so its order
     * must not change between those calls.
     */
    private static final List edges = Contour.ALL;

    /**
     * Region given to the latest prepare call. collectEvents reads its face groups; it is assigned
     * before any early return, so it is set even when prepare rejects the target.
     */
    private ReachRegion shape;
    /**
     * Copies of the region's origin, offset and direction taken in prepare. eps is the tolerance
     * built there from the box and origin magnitudes.
     */
    private double startX, startY, startZ, baseOffset, dirX, dirY, dirZ, eps;

    /**
     * Low and high X, Y and Z bounds of the action's box, each placed in a slot chosen by a
     * resolved constant. prepare fills every slot it reads here, and every entry feeds the
     * magnitude used to size eps.
     */
    private final double[] corners = new double[intConst(17, "a", 6503548108371351464L, 2025859053)];
    /**
     * Region low X, Y and Z, each written to two slots through chained assignment; passed as the
     * floor bounds to withinSlabs.
     */
    private final double[] normals = new double[intConst(18, "b", -4470079122517560625L, -1813317415)];
    private double midX, midY, midZ;
    /**
     * Start and end of each segment that buildSegments produces along X. One call writes at most
     * three entries, one for each flag branch.
     */
    private final double[] xMin = new double[intConst(8, "c", 6927791431303463289L, -496268576)],
            xMax = new double[intConst(5, "d", 8518131767623816866L, 1172482477)];
    /**
     * Same as xMin and xMax, but along Z.
     */
    private final double[] zMin = new double[intConst(19, "a", -4952577110395792167L, 109288131)],
            zMax = new double[intConst(20, "b", 1068726913063094883L, -1734239074)];
    /**
     * Flag value of each produced segment, saying which branch of buildSegments made it; prepare
     * compares these against 1 to tell the plain overlap piece from the boundary pieces.
     */
    private final int[] xFlags = new int[intConst(8, "c", 6927791431303463289L, -496268576)],
            zFlags = new int[intConst(5, "d", 8518131767623816866L, 1172482477)];
    /**
     * Number of valid records in intervals and kinds; prepare resets it and sets it again, and the
     * solve passes only read it.
     */
    private int segmentCount;
    /**
     * Flat per-segment box records, each found at a resolved stride times the segment number,
     * holding min X, Y, Z and max X, Y, Z. Y is the action's Y range widened by eps.
     */
    private final double[] intervals = new double[intConst(21, "a", -7135707789959167183L, -875745126)];
    /**
     * Per-segment bit set that prepare builds from the X and Z flags; bit 1 marks an X piece that
     * is not the plain overlap. collectSpans and computeLimits branch on its exact value.
     */
    private final int[] kinds = new int[intConst(22, "b", 4173008901053213906L, 906357552)];
    /**
     * Packed hit ranges, with the offset start in the high bits and the offset end in the low
     * bits, as described at the packing sites. Grows by a constant factor when full; spanCount
     * counts the used entries.
     */
    private long[] spans = new long[intConst(23, "c", 4371907289163746950L, 1458627221)];
    private int spanCount;
    /**
     * Output direction indices written by emitRange. Only the first count entries belong to the
     * latest solve, and the array may be replaced when it grows.
     */
    private int[] indices = new int[intConst(24, "d", 6637862103664430360L, 1891413571)];
    private int count;
    /**
     * Set by collectEvents when a face near the segment's Y bounds lies within horizontal reach of
     * the origin. collectSpans then returns before sorting, so count stays 0.
     */
    private boolean done;
    /**
     * Pairs of (code, plane) for the current segment, with the code stored as a double; eventCount
     * counts them, and addEvent drops duplicates.
     */
    private double[] events = new double[intConst(25, "a", -6328335228767027692L, -451312157)];
    private int eventCount;
    /**
     * Parallel arrays, one entry per edge matched by addSpans: the edge's position in edges and
     * the segment numbers of the first and last matched vertices. All three grow together.
     */
    private int[] edgeIndex = new int[intConst(26, "b", -2114671854884922762L, 57014252)],
            startIndex = new int[intConst(27, "c", -3627239673941906285L, 1368391196)];
    private int[] endIndex = new int[intConst(28, "d", -8226248517341535361L, -16330854)];
    /**
     * segmentIndex, axisMode and vertical are set by sweepAxis (segmentIndex also by collectSpans)
     * and read by splitRange, addCorner, hitsFace, slabHit, containsPoint and scanAngles, so those
     * helpers are only meaningful inside a sweep.
     */
    private int matchCount, segmentIndex, axisMode;
    private boolean vertical;
    /**
     * Per-sweep state: deltaA is the distance from the origin to the sweep plane along its normal,
     * axisStart the origin along the in-plane axis, lowBound and highBound the segment bounds on
     * that axis, and segLo and segHi the segment's Y range.
     */
    private double deltaA, axisStart, lowBound, highBound, segLo, segHi;
    /**
     * lateral, reach and margin are set per sweep by sweepAxis. angleW and scaleAB are set before
     * each scanAngles pass, and minPhi and maxPhi by computeBounds.
     */
    private double lateral, reach, margin, angleW, minPhi, maxPhi, scaleAB;
    /**
     * Work counters reset at the start of each solve; getHitCount adds them to totalHits.
     */
    int edgeCount, cornerHits, cornerChecks, stepCount;
    /**
     * Running tally of loop work: ranges, matched edges, faces, event scans, spans and emitted
     * sides are all added here.
     */
    private int totalHits;

    /**
     * Resets count, segmentCount and done, then returns false if the action is skipped, the region
     * is invalid, the origin lies outside the region's half-open X/Z bounds, or the box fails the
     * slab distance test. Otherwise it fills the per-target fields and returns whether at least
     * one boundary segment was recorded.
     */
    boolean prepare(ReachRegion exterior, BlockDigAction action) {
        shape = exterior;
        count = 0;
        segmentCount = 0;
        done = false;
        if (action.isSkipped() || !exterior.isValid())
            return false;
        // The bounds are half-open: with minX 0 and maxX 16, an origin at x = 16 is rejected while
        // x = 0 passes.
        double x = exterior.originX(), z = exterior.originZ();
        if (!(x >= exterior.minX() && x < exterior.maxX()
                && z >= exterior.minZ() && z < exterior.maxZ()))
            return false;

        // Each bound is the block coordinate plus the lower or upper extent that Extents derives
        // for that axis.
        corners[0] = action.blockX() + Extents.lower(action.extentX());
        corners[1] = action.blockY() + Extents.lower(action.extentY());
        corners[intConst(7, "b", 3529524978222173318L, 639906218)] = action.blockZ()
                + Extents.lower(action.extentZ());
        corners[intConst(8, "c", 6927791431303463289L, -496268576)] = action.blockX()
                + Extents.upper(action.extentX());
        corners[intConst(32, "d", 2450053481023234225L, 1866063044)] = action.blockY()
                + Extents.upper(action.extentY());
        corners[intConst(33, "a", 8203517225131216327L, 1673801016)] = action.blockZ()
                + Extents.upper(action.extentZ());
        normals[0] = normals[intConst(20, "b", 1068726913063094883L, -1734239074)] = exterior.lowX();
        normals[1] = normals[intConst(34, "c", -7178993115669269056L, 1563172223)] = exterior.lowY();
        normals[intConst(35, "d", 1313978397196359408L, -1703847933)] =
                normals[intConst(33, "a", 8203517225131216327L, 1673801016)] = exterior.lowZ();

        // scale is the largest magnitude among the corners and the origin, so eps grows with the
        // spacing of doubles at that size: near 1024, Math.ulp gives 2^-42, about 2.27e-13.
        double largest = doubleConst(36, "b", -1016029174538945155L, -1219781568);
        for (double corner : corners)
            largest = Math.max(largest, Math.abs(corner));
        double scale = Math.max(largest, Math.max(Math.abs(exterior.originX()),
                Math.max(Math.abs(exterior.originY()), Math.abs(exterior.originZ()))));
        // eps is a multiple of that ulp plus a fixed floor, so it stays above zero even near the
        // origin.
        eps = doubleConst(37, "b", 1613034219346407907L, 762673709) * Math.ulp(scale)
                + doubleConst(38, "c", 7552685497170180081L, 1630677150);
        // Rejects the target when its box lies farther than the region radius, plus eps, from the
        // slab formed by the region's low bounds.
        if (!withinSlabs(exterior, corners[0], corners[1],
                corners[intConst(4, "c", -1409681821115884620L, -1395377908)],
                corners[intConst(5, "d", 8518131767623816866L, 1172482477)],
                corners[intConst(39, "a", -5865336707490848818L, 97344193)],
                corners[intConst(40, "b", 4209588116090595651L, -1988228614)], normals, eps))
            return false;

        // The origin and direction are copied only after every rejection check, so a failed
        // prepare leaves them at their earlier values.
        startX = exterior.originX();
        startY = exterior.originY();
        startZ = exterior.originZ();
        baseOffset = exterior.offset();
        dirX = exterior.dirX();
        dirY = exterior.dirY();
        dirZ = exterior.dirZ();

        // Central planes of the box along each axis, taken as the sum of the low and high bounds
        // over a resolved constant; collectSpans sweeps across midX or midZ for segments outside
        // the event path.
        midX = (corners[0] + corners[intConst(5, "d", 8518131767623816866L, 1172482477)])
                / doubleConst(41, "a", -4571746488375485410L, -1098928849);
        midY = (corners[1] + corners[intConst(11, "b", -4149914666541138286L, 1233749286)])
                / doubleConst(42, "c", -2043202639852603600L, -1984472488);
        midZ = (corners[intConst(35, "d", 1313978397196359408L, -1703847933)]
                + corners[intConst(33, "a", 8203517225131216327L, 1673801016)])
                / doubleConst(43, "b", -3281923777917153778L, 481030475);

        // Each axis yields up to three pieces: the overlap with the region, a probe at its upper
        // edge and a probe at its lower edge.
        int xCount = buildSegments(corners[0], corners[intConst(8, "c", 6927791431303463289L, -496268576)],
                exterior.minX(), exterior.maxX(), xMin, xMax, xFlags);
        int zCount = buildSegments(corners[intConst(35, "d", 1313978397196359408L, -1703847933)],
                corners[intConst(33, "a", 8203517225131216327L, 1673801016)],
                exterior.minZ(), exterior.maxZ(), zMin, zMax, zFlags);
        // Pairs every X piece with every Z piece, but skips the pair where both are the plain
        // overlap. Only combinations that touch at least one region edge become records.
        for (int i = 0; i < xCount; i++) {
            for (int j = 0; j < zCount; j++) {
                if (xFlags[i] != 1 || zFlags[j] != 1) {
                    int base = intConst(44, "c", 1730795456510455984L, -1872441939) * segmentCount;
                    intervals[base] = xMin[i];
                    // The Y range of each record is the action's Y range widened by eps on both
                    // sides, so segments differ only in X and Z.
                    intervals[base + 1] = corners[1] - eps;
                    intervals[base + intConst(35, "d", 1313978397196359408L, -1703847933)] = zMin[j];
                    intervals[base + intConst(19, "a", -4952577110395792167L, 109288131)] = xMax[i];
                    intervals[base + intConst(11, "b", -4149914666541138286L, 1233749286)] =
                            corners[intConst(34, "c", -7178993115669269056L, 1563172223)] + eps;
                    intervals[base + intConst(45, "d", -1727811680377355967L, 1317369972)] = zMax[j];
                    // Kind 1 marks an X-edge piece against the plain Z overlap; the other bit,
                    // from a resolved constant, marks a Z-edge piece.
                    kinds[segmentCount++] = (xFlags[i] == 1 ? 0 : 1)
                            | (zFlags[j] == 1 ? 0 : intConst(4, "c", -1409681821115884620L, -1395377908));
                }
            }
        }
        return segmentCount > 0;
    }

    /**
     * Static test of a whole block against the region, using limits as the floor bounds for the
     * slab check. It repeats prepare's origin and slab checks with its own tolerance, then
     * requires a flagged side on each axis and a combined flag that overlaps a resolved mask.
     */
    static boolean hitsBox(ReachRegion exterior, int blockX, int blockY,
            int blockZ, double[] limits) {
        if (!exterior.isValid())
            return false;
        double x = exterior.originX(), z = exterior.originZ();
        if (!(x >= exterior.minX() && x < exterior.maxX()
                && z >= exterior.minZ() && z < exterior.maxZ()))
            return false;

        // reach is the largest block coordinate magnitude plus a constant, standing in for the
        // box's far corner when scaling the tolerance.
        double reach = Math.max(Math.max(Math.abs(blockX), Math.abs(blockY)),
                Math.abs(blockZ)) + doubleConst(46, "d", -6866816150910967106L, -224884404);
        double scale = Math.max(reach, Math.max(Math.abs(exterior.originX()),
                Math.max(Math.abs(exterior.originY()),
                        Math.abs(exterior.originZ()))));
        double tol = doubleConst(47, "a", -3903807076048106993L, -1814822412) * Math.ulp(scale)
                + doubleConst(48, "b", 3470180528886534572L, -771578804);
        if (!withinSlabs(exterior, blockX, blockY, blockZ,
                blockX + doubleConst(49, "c", -6752228376462783793L, 1113518308),
                blockY + doubleConst(46, "d", -6866816150910967106L, -224884404),
                blockZ + doubleConst(50, "a", -1298642489173623595L, -1055580688), limits, tol))
            return false;

        // Same three-way side classification as buildSegments, but computed inline with tol: bit 1
        // for an overlap, then bits for the upper-edge and lower-edge probes.
        double endX = blockX + doubleConst(51, "b", -4622247385052781795L, 1975136712);
        double minX = exterior.minX();
        double maxX = exterior.maxX();
        int xSides = 0;
        if (endX >= minX - tol && blockX <= maxX + tol)
            xSides |= 1;
        double sideX = maxX - doubleConst(52, "b", 1080879607633675525L, -1705061521);
        if (blockX - tol <= sideX && sideX <= endX + tol)
            xSides |= intConst(35, "d", 1313978397196359408L, -1703847933);
        if (blockX - tol <= minX && minX <= endX + tol)
            xSides |= intConst(32, "d", 2450053481023234225L, 1866063044);

        double endZ = blockZ + doubleConst(51, "b", -4622247385052781795L, 1975136712);
        double minZ = exterior.minZ();
        double maxZ = exterior.maxZ();
        int zSides = 0;
        if (endZ >= minZ - tol && blockZ <= maxZ + tol)
            zSides |= 1;
        // The Z upper probe sits EPS below the region maximum, the same inset buildSegments uses.
        double sideZ = maxZ - EPS;
        if (blockZ - tol <= sideZ && sideZ <= endZ + tol)
            zSides |= intConst(4, "c", -1409681821115884620L, -1395377908);
        if (blockZ - tol <= minZ && minZ <= endZ + tol)
            zSides |= intConst(11, "b", -4149914666541138286L, 1233749286);

        // Both axes must have some side flagged, and the union of the flags must share a bit with
        // the mask, so a block seen only as an overlap on both axes can still fail here.
        return xSides != 0 && zSides != 0
                && ((xSides | zSides) & intConst(18, "b", -4470079122517560625L, -1813317415)) != 0;
    }

    /**
     * Per axis, takes the gap between the box and the floor slab, or a constant when they overlap,
     * then compares the summed squares with (radius + tol)^2. With gaps 3, 4 and 12 left unchanged
     * by the clamps, the sum is 169, which passes once the radius plus tol reaches 13.
     */
    private static boolean withinSlabs(ReachRegion exterior, double minX,
            double minY, double minZ, double maxX, double maxY, double maxZ,
            double[] floor, double tol) {
        double x = Math.max(Math.max(minX - floor[intConst(5, "d", 8518131767623816866L, 1172482477)],
                floor[0] - maxX), doubleConst(53, "a", -8078150719967226591L, 1757424949));
        double y = Math.max(Math.max(minY - floor[intConst(11, "b", -4149914666541138286L, 1233749286)],
                floor[1] - maxY), doubleConst(54, "c", 1559717287232643005L, 8489626));
        double z = Math.max(Math.max(minZ - floor[intConst(45, "d", -1727811680377355967L, 1317369972)],
                floor[intConst(10, "a", 8282341293106502783L, -494111418)] - maxZ),
                doubleConst(36, "b", -1016029174538945155L, -1219781568));
        double limit = exterior.radius() + tol;
        return x * x + y * y + z * z <= limit * limit;
    }

    /**
     * Sets bit 1 when [low, high] overlaps [minimum, maximum] within eps, and further bits when
     * the upper probe (maximum - EPS) or minimum falls inside the box. It then writes the matching
     * segments in that order: the overlap, the upper-edge piece and the lower-edge piece. The
     * return value counts them and is at most three.
     */
    private int buildSegments(double low, double high, double minimum,
            double maximum, double[] starts, double[] ends, int[] flags) {
        int flag = 0;
        if (high >= minimum - eps && low <= maximum + eps)
            flag |= 1;
        double side = maximum - EPS;
        if (low - eps <= side && side <= high + eps)
            flag |= intConst(10, "a", 8282341293106502783L, -494111418);
        if (low - eps <= minimum && minimum <= high + eps)
            flag |= intConst(34, "c", -7178993115669269056L, 1563172223);
        int count = 0;
        if ((flag & 1) != 0) {
            // The overlap piece is just the box widened by eps; the region bounds do not clip it.
            starts[count] = low - eps;
            ends[count] = high + eps;
            flags[count++] = 1;
        }
        if ((flag & intConst(7, "b", 3529524978222173318L, 639906218)) != 0) {
            // The upper-edge piece starts a resolved distance below maximum, less eps, and runs to
            // a constant end. The lower-edge piece runs from a constant start to minimum + eps.
            starts[count] = maximum - doubleConst(55, "c", -399086224652187438L, 974646668) - eps;
            ends[count] = doubleConst(56, "d", 8669522297037406490L, 526110337);
            flags[count++] = intConst(10, "a", 8282341293106502783L, -494111418);
        }
        if ((flag & intConst(32, "d", 2450053481023234225L, 1866063044)) != 0) {
            starts[count] = doubleConst(57, "a", -2485629998356805651L, -1979861753);
            ends[count] = minimum + eps;
            flags[count++] = intConst(11, "b", -4149914666541138286L, 1233749286);
        }
        return count;
    }

    /**
     * True when any recorded segment has the kind that collectSpans treats as the event-driven
     * path; collectSpans calls computeBounds only then.
     */
    boolean contains() {
        for (int i = 0; i < segmentCount; i++)
            if (kinds[i] == intConst(19, "a", -4952577110395792167L, 109288131))
                return true;
        return false;
    }

    /**
     * Fills the low half of result with one constant and the high half with another. Then, for
     * every segment of the selected kind, it clips the segment box to a cube of half-side length
     * around the origin and folds it into result with min for lows and max for highs.
     */
    void computeLimits(double[] result) {
        Arrays.fill(result, 0, intConst(20, "b", 1068726913063094883L, -1734239074),
                doubleConst(58, "c", -6339188606174257954L, 1010433467));
        Arrays.fill(result, intConst(5, "d", 8518131767623816866L, 1172482477),
                intConst(17, "a", 6503548108371351464L, 2025859053),
                doubleConst(59, "b", -8745479545194850249L, 1216300880));
        // length is the offset plus the direction's Euclidean length plus a constant. With offset
        // 1 and direction (3, 0, 4), that gives 6 plus the constant.
        double length = baseOffset + Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ)
                + doubleConst(49, "c", -6752228376462783793L, 1113518308);
        // A fresh origin array is built on each call, so computeLimits keeps no state between
        // calls beyond what prepare set.
        double[] origin = new double[intConst(5, "d", 8518131767623816866L, 1172482477)];
        origin[0] = startX;
        origin[1] = startY;
        origin[intConst(10, "a", 8282341293106502783L, -494111418)] = startZ;
        for (int i = 0; i < segmentCount; i++) {
            if (kinds[i] != intConst(20, "b", 1068726913063094883L, -1734239074))
                continue;
            for (int axis = 0; axis < intConst(5, "d", 8518131767623816866L, 1172482477); axis++) {
                result[axis] = Math.min(result[axis],
                        Math.max(intervals[intConst(44, "c", 1730795456510455984L, -1872441939) * i + axis],
                                origin[axis] - length));
                result[intConst(5, "d", 8518131767623816866L, 1172482477) + axis] = Math.max(
                        result[intConst(19, "a", -4952577110395792167L, 109288131) + axis],
                        Math.min(intervals[intConst(18, "b", -4470079122517560625L, -1813317415) * i
                                + intConst(8, "c", 6927791431303463289L, -496268576) + axis],
                                origin[axis] + length));
            }
        }
    }

    /**
     * Set when collectEvents found a face within reach; in that case collectSpans left count at 0
     * and produced no indices.
     */
    boolean isDone() {
        return done;
    }

    int getCount() {
        return count;
    }

    /**
     * Sums totalHits and the three sweep counters into one work measure for the last solve.
     */
    int getHitCount() {
        return totalHits + cornerHits + cornerChecks + stepCount;
    }

    int getIndex(int position) {
        return indices[position];
    }

    /**
     * Returns the internal buffer, not a copy; only the first getCount() entries are valid, and a
     * later solve may overwrite or replace it.
     */
    int[] getIndices() {
        return indices;
    }

    /**
     * Solves for every vertex range in the set. endAt is treated as exclusive, so each range is
     * passed to addSpans as an inclusive [start, end - 1], and matches from all ranges accumulate
     * in the same arrays before one collectSpans pass.
     */
    void solve(IndexRangeSet indices) {
        count = 0;
        done = false;
        spanCount = 0;
        matchCount = 0;
        totalHits = 0;
        stepCount = 0;
        cornerChecks = 0;
        cornerHits = 0;
        edgeCount = 0;
        // totalHits starts from the number of ranges, so a solve with an empty set still reports
        // the range count it checked.
        totalHits = indices.rangeCount();
        for (int i = 0; i < indices.rangeCount(); i++)
            addSpans(indices.startAt(i), indices.endAt(i) - 1);
        collectSpans();
    }

    /**
     * Single-vertex form of solve. A negative vertex leaves matchCount at 0, so collectSpans skips
     * every sweep, sortSpans sees no spans, and count ends at 0.
     */
    void solveFromIndex(int vertex) {
        count = 0;
        done = false;
        spanCount = 0;
        matchCount = 0;
        totalHits = 0;
        stepCount = 0;
        cornerChecks = 0;
        cornerHits = 0;
        edgeCount = 0;
        if (vertex >= 0) {
            totalHits = 1;
            addSpans(vertex, vertex);
            collectSpans();
            return;
        }
        collectSpans();
    }

    /**
     * Intersects [firstVertex, lastVertex] with each edge's span from its first to its last
     * vertexAt value, and records overlapping edges with the segment numbers of the clipped ends.
     * For a range 10..20 and an edge spanning 15..40, section is 15 and vertex is 20. matchCount
     * is not reset here, so repeated calls from solve append.
     */
    private void addSpans(int firstVertex, int lastVertex) {
        for (int e = 0; e < edges.size(); e++) {
            Contour edge = (Contour) edges.get(e);
            int section = Math.max(firstVertex, edge.vertexAt(0));
            int vertex = Math.min(lastVertex, edge.vertexAt(edge.size() - 1));
            if (section <= vertex) {
                // The three parallel arrays grow together, by the same resolved factor, so that k
                // stays a valid index into all of them.
                if (matchCount == edgeIndex.length) {
                    edgeIndex = Arrays.copyOf(edgeIndex,
                            intConst(10, "a", 8282341293106502783L, -494111418) * matchCount);
                    startIndex = Arrays.copyOf(startIndex,
                            intConst(7, "b", 3529524978222173318L, 639906218) * matchCount);
                    endIndex = Arrays.copyOf(endIndex,
                            intConst(4, "c", -1409681821115884620L, -1395377908) * matchCount);
                }
                edgeIndex[matchCount] = e;
                startIndex[matchCount] = edge.segmentOf(section);
                endIndex[matchCount++] = edge.segmentOf(vertex);
            }
        }
        edgeCount = matchCount;
    }

    /**
     * Runs only when some edge matched. Each segment of a non-event kind gets one sweep across the
     * box's central plane. Event-kind segments get collectEvents, which may stop the whole solve,
     * then two angle scans and one sweep per event plane. sortSpans runs last, unless done caused
     * an early return.
     */
    private void collectSpans() {
        if (matchCount > 0) {
            if (contains())
                computeBounds();
            for (int i = 0; i < segmentCount; i++) {
                int base = intConst(17, "a", 6503548108371351464L, 2025859053) * i;
                if (kinds[i] != intConst(20, "b", 1068726913063094883L, -1734239074)) {
                    // Kind 1 (an X-edge piece) sweeps across the central Z plane and bounds hits
                    // by the segment's X range; other kinds sweep across the central X plane and
                    // use its Z range.
                    boolean affected = kinds[i] == 1;
                    sweepAxis(i, 0, affected,
                            affected ? midZ : midX,
                            affected ? intervals[base]
                                    : intervals[base + intConst(35, "d", 1313978397196359408L, -1703847933)],
                            affected ? intervals[base + intConst(20, "b", 1068726913063094883L, -1734239074)]
                                    : intervals[base + intConst(33, "a", 8203517225131216327L, 1673801016)]);
                    continue;
                }
                collectEvents(i);
                // Returning here skips sortSpans, so spans gathered for earlier segments are
                // discarded and count stays at the 0 set by the caller.
                if (done) return;
                double weight = doubleConst(49, "c", -6752228376462783793L, 1113518308);
                segmentIndex = i;
                angleW = weight;
                // scaleAB bounds how fast the projected height can change per unit of angle, from
                // the offset, the larger |phi| and |dirY|; scanAngles uses it to pad each interval
                // before pruning.
                scaleAB = weight * (baseOffset + Math.max(Math.abs(minPhi), Math.abs(maxPhi)) + Math.abs(dirY))
                        * doubleConst(60, "d", -8619959665572897308L, -1611683790);
                scanAngles(doubleConst(61, "a", 1697299432706394070L, 1242754730),
                        doubleConst(62, "b", 1183600785198506125L, 85956765));
                // The second pass repeats the scan with another weight and another angle range,
                // reusing the same minPhi and maxPhi.
                weight = doubleConst(63, "d", 3541785938488372521L, 1860175272);
                segmentIndex = i;
                angleW = weight;
                scaleAB = weight * (baseOffset + Math.max(Math.abs(minPhi), Math.abs(maxPhi)) + Math.abs(dirY))
                        * doubleConst(14, "a", -6082907671436455148L, -1859956035);
                scanAngles(doubleConst(64, "b", 8261840387216814417L, -916771293),
                        doubleConst(65, "c", 5399816302197276056L, -1941078152));
                for (int ev = 0; ev < eventCount; ev++) {
                    // Each event's code selects both the sweep's axis mode and its orientation,
                    // and its plane value becomes the sweep plane.
                    int code = (int) events[intConst(10, "a", 8282341293106502783L, -494111418) * ev];
                    boolean affected = code == intConst(20, "b", 1068726913063094883L, -1734239074);
                    sweepAxis(i, code, affected,
                            events[intConst(35, "d", 1313978397196359408L, -1703847933) * ev + 1],
                            affected ? intervals[base]
                                    : intervals[base + intConst(35, "d", 1313978397196359408L, -1703847933)],
                            affected ? intervals[base + intConst(8, "c", 6927791431303463289L, -496268576)]
                                    : intervals[base + intConst(66, "c", -9149571020041118567L, -468768942)]);
                }
            }
        }
        sortSpans();
    }

    /**
     * Sets up a sweep across one plane, then walks every matched edge. Vertices outside the edge's
     * [minIndex, maxIndex] band are probed one by one with addCorner, and the band itself is
     * subdivided by splitRange. Nothing happens when the plane's offset from the origin equals a
     * resolved constant.
     */
    private void sweepAxis(int segment, int axis, boolean xAxis, double plane,
            double min, double max) {
        // vertical means the plane is a Z plane: the offset is measured from startZ, and positions
        // within the plane are measured along X from startX.
        double start = xAxis ? startZ : startX;
        double delta = plane - start;
        if (delta == doubleConst(54, "c", 1559717287232643005L, 8489626))
            return;
        segmentIndex = segment;
        axisMode = axis;
        vertical = xAxis;
        deltaA = delta;
        axisStart = xAxis ? startX : startZ;
        lowBound = min;
        highBound = max;
        segLo = intervals[intConst(44, "c", 1730795456510455984L, -1872441939) * segment + 1];
        segHi = intervals[intConst(67, "d", -5745218460773177540L, 467246667) * segment
                + intConst(39, "a", -5865336707490848818L, 97344193)];
        // Vertical distance from startY to the segment's Y range, or a constant inside it: with
        // segLo 64, segHi 66 and startY 70, lateral is 4.
        double height = startY < segLo ? segLo - startY : startY > segHi
                ? startY - segHi : doubleConst(68, "d", -3949480036594275558L, 361313178);
        lateral = height;
        reach = baseOffset + Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // margin grows with reach, so longer rays get proportionally more slack in the range and
        // reach rejections of splitRange.
        margin = doubleConst(69, "c", -2232764621049806490L, 1307942439) * reach
                + doubleConst(70, "d", -4201873023222115377L, 343589277) + eps;
        // Each sweep charges one unit per matched edge to the work tally, whether or not any
        // vertex is probed.
        totalHits += matchCount;
        for (int k = 0; k < matchCount; k++) {
            Contour edge = (Contour) edges.get(edgeIndex[k]);
            int section = startIndex[k];
            int vertex = endIndex[k];
            for (int h = section; h <= vertex && h < edge.minIndex(); h++)
                addCorner(edge.vertexAt(h));
            for (int h = Math.max(section, edge.maxIndex() + 1); h <= vertex; h++)
                addCorner(edge.vertexAt(h));
            int first = Math.max(section, edge.minIndex());
            int last = Math.min(vertex, edge.maxIndex());
            if (first <= last)
                splitRange(edge, first, last);
        }
    }

    /**
     * Bisects a vertex range until its directions span a small enough angle, then packs that angle
     * range as one span. Very short ranges fall back to per-vertex probes. The range is dropped
     * when either end direction points away from the plane, when its hits along the plane miss the
     * bounds plus margin, or when even the nearest hit lies beyond reach.
     */
    private void splitRange(Contour edge, int first, int last) {
        cornerHits++;
        if (last - first < intConst(35, "d", 1313978397196359408L, -1703847933)) {
            addCorner(edge.vertexAt(first));
            if (last != first)
                addCorner(edge.vertexAt(last));
            return;
        }

        int aVertex = edge.vertexAt(first), bVertex = edge.vertexAt(last);
        double aX = Directions.xOf(aVertex, 0), aZ = Directions.zOf(aVertex, 0);
        double bX = Directions.xOf(bVertex, 0), bZ = Directions.zOf(bVertex, 0);
        double aAlpha = vertical ? aZ : aX, bAlpha = vertical ? bZ : bX;
        if (!(deltaA * aAlpha > doubleConst(68, "d", -3949480036594275558L, 361313178)
                && deltaA * bAlpha > doubleConst(54, "c", 1559717287232643005L, 8489626)))
            return;
        // Along a direction (x, z), the ray meets the plane at t = deltaA / alpha. beta is the
        // horizontal distance to that hit, and min and max are the hit positions along the other
        // axis. For x 3, z 4, deltaA 6 and vertical false, t is 2, beta is 10, and min is
        // axisStart + 8.
        double aBeta = Math.abs(deltaA / aAlpha) * Math.hypot(aX, aZ);
        double bBeta = Math.abs(deltaA / bAlpha) * Math.hypot(bX, bZ);
        double min = axisStart + (deltaA / aAlpha) * (vertical ? aX : aZ);
        double max = axisStart + (deltaA / bAlpha) * (vertical ? bX : bZ);
        if (Math.max(min, max) < lowBound - margin
                || Math.min(min, max) > highBound + margin)
            return;
        double gamma = Math.min(aBeta, bBeta);
        // Uses the nearer of the two hits with the vertical gap, so if even the closest corner is
        // out of reach the whole range is skipped.
        if (Math.hypot(gamma, lateral) > reach + margin) return;
        double lowAngle = doubleConst(56, "d", 8669522297037406490L, 526110337);
        double highAngle = doubleConst(57, "a", -2485629998356805651L, -1979861753);
        for (int c = 0; c < intConst(11, "b", -4149914666541138286L, 1233749286); c++) {
            // Bit 1 of c picks segHi or segLo, and another bit picks the a or b end. The atan2
            // results over these pairings bound the elevation angles the range can need.
            double z = startY - ((c & 1) == 0 ? segHi : segLo);
            double x = (c & intConst(10, "a", 8282341293106502783L, -494111418)) == 0 ? aBeta : bBeta;
            double angle = Math.atan2(z, x)
                    / doubleConst(14, "a", -6082907671436455148L, -1859956035);
            lowAngle = Math.min(lowAngle, angle);
            highAngle = Math.max(highAngle, angle);
        }

        if (highAngle - lowAngle > doubleConst(16, "c", -5954895918690907302L, 674898366)) {
            // The unsigned shift halves the sum without a negative result on int overflow: first
            // 10 and last 17 give mid 13, so the halves are 10..13 and 14..17.
            int mid = (first + last) >>> 1;
            splitRange(edge, first, mid);
            splitRange(edge, mid + 1, last);
            return;
        }

        // The angle range is padded on both sides and clamped to constant limits before packing;
        // an empty result after clamping adds nothing.
        lowAngle -= doubleConst(71, "d", -6550806432552050884L, 1090588081);
        highAngle += doubleConst(41, "a", -4571746488375485410L, -1098928849);

        int low = (int) Math.max(
                doubleConst(64, "b", 8261840387216814417L, -916771293), Math.floor(lowAngle));
        int high = (int) Math.min(
                doubleConst(65, "c", 5399816302197276056L, -1941078152), Math.ceil(highAngle));
        if (low <= high) {
            if (spanCount == spans.length)
                spans = Arrays.copyOf(spans, intConst(7, "b", 3529524978222173318L, 639906218) * spanCount);
            // offset start in the high bits, offset end in the low bits
            spans[spanCount++] = ((long) (low + intConst(72, "b", 1600142068582480875L, 1083117678))
                    << intConst(73, "c", -3203264265592336282L, 88798544))
                    | (high + intConst(13, "d", 503390641431833730L, 2140846230));
        }
    }

    /**
     * Probes one vertex direction directly. If it points toward the plane, projects its hit height
     * relative to midY, then tests every side index from just below floor(y) to just above
     * ceil(y). For each side both face indices are checked with hitsFace, and each face that hits
     * adds a span covering that single side.
     */
    private void addCorner(int vertex) {
        cornerChecks++;
        double blockX = Directions.xOf(vertex, 0), blockZ = Directions.zOf(vertex, 0);
        double alpha = vertical ? blockZ : blockX;
        if (!(deltaA * alpha > doubleConst(53, "a", -8078150719967226591L, 1757424949))) return;
        double at = deltaA / alpha;
        double y = Directions.project(at * blockX, midY - startY, at * blockZ);
        // axisMode 0 uses a constant plane because hitsFace then tests the full segment box; the
        // other modes place the plane at startX + deltaA or startZ + deltaA.
        double plane = axisMode == 0 ? doubleConst(54, "c", 1559717287232643005L, 8489626)
                : axisMode == intConst(4, "c", -1409681821115884620L, -1395377908)
                        ? startX + deltaA : startZ + deltaA;
        // The loop widens [floor(y), ceil(y)] by resolved amounts on each side, so for y = 3.4 it
        // covers 3 and 4 plus that margin.
        for (long side = (long) Math.floor(y) - longConst(74, "a", -9122753211355906529L, 639906218);
                side <= (long) Math.ceil(y) + longConst(75, "d", 7712364046438059268L, 1421377098);
                side += longConst(76, "d", -4946653162253623536L, 307726589))
            for (int i = 0; i < intConst(10, "a", 8282341293106502783L, -494111418); i++) {
                // Directions.lowerIndex and upperIndex can return a negative value for a side, and
                // that face is then skipped.
                int face = i == 0 ? Directions.lowerIndex(side) : Directions.upperIndex(side);
                if (face >= 0 && hitsFace(vertex, face, plane)) {
                    // start and end are the same side value, so every span added here is a single
                    // index once clamped.
                    double start = side, end = side;
                    int spanStart = (int) Math.max(
                            doubleConst(64, "b", 8261840387216814417L, -916771293), Math.floor(start));
                    int spanEnd = (int) Math.min(
                            doubleConst(65, "c", 5399816302197276056L, -1941078152), Math.ceil(end));
                    if (spanStart <= spanEnd) {
                        if (spanCount == spans.length)
                            spans = Arrays.copyOf(spans,
                                    intConst(10, "a", 8282341293106502783L, -494111418) * spanCount);
                        spans[spanCount++] = ((long) (spanStart
                                + intConst(77, "c", -9021282654806972876L, -1875325847))
                                << intConst(78, "d", -631243478526132992L, -1066847429))
                                | (spanEnd + intConst(79, "a", -8171459829932872759L, 2143257619));
                    }
                }
            }
    }

    /**
     * Finds minPhi and maxPhi, the extremes of the matched directions projected onto the
     * horizontal part of the direction vector. When that part is zero on both axes, both are set
     * to one constant. For each matched edge, both end vertices are projected, and each end vertex
     * also extends the range to plus or minus the horizontal length when a periodic phi value
     * falls inside its widened rho window.
     */
    private void computeBounds() {
        if (dirX == doubleConst(36, "b", -1016029174538945155L, -1219781568)
                && dirZ == doubleConst(53, "a", -8078150719967226591L, 1757424949)) {
            minPhi = maxPhi = doubleConst(68, "d", -3949480036594275558L, 361313178);
            return;
        }
        minPhi = doubleConst(56, "d", 8669522297037406490L, 526110337);
        maxPhi = doubleConst(57, "a", -2485629998356805651L, -1979861753);
        // angle is the horizontal length of the direction; phi is its heading from atan2(dirX,
        // dirZ), divided by a resolved constant.
        double angle = Math.hypot(dirX, dirZ);
        double phi = Math.atan2(dirX, dirZ)
                / doubleConst(80, "b", 6111347109696769599L, 392088036);
        // Charges one unit per matched edge, the same as a sweep does.
        totalHits += matchCount;
        for (int k = 0; k < matchCount; k++) {
            Contour edge = (Contour) edges.get(edgeIndex[k]);
            int section = startIndex[k];
            int vertex = endIndex[k];
            for (int i = 0; i < intConst(7, "b", 3529524978222173318L, 639906218); i++) {
                int vertex0 = edge.vertexAt(i == 0 ? section : vertex);
                double proj = dirX * Directions.xOf(vertex0, 0)
                        + dirZ * Directions.zOf(vertex0, 0);
                minPhi = Math.min(minPhi, proj);
                maxPhi = Math.max(maxPhi, proj);
            }

            // The ROOT edge maps vertex indices to rho by negation, and other edges by adding
            // their offset. Both ends are then widened by constants into [minRho, maxRho].
            double sectionRho = edge == Contour.ROOT
                    ? -section - doubleConst(81, "a", -9168520672263227222L, -1386651379)
                    : edge.offset() + section;
            double vertexRho = edge == Contour.ROOT
                    ? -vertex - doubleConst(82, "c", 6731016606076621035L, 1526933043)
                    : edge.offset() + vertex;
            double minRho = Math.min(sectionRho, vertexRho)
                    - doubleConst(83, "a", 6770436040311340828L, -1378850641);
            double maxRho = Math.max(sectionRho, vertexRho)
                    + doubleConst(84, "b", 8042833080921177906L, -2057147365);

            // Rounds (minRho - phi) up to a whole count of a resolved step, and then tests whether
            // that candidate still lies within maxRho. A second candidate, shifted from phi, does
            // the same for the lower extreme.
            double first = phi + doubleConst(85, "c", -5827263574617382164L, 1989797385)
                    * Math.ceil((minRho - phi) / doubleConst(86, "d", -4121649343971008842L, 1456617258));
            if (first <= maxRho)
                maxPhi = Math.max(maxPhi, angle);
            double last = phi + doubleConst(87, "c", -2810413279967402741L, -444831979);
            double firstFromAbove = last + doubleConst(86, "d", -4121649343971008842L, 1456617258)
                    * Math.ceil((minRho - last) / doubleConst(88, "a", -8034010200159311822L, -882490185));
            if (firstFromAbove <= maxRho)
                minPhi = Math.min(minPhi, -angle);
        }
    }

    /**
     * Recursively bisects [low, high]. At the midpoint it computes two projected heights under two
     * angle scales, pads them by scaleAB times half-width-like slack, and prunes when both fall
     * below the segment's min Y or above its max Y. Intervals at or under a constant width are
     * packed as spans; wider ones split in two. Depth is logarithmic in the width.
     */
    private void scanAngles(double low, double high) {
        stepCount++;
        double mid = (low + high) / doubleConst(43, "b", -3281923777917153778L, 481030475);
        double radius = high - low;
        // minPhi drives one height estimate and maxPhi the other, so the pair brackets the heights
        // the whole direction range can reach at this angle.
        double turn0 = mid * doubleConst(89, "c", -8700545521947048910L, -1941816495);
        double sin0 = Math.sin(turn0);
        double angle0 = startY - sin0 * angleW * (baseOffset + Math.max(
                doubleConst(68, "d", -3949480036594275558L, 361313178),
                minPhi * Math.cos(turn0) - dirY * sin0));
        double turn1 = mid * doubleConst(80, "b", 6111347109696769599L, 392088036);
        double sin1 = Math.sin(turn1);
        double angle1 = startY - sin1 * angleW * (baseOffset + Math.max(
                doubleConst(54, "c", 1559717287232643005L, 8489626),
                maxPhi * Math.cos(turn1) - dirY * sin1));
        // The pad shrinks with the interval, so pruning becomes more precise as bisection narrows
        // it.
        double pad = scaleAB * radius / doubleConst(41, "a", -4571746488375485410L, -1098928849);
        if (Math.max(angle0, angle1) + pad
                < intervals[intConst(18, "b", -4470079122517560625L, -1813317415) * segmentIndex + 1])
            return;
        if (Math.min(angle0, angle1) - pad
                > intervals[intConst(17, "a", 6503548108371351464L, 2025859053) * segmentIndex
                        + intConst(11, "b", -4149914666541138286L, 1233749286)])
            return;

        // At the leaf width the interval is padded and clamped to the same constant limits that
        // collectSpans passes at the top level.
        if (radius <= doubleConst(50, "a", -1298642489173623595L, -1055580688)) {
            double beginAngle = low - doubleConst(42, "c", -2043202639852603600L, -1984472488);
            double endAngle = high + doubleConst(71, "d", -6550806432552050884L, 1090588081);
            int begin = (int) Math.max(
                    doubleConst(61, "a", 1697299432706394070L, 1242754730), Math.floor(beginAngle));
            int end = (int) Math.min(
                    doubleConst(62, "b", 1183600785198506125L, 85956765), Math.ceil(endAngle));
            if (begin <= end) {
                if (spanCount == spans.length)
                    spans = Arrays.copyOf(spans,
                            intConst(35, "d", 1313978397196359408L, -1703847933) * spanCount);
                spans[spanCount++] = ((long) (begin + intConst(79, "a", -8171459829932872759L, 2143257619))
                        << intConst(90, "b", -4754972103079628567L, -1487190487))
                        | (end + intConst(77, "c", -9021282654806972876L, -1875325847));
            }
            return;
        }
        scanAngles(low, mid);
        scanAngles(mid, high);
    }

    /**
     * Tests whether the ray for a vertex and face reaches the current segment within its reach
     * rho. Mode 0 runs a full slab test against the segment box. Mode 2 intersects with the X
     * plane and mode others with the Z plane, requiring t past a constant, t within rho + eps, and
     * the hit point inside the box.
     */
    private boolean hitsFace(int vertex, int face, double plane) {
        double blockX = Directions.xOf(vertex, face), blockY = Directions.yOf(face);
        double blockZ = Directions.zOf(vertex, face);
        // rho is the offset plus the direction's dot product with this face direction, clamped
        // from below, so a facing-away direction still reaches the base offset.
        double rho = baseOffset + Math.max(doubleConst(68, "d", -3949480036594275558L, 361313178),
                dirX * blockX + dirY * blockY + dirZ * blockZ);
        switch (axisMode) {
            case 0:
                return slabHit(blockX, blockY, blockZ, rho + eps);
            case 2: {
                // A direction parallel to the plane never crosses it, and this check also keeps
                // the division below from yielding infinity.
                if (blockX == doubleConst(54, "c", 1559717287232643005L, 8489626))
                    return false;
                double t = (plane - startX) / blockX;
                return t > doubleConst(68, "d", -3949480036594275558L, 361313178) && t <= rho + eps
                        && containsPoint(plane, startY + blockY * t,
                                startZ + blockZ * t);
            }
            default: {
                if (blockZ == doubleConst(36, "b", -1016029174538945155L, -1219781568))
                    return false;
                double t = (plane - startZ) / blockZ;
                return t > doubleConst(68, "d", -3949480036594275558L, 361313178) && t <= rho + eps
                        && containsPoint(startX + blockX * t,
                                startY + blockY * t, plane);
            }
        }
    }

    /**
     * Ray-box slab test over t in [a constant, maximum]. Each axis narrows the range to its entry
     * and exit times, and the test fails as soon as the range becomes empty. With offset 0, low 2,
     * high 6 and direction -1, first is -2 and second is -6, which are swapped to [-6, -2].
     */
    private boolean slabHit(double blockX, double blockY, double blockZ,
            double maximum) {
        double min = doubleConst(53, "a", -8078150719967226591L, 1757424949), max = maximum;
        int base = intConst(18, "b", -4470079122517560625L, -1813317415) * segmentIndex;
        for (int axis = 0; axis < intConst(19, "a", -4952577110395792167L, 109288131); axis++) {
            double offset = axis == 0 ? startX : axis == 1 ? startY : startZ;
            double direction = axis == 0 ? blockX : axis == 1 ? blockY : blockZ;
            double low = intervals[base + axis];
            double high = intervals[base + intConst(8, "c", 6927791431303463289L, -496268576) + axis];
            // A zero direction component never moves along that axis, so the origin itself must
            // already lie within the slab.
            if (direction == doubleConst(68, "d", -3949480036594275558L, 361313178)) {
                if (offset < low || offset > high)
                    return false;
                continue;
            }
            double first = (low - offset) / direction;
            double second = (high - offset) / direction;
            if (first > second) {
                double swap = first;
                first = second;
                second = swap;
            }
            min = Math.max(min, first);
            max = Math.min(max, second);
            if (min > max)
                return false;
        }
        return true;
    }

    /**
     * Inclusive on all six bounds, so a hit exactly on a face of the segment box counts.
     */
    private boolean containsPoint(double x, double y, double z) {
        int base = intConst(18, "b", -4470079122517560625L, -1813317415) * segmentIndex;
        return x >= intervals[base] && y >= intervals[base + 1]
                && z >= intervals[base + intConst(4, "c", -1409681821115884620L, -1395377908)]
                && x <= intervals[base + intConst(5, "d", 8518131767623816866L, 1172482477)]
                && y <= intervals[base + intConst(39, "a", -5865336707490848818L, 97344193)]
                && z <= intervals[base + intConst(33, "a", 8203517225131216327L, 1673801016)];
    }

    /**
     * For every face of every group in the region, skips faces outside the segment box plus
     * constant margins. The rest add four plane events, at the face's min and max X and Z. If a
     * face's bottom or top lies near the segment's Y bounds and its horizontal gap to the origin
     * is within the reach radius, sets done and stops immediately.
     */
    private void collectEvents(int segment) {
        eventCount = 0;
        int base = intConst(44, "c", 1730795456510455984L, -1872441939) * segment;
        double radius = baseOffset + Math.sqrt(dirX * dirX + dirY * dirY
                + dirZ * dirZ) + eps;
        for (int k = 0; k < shape.edgeCount(); k++) {
            int groupSize = shape.faceCount(k);
            // Every face scanned is charged to totalHits, including faces that the box check then
            // skips.
            totalHits += groupSize;
            for (int i = 0; i < groupSize; i++) {
                double faceMinX = shape.coord(k, i, 0);
                double faceMinY = shape.coord(k, i, 1);
                double faceMinZ = shape.coord(k, i, intConst(7, "b", 3529524978222173318L, 639906218));
                double faceMaxX = shape.coord(k, i, intConst(8, "c", 6927791431303463289L, -496268576));
                double faceMaxY = shape.coord(k, i, intConst(32, "d", 2450053481023234225L, 1866063044));
                double faceMaxZ = shape.coord(k, i, intConst(33, "a", 8203517225131216327L, 1673801016));
                if (faceMaxY < intervals[base + 1] - doubleConst(91, "b", 4668145775145630682L, -732225415)
                        || faceMinY > intervals[base + intConst(39, "a", -5865336707490848818L, 97344193)]
                                + doubleConst(91, "b", 4668145775145630682L, -732225415)
                        || faceMaxX < intervals[base] - doubleConst(92, "d", -7960438210649116824L, -57598060)
                        || faceMinX > intervals[base + intConst(8, "c", 6927791431303463289L, -496268576)]
                                + doubleConst(92, "d", -7960438210649116824L, -57598060)
                        || faceMaxZ < intervals[base + intConst(10, "a", 8282341293106502783L, -494111418)]
                                - doubleConst(91, "b", 4668145775145630682L, -732225415)
                        || faceMinZ > intervals[base + intConst(40, "b", 4209588116090595651L, -1988228614)]
                                + doubleConst(93, "c", -8650291185570145084L, -1966866426))
                    continue;
                addEvent(intConst(10, "a", 8282341293106502783L, -494111418), faceMinX, intervals[base],
                        intervals[base + intConst(20, "b", 1068726913063094883L, -1734239074)]);
                addEvent(intConst(4, "c", -1409681821115884620L, -1395377908), faceMaxX, intervals[base],
                        intervals[base + intConst(5, "d", 8518131767623816866L, 1172482477)]);
                addEvent(intConst(19, "a", -4952577110395792167L, 109288131), faceMinZ,
                        intervals[base + intConst(7, "b", 3529524978222173318L, 639906218)],
                        intervals[base + intConst(66, "c", -9149571020041118567L, -468768942)]);
                addEvent(intConst(5, "d", 8518131767623816866L, 1172482477), faceMaxZ,
                        intervals[base + intConst(10, "a", 8282341293106502783L, -494111418)],
                        intervals[base + intConst(40, "b", 4209588116090595651L, -1988228614)]);
                if (faceMinY >= intervals[base + 1] - doubleConst(93, "c", -8650291185570145084L, -1966866426)
                        && faceMinY <= intervals[base + intConst(32, "d", 2450053481023234225L, 1866063044)]
                                + doubleConst(2, "a", -9012329894083928582L, 798170326)
                        || faceMaxY >= intervals[base + 1] - doubleConst(2, "a", -9012329894083928582L, 798170326)
                                && faceMaxY <= intervals[base + intConst(34, "c", -7178993115669269056L, 1563172223)]
                                        + doubleConst(92, "d", -7960438210649116824L, -57598060)) {
                    // Per-axis gap from the origin to the face, clamped from below. Face X [5, 7]
                    // with startX 10 gives gapX 3.
                    double gapX = Math.max(Math.max(faceMinX - startX, startX - faceMaxX),
                            doubleConst(54, "c", 1559717287232643005L, 8489626));
                    double gapZ = Math.max(Math.max(faceMinZ - startZ, startZ - faceMaxZ),
                            doubleConst(68, "d", -3949480036594275558L, 361313178));
                    if (gapX * gapX + gapZ * gapZ <= radius * radius) {
                        done = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Ignores planes outside [min, max] plus a constant margin. Skips a (code, plane) pair already
     * present under exact double equality, charging the number of entries scanned. Otherwise
     * charges a full scan, grows the array when it is full, and appends the pair.
     */
    private void addEvent(int code, double plane, double min, double max) {
        if (plane < min - doubleConst(92, "d", -7960438210649116824L, -57598060)
                || plane > max + doubleConst(92, "d", -7960438210649116824L, -57598060))
            return;
        for (int i = 0; i < eventCount; i++)
            if (events[intConst(35, "d", 1313978397196359408L, -1703847933) * i] == code
                    && events[intConst(4, "c", -1409681821115884620L, -1395377908) * i + 1] == plane) {
                totalHits += i + 1;
                return;
            }
        totalHits += eventCount;
        if (intConst(10, "a", 8282341293106502783L, -494111418) * eventCount == events.length)
            events = Arrays.copyOf(events, intConst(7, "b", 3529524978222173318L, 639906218) * events.length);
        events[intConst(10, "a", 8282341293106502783L, -494111418) * eventCount] = code;
        events[intConst(7, "b", 3529524978222173318L, 639906218) * eventCount + 1] = plane;
        eventCount++;
    }

    /**
     * Sorts the packed longs and merges overlapping ranges into maximal runs, each emitted once.
     * For example [2, 5], [4, 8] and [10, 11] emit 2..8 and then 10..11. The sort orders by start
     * only as long as the offset starts stay non-negative in the high bits.
     */
    private void sortSpans() {
        Arrays.sort(spans, 0, spanCount);
        totalHits += spanCount;
        count = 0;
        // The initial end is never compared, because the merge test and the emit both require i >
        // 0.
        int start = 0, end = intConst(94, "b", 3474689421566346274L, -1259416334);
        for (int i = 0; i < spanCount; i++) {
            int low = (int) (spans[i] >>> intConst(78, "d", -631243478526132992L, -1066847429))
                    - intConst(79, "a", -8171459829932872759L, 2143257619);
            // The int cast keeps the low 32 bits, which hold the offset end; the unsigned shift
            // recovers the start.
            int high = (int) spans[i] - intConst(72, "b", 1600142068582480875L, 1083117678);
            // Merging needs low <= end, so [2, 5] then [6, 7] stay separate runs and are emitted
            // back to back.
            if (i > 0 && low <= end) {
                end = Math.max(end, high);
                continue;
            }
            if (i > 0)
                emitRange(start, end);
            start = low;
            end = high;
        }
        if (spanCount > 0)
            emitRange(start, end);
    }

    /**
     * Turns each side in [begin, end] into its lower and upper direction indices, dropping
     * negative ones. The buffer is grown before writing so that it holds a resolved number of
     * extra slots.
     */
    private void emitRange(int begin, int end) {
        totalHits += end - begin + 1;
        for (int side = begin; side <= end; side++) {
            int lower = Directions.lowerIndex((long) side), upper = Directions.upperIndex((long) side);
            if (count + intConst(4, "c", -1409681821115884620L, -1395377908) > indices.length)
                indices = Arrays.copyOf(indices, intConst(7, "b", 3529524978222173318L, 639906218) * indices.length);
            if (lower >= 0)
                indices[count++] = lower;
            if (upper >= 0)
                indices[count++] = upper;
        }
    }

    /**
     * Each typed wrapper unboxes the resolved Object, so a cell resolved under another type fails
     * at this cast.
     */
    private static int intConst(int cell, String name, long key, int salt) {
        return (int) constant(cell, name, int.class, key, salt);
    }

    private static long longConst(int cell, String name, long key, int salt) {
        return (long) constant(cell, name, long.class, key, salt);
    }

    private static double doubleConst(int cell, String name, long key, int salt) {
        return (double) constant(cell, name, double.class, key, salt);
    }

    // Encoded constants are resolved once through the bootstrap and cached per cell.
    private static Object constant(int cell, String name, Class<?> type, long key, int salt) {
        // Concurrent callers can both resolve a missing cell. keep stores only the first result,
        // so all of them return the same cached value or error.
        LinkedConstant linked = LinkedConstant.cells.get(cell);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(cell,
                        LinkedConstant.resolve(bootstrapHandle(), MethodHandles.lookup(), name, type, key, salt),
                        null);
            } catch (LinkageError error) {
                // A resolution failure is cached like a value, so later reads of this cell rethrow
                // the same error instead of retrying.
                linked = LinkedConstant.keep(cell, null, error);
            }
        }
        return linked.get();
    }

    /**
     * Looks up the static method named a on ConstantDecoder with the bootstrap signature, and
     * caches the handle in cell 1. Constants must not use cell 1, or they would collide with the
     * handle. Reflective failures are turned into LinkageErrors and cached.
     */
    private static MethodHandle bootstrapHandle() {
        LinkedConstant linked = LinkedConstant.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(1,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkedConstant.keep(1, null, LinkedConstant.failure(error));
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, Class, long, int) returning Object matches the order constant passes to
     * resolve: lookup, name, type, key, salt.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Immutable cell entry holding either a resolved value or the LinkageError from resolving it.
     * The cells array has 95 slots, so any cell index of 95 or more makes AtomicReferenceArray
     * throw.
     */
    private static final class LinkedConstant {
        static final AtomicReferenceArray<LinkedConstant> cells = new AtomicReferenceArray<>(95);
        final Object value;
        final LinkageError error;

        LinkedConstant(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces null, so the first entry published for a cell wins, and
         * callers get the stored entry rather than the one they built.
         */
        static LinkedConstant keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkedConstant(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error instance on every call for a cell that failed to resolve.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the handle takes at least two parameters with a Lookup first, then calls it
         * with the given arguments. The result goes through identity on arguments[2], the
         * requested type, so it is converted or unboxed to that type. Errors pass through
         * unchanged; any other throwable, including a failed conversion, is wrapped in
         * BootstrapMethodError.
         */
        static Object resolve(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * Maps a reflective exception to a LinkageError: an existing LinkageError cause is
         * returned as is. Otherwise the access, method and field cases map to the matching error,
         * and anything else becomes IncompatibleClassChangeError. Its cause is set to the
         * exception's cause, or to the exception itself when that cause is null.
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
    }
}
