/*
 * Collects the cuts for one Batch3 spec against a ConstraintSolver. solveFor builds a one-use
 * SegmentSolver whose solve asks PathSolver for placements and a bounding box, returns a single
 * best move when the box volume exceeds a floor, and returns null when EdgeClearance reports the
 * bounds infeasible. Otherwise it evaluates a RouteBuffer, turns each point and entry shape into
 * cuts against per-index low and high edge vectors, and classifies each point so applyClipping can
 * add obstacle faces. The results list and the clipped flag are instance state shared by solve,
 * classifyPoint and applyClipping. Every numeric constant comes from a static accessor that
 * resolves it once through a bootstrap handle on ConstantDecoder and caches the outcome, failures
 * included, in LinkageCache.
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

// Collects the cuts for one spec: collision points, entry shapes and boundary faces.
final class SegmentSolver
{
    /**
     * Supplies edge points, scores, cut insertion, the tracker, settings and snapshot, and is
     * passed to every PathSolver, EdgeClearance and ObstacleFace call.
     */
    private final ConstraintSolver source;
    /**
     * Axis, offset, extra terms and bases are copied out in the constructor, while scale and
     * skipBoundary are read from the spec each time they are needed.
     */
    private final Batch3 spec;
    /**
     * Main axis: hasBoundaryViolation skips it, and classifyPoint builds its reference edge on it.
     */
    private final int axis;
    private final Vector offset;
    /**
     * Optional per-index term; a null entry means the edge point is combined with the base alone.
     */
    private final Vector[] extraTerms;
    private final Vector[] bases;
    /**
     * Output list, filled in order with sampled offset candidates, then rendered faces, then the
     * cuts; solve returns this same list.
     */
    private final List results = new ArrayList();
    /**
     * Seeded from belowAdded in solve and only ever raised to true by classifyPoint; when true,
     * applyClipping gets no flags and considers every hidden point.
     */
    private boolean clipped;

    /**
     * Stores the arrays as the spec returns them, so solve and its helpers index them per axis
     * without asking the spec again.
     */
    private SegmentSolver(ConstraintSolver source, Batch3 spec)
    {
        this.source = source;
        this.spec = spec;
        this.axis = spec.axis();
        this.offset = spec.offset();
        this.extraTerms = spec.extraTerms();
        this.bases = spec.bases();
    }

    /**
     * Returns a one-element list holding a reduction, null for infeasible bounds, or the collected
     * results; a fresh instance per call keeps results and clipped from carrying over between
     * specs.
     */
    static List solveFor(ConstraintSolver source, Batch3 spec)
    {
        return new SegmentSolver(source, spec).solve();
    }

    private List solve()
    {
        List placements = PathSolver.collectPlacements(source, spec);
        BoundingBox box = PathSolver.applyEntries(source, source.getSettings(), placements);
        // A box above the volume floor is first reduced: if PathSolver finds a move, that single
        // cut is the whole answer and no cuts or faces are built.
        if(Collider.volumeOf(box) > SegmentSolver.volumeFloor()) {
            Cut reduction = PathSolver.findBestMove(source, box, placements);
            if(reduction != null)
                return List.of(reduction);
        }
        // results is still empty at this point, since nothing has been appended yet.
        ClipResult wrapper = EdgeClearance.clearanceOfBounds(source, results);
        // Infeasible bounds yield null rather than an empty list.
        if(wrapper == ClipResult.INFEASIBLE) {
            return null;
        }
        // CLIPPED makes evaluateWith clamp; fullScale is true only when the spec's scale equals
        // the no-scale constant.
        boolean shouldClamp = wrapper == ClipResult.CLIPPED;
        boolean fullScale = spec.scale() == SegmentSolver.noScale();
        RouteBuffer set = PathSolver.evaluateWith(source, box, shouldClamp, fullScale, source.getSnapshot(), results);
        // With a scale set, the buffer's entries are replaced by those the tracker collects from
        // the box stretched by that scale.
        if(spec.scale() != SegmentSolver.noScale()) {
            set.entries = source.getTracker().collectEntries(
                    box.stretch(SegmentSolver.limitLow(), spec.scale(), SegmentSolver.epsilon()));
        }
        // Candidates sampled around the offset become part of the output, and finding any of them
        // later sets belowAdded.
        List offsetRefs = PathSolver.sampleCandidates(source, offset);
        results.addAll(offsetRefs);
        BoundingBox bounds = computeBounds();
        // hasRef is passed as the lo argument of classifyPoint, so true selects pointAt(axis,
        // true) as the reference edge; it also goes to computeEntryLimit and boundary.
        boolean hasRef = source.scoreOf(offset) > SegmentSolver.epsilon();
        Collider collider = source.getTracker();
        Vector[] lows = new Vector[SegmentSolver.axisCount()];
        Vector[] highs = new Vector[SegmentSolver.dimensionCount()];
        // Each index gets a low edge from pointAt(i, false) and a high edge from pointAt(i, true),
        // each plus the optional extra term, the base and a side offset; computeBounds scores the
        // same sums without the side offsets.
        for(int i : indices)
        {
            Vector edge = source.pointAt(i, false);
            if(extraTerms[i] != null)
                edge = Vector.combine(edge, extraTerms[i]);
            lows[i] = Vector.combine(
                    Vector.combine(edge, bases[i]),
                    Vector.fromDouble(SegmentSolver.sideOffsetPlus()));
            edge = source.pointAt(i, true);
            if(extraTerms[i] != null)
                edge = Vector.combine(edge, extraTerms[i]);
            highs[i] = Vector.combine(
                    Vector.combine(edge, bases[i]),
                    Vector.fromDouble(SegmentSolver.sideOffsetMinus()));
        }
        List cuts = new ArrayList();
        boolean[] flags = new boolean[set.size()];
        boolean[] supported = new boolean[set.size()];
        // belowAdded holds when offset candidates were found or the offset scores within nearZero
        // of zero; it seeds clipped, which classifyPoint can only raise.
        boolean belowAdded = !offsetRefs.isEmpty() ||
                Math.abs(source.scoreOf(offset)) < SegmentSolver.nearZero();
        clipped = belowAdded;
        // Per buffer point: sample its coordinates per index, drop it if a non-main axis falls
        // outside the limits, add a cut at both edges for each coordinate, then classify it
        // against its entry limit.
        for(int n = 0; n < set.size(); n++)
        {
            double[][] data = new double[SegmentSolver.dimensionCount()][];
            for(int i : indices)
                data[i] = collider.sampleCoords(set, n, i);
            // A skipped point leaves its flags and supported entries false.
            if(hasBoundaryViolation(data, lows, highs))
                continue;
            int before = cuts.size();
            for(int i : indices)
            {
                double[] vc = data[i];
                Vector lower = lows[i];
                Vector upper = highs[i];
                for(double v : vc) {
                    source.addCut(cuts, lower, v, true);
                    source.addCut(cuts, upper, v, true);
                }
            }
            // ret tells whether this point's coordinates produced at least one new cut, since
            // addCut may leave the list unchanged.
            boolean ret = cuts.size() > before;
            PointKind kind = classifyPoint(cuts,
                    collider.computeEntryLimit(set.keys[n], set.nodes[n], set.depths[n], set.heights[n], set.flags[n], axis, bounds, hasRef), hasRef);
            // flags marks points that gained cuts or classified as anything but NONE; supported
            // marks BOUNDARY points that gained no coordinate cuts.
            flags[n] = kind != PointKind.NONE || ret;
            supported[n] = kind == PointKind.BOUNDARY && !ret;
        }
        // Entry shapes get the same coordinate cuts, but their classification is used only for
        // what it adds to cuts and for raising clipped.
        for(int n = 0; n < set.entries.size(); n++)
        {
            CandidateShape shape = (CandidateShape) set.entries.get(n);
            for(int i : indices) {
                double[] vc = shape.row(i);
                Vector lower = lows[i];
                Vector upper = highs[i];
                for(double v : vc) {
                    source.addCut(cuts, lower, v, true);
                    source.addCut(cuts, upper, v, true);
                }
            }
            classifyPoint(cuts, shape.boundary(axis, bounds, hasRef), hasRef);
        }
        // When clipped is true, applyClipping receives null flags, which turns off the per-point
        // pass filter.
        if(!spec.skipBoundary()) {
            applyClipping(set, clipped ? null : flags, supported);
        }
        // Cuts are appended after the offset candidates and the faces rendered by applyClipping.
        results.addAll(cuts);
        return results;
    }

    // True when a point's bounds on any axis other than the main one lie outside the low/high limits.
    private boolean hasBoundaryViolation(double[][] bounds, Vector[] lows,
                                         Vector[] highs)
    {
        for(int i : indices)
        {
            if(i == axis)
                continue;
            double[] vc = bounds[i];
            // The last value of vc is tested against the low edge and the first against the high
            // edge; a null from testLimit counts as no violation because only Boolean.FALSE or
            // Boolean.TRUE trigger.
            if(source.testLimit(lows[i], vc[vc.length - 1], true) == Boolean.FALSE ||
                    source.testLimit(highs[i], vc[0], true) == Boolean.TRUE)
                return true;
        }
        return false;
    }

    /**
     * Renders obstacle faces into results, per index, for buffer points that pass the filter and
     * are not visible, then for every entry shape; flags and altFlags come from solve's per-point
     * marks.
     */
    private void applyClipping(RouteBuffer set, boolean[] flags, boolean[] altFlags)
    {
        Vector[] refs = PathSolver.collectBoxes(source);
        Vector[] highs = new Vector[SegmentSolver.arraySize()];
        Vector[] lows = new Vector[SegmentSolver.axisCount()];
        for(int i : indices)
        {
            Vector ref = refs[i];
            // Here high edges come from pointAt(i, false) and low edges from pointAt(i, true),
            // each combined with the box reference shifted by epsilon.
            highs[i] = Vector.combine(source.pointAt(i, false),
                    Vector.shifted(ref, false, SegmentSolver.epsilon()));
            lows[i] = Vector.combine(source.pointAt(i, true),
                    Vector.shifted(ref, true, SegmentSolver.epsilon()));
        }
        // pass is null both when flags is null and when findClipFlags finds no candidate, and a
        // null pass lets every point through.
        boolean[] pass = flags == null ? null :
                findClipFlags(set, flags, altFlags, highs, lows);
        SurfaceVisibility vis = SurfaceVisibility.create(source, set, highs, lows);
        for(int i : indices)
        {
            for(int n = 0; n < set.size(); n++)
            {
                if(pass != null && !pass[n]) {
                    continue;
                }
                // Points SurfaceVisibility reports visible get no faces.
                if(vis.isVisible(n))
                    continue;
                List<ObstacleFace> sides = (List<ObstacleFace>) ObstacleFace.collectBoxes(source.getTracker(), set, n, i);
                // Upper faces render against this index's high edge and the rest against its low
                // edge.
                for(ObstacleFace side : sides)
                    side.render(source, results, side.isUpper() ? highs[i] : lows[i]);
            }
            Vector baseLow = lows[i];
            // Only on index 1, and only when scale differs from the no-scale marker, is the low
            // edge for entry faces moved by the scale.
            if (i == 1 && spec.scale() != SegmentSolver.noScaleMarker()) {
                baseLow = Vector.combine(baseLow, Vector.fromFloat(spec.scale()));
            }
            for(int n = 0; n < set.entries.size(); n++)
            {
                List<ObstacleFace> sides = (List<ObstacleFace>) ObstacleFace.collectEdges(set, n, i);
                for(ObstacleFace side : sides)
                    side.render(source, results, side.isUpper() ? highs[i] : baseLow);
            }
        }
    }

    // Picks which points get clipped faces; null when no point qualifies.
    private boolean[] findClipFlags(RouteBuffer set, boolean[] flags, boolean[] altFlags,
                                    Vector[] highs, Vector[] lows)
    {
        // pad holds the scores of the high edges followed by the low edges and is handed to every
        // isFaceBlocked test.
        BoundingBox pad = new BoundingBox(
                source.scoreOf(highs[0]), source.scoreOf(highs[1]),
                source.scoreOf(highs[SegmentSolver.indexA()]),
                source.scoreOf(lows[0]), source.scoreOf(lows[1]),
                source.scoreOf(lows[SegmentSolver.indexB()]));
        // Lazily filled per point: 0 = not yet tested, 1 = test failed.
        byte[] geo = new byte[set.size()];
        // The anyAir < 0 checks below treat a negative value as no candidate found yet.
        int anyAir = SegmentSolver.noneIndex();
        for(int n = 0; n < set.size(); n++)
        {
            // Each point is tested at most once; the first scan stores hitState when blocked and 1
            // otherwise, and only points whose code equals indexA count as candidates.
            if(geo[n] == 0)
                geo[n] = (byte)(source.getTracker().isFaceBlocked(set, n, pad) ? SegmentSolver.hitState() : 1);
            if(geo[n] != SegmentSolver.indexA())
                continue;
            // The first candidate already in flags wins and ends the scan; otherwise the first
            // candidate seen is kept as a fallback.
            if(flags[n])
            {
                anyAir = n;
                break;
            }
            if(anyAir < 0)
                anyAir = n;
        }
        if(anyAir < 0)
            return null;
        // keep starts as a copy of flags so flagged points stay selected, then adds the chosen
        // candidate.
        boolean[] keep = flags.clone();
        keep[anyAir] = true;
        // Only the first supported candidate is handled: the next later point whose code equals
        // lastIndex is kept, or every later point if none is found, and then the loop stops.
        for(int n = 0; n < set.size(); n++)
        {
            if(!altFlags[n])
                continue;
            if(geo[n] == 0)
                geo[n] = (byte)(source.getTracker().isFaceBlocked(set, n, pad) ? SegmentSolver.indexB() : 1);
            if(geo[n] != SegmentSolver.indexA())
                continue;
            int end;
            for(end = n + 1; end < set.size(); end++) {
                if(geo[end] == 0) {
                    geo[end] = (byte) (source.getTracker().isFaceBlocked(set, end, pad) ? SegmentSolver.lastIndex() : 1);
                }
                if(geo[end] == SegmentSolver.lastIndex()) {
                    break;
                }
            }
            if(end < set.size()) {
                keep[end] = true;
            } else {
                for(int i = n + 1; i < set.size(); i++)
                    keep[i] = true;
            }
            break;
        }
        return keep;
    }

    // Scores of the low and high edges on every axis, as a bounding box.
    private BoundingBox computeBounds()
    {
        double[] lows = new double[SegmentSolver.arraySize()];
        double[] highs = new double[SegmentSolver.axisCount()];
        for(int i : indices)
        {
            Vector edge = source.pointAt(i, false);
            if(extraTerms[i] != null)
                edge = Vector.combine(edge, extraTerms[i]);
            lows[i] = source.scoreOf(Vector.combine(edge, bases[i]));
            edge = source.pointAt(i, true);
            if(extraTerms[i] != null)
                edge = Vector.combine(edge, extraTerms[i]);
            highs[i] = source.scoreOf(Vector.combine(edge, bases[i]));
        }
        // The low scores fill the first three BoundingBox arguments and the high scores the last
        // three.
        return new BoundingBox(lows[0], lows[1],
                lows[SegmentSolver.indexB()], highs[0], highs[1],
                highs[SegmentSolver.lastIndex()]);
    }

    /**
     * Adds probe cuts around the main-axis edge shifted by ref and reports INSIDE when the first
     * or last probe cut was new or the score tests pass without tangency, BOUNDARY when they pass
     * with tangency, and NONE otherwise.
     */
    private PointKind classifyPoint(List cuts, double ref, boolean lo)
    {
        // A NaN limit adds nothing and leaves clipped untouched.
        if(Double.isNaN(ref))
            return PointKind.NONE;
        Vector refBase = Vector.fromDouble(ref);
        int aIdx = axis;
        Vector aEdge = source.pointAt(aIdx, lo);
        if(extraTerms[aIdx] != null)
            aEdge = Vector.combine(aEdge, extraTerms[aIdx]);
        Vector o = Vector.plus(refBase, Vector.combine(aEdge, bases[aIdx]));
        Vector offEdge = Vector.plus(o, offset);
        // lo chooses both the edge and the side constant that bounds the first probe cut and the
        // later score test.
        double side = lo ? SegmentSolver.sideA() : SegmentSolver.sideB();
        int baseSize = cuts.size();
        source.addCut(cuts, o, side, lo);
        int sizeAfterO = cuts.size();
        source.addCut(cuts, o, SegmentSolver.sideOffsetPlus(), true);
        source.addCut(cuts, o, SegmentSolver.sideA(), false);
        int sizeAfterOffset = cuts.size();
        source.addCut(cuts, offEdge, SegmentSolver.epsilon(), lo);
        double oScore = source.scoreOf(o);
        // tangent needs the two middle probes to add nothing, the reference's lower and upper to
        // equal neutral and limitLow, and ref not to match the sentinel bit for bit.
        boolean tangent = sizeAfterOffset == sizeAfterO &&
                source.lowerOf(o) == SegmentSolver.neutral() &&
                source.upperOf(o) == SegmentSolver.limitLow() &&
                Double.doubleToRawLongBits(ref) != sentinelBits;
        // New middle-probe cuts, or a near-zero reference score without tangency, raise clipped
        // for the whole solve.
        if(sizeAfterOffset > sizeAfterO ||
                Math.abs(oScore) < SegmentSolver.nearZero() && !tangent)
            clipped = true;
        if(sizeAfterO > baseSize)
            return PointKind.INSIDE;
        if(cuts.size() > sizeAfterOffset)
            return PointKind.INSIDE;
        double offScore = source.scoreOf(offEdge);
        // For lo the reference score must fail compare against side and the offset score must pass
        // it against edgeLimit; otherwise the reference must pass against side and the offset must
        // fail against epsilon.
        boolean aOk = lo ?
                !PathSolver.compare(oScore, side, true) :
                PathSolver.compare(oScore, side, false);
        boolean offOk = lo ?
                PathSolver.compare(offScore, SegmentSolver.edgeLimit(), true) :
                !PathSolver.compare(offScore, SegmentSolver.epsilon(), false);
        if(aOk && offOk)
            return tangent ? PointKind.BOUNDARY : PointKind.INSIDE;
        return PointKind.NONE;
    }

    /**
     * Each accessor reads its own cell and, on first use, resolves the constant through the
     * bootstrap handle with a name, a type and two fixed arguments, storing either the value or
     * the LinkageError so later calls return or rethrow the same outcome.
     */
    private static double sentinelValue()
    {
        LinkageCache cached = LinkageCache.cells.get(4);
        if (cached == null) {
            try {
                // If two threads race, keep leaves whichever cell was stored first, so both return
                // the same result even if the constant was resolved twice.
                cached = LinkageCache.keep(4,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -6631136654229261221L,
                        2108535491), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(4, null, e);
            }
        }
        return (double) cached.get();
    }

    /**
     * Box volume above which solve tries a single best move.
     */
    private static double volumeFloor()
    {
        LinkageCache cached = LinkageCache.cells.get(5);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(5,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 8128036081011205424L,
                        -2121413579), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(5, null, e);
            }
        }
        return (double) cached.get();
    }

    /**
     * Blocked code stored by the first scan of findClipFlags, also written into the index table.
     */
    private static int hitState()
    {
        LinkageCache cached = LinkageCache.cells.get(3);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(3,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -499457893199716L,
                        -2058866658), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(3, null, e);
            }
        }
        return (int) cached.get();
    }

    /**
     * Used as the stretch bound in solve and as the upper value the tangent test requires.
     */
    private static double limitLow()
    {
        LinkageCache cached = LinkageCache.cells.get(11);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(11,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 6362379290636219099L,
                        1584620433), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(11, null, e);
            }
        }
        return (double) cached.get();
    }

    /**
     * Tolerance used for stretching, edge shifts, the offset probe cut and a score comparison.
     */
    private static double epsilon()
    {
        LinkageCache cached = LinkageCache.cells.get(12);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(12,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 6865080693179266578L,
                        -2109171906), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(12, null, e);
            }
        }
        return (double) cached.get();
    }

    private static double sideOffsetPlus()
    {
        LinkageCache cached = LinkageCache.cells.get(14);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(14,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -845304873161378028L,
                        -346234472), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(14, null, e);
            }
        }
        return (double) cached.get();
    }

    private static double sideOffsetMinus()
    {
        LinkageCache cached = LinkageCache.cells.get(15);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(15,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 32601836164583978L,
                        -1250154378), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(15, null, e);
            }
        }
        return (double) cached.get();
    }

    /**
     * Threshold for treating an offset or reference score as zero.
     */
    private static double nearZero()
    {
        LinkageCache cached = LinkageCache.cells.get(16);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(16,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -790093591043677419L,
                        1001257395), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(16, null, e);
            }
        }
        return (double) cached.get();
    }

    private static double edgeLimit()
    {
        LinkageCache cached = LinkageCache.cells.get(18);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(18,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -6526285126973372885L,
                        2016745488), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(18, null, e);
            }
        }
        return (double) cached.get();
    }

    private static double neutral()
    {
        LinkageCache cached = LinkageCache.cells.get(19);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(19,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -7153888661006442405L,
                        -200841954), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(19, null, e);
            }
        }
        return (double) cached.get();
    }

    /**
     * Compared with the spec scale only in applyClipping; solve uses noScale instead.
     */
    private static float noScaleMarker()
    {
        LinkageCache cached = LinkageCache.cells.get(20);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(20,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, 5765361791044746916L,
                        -507410369), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(20, null, e);
            }
        }
        return (float) cached.get();
    }

    private static double sideA()
    {
        LinkageCache cached = LinkageCache.cells.get(24);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(24,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 140142261019509858L,
                        -2071777146), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(24, null, e);
            }
        }
        return (double) cached.get();
    }

    private static double sideB()
    {
        LinkageCache cached = LinkageCache.cells.get(25);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(25,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 6368951677958573305L,
                        1709090917), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(25, null, e);
            }
        }
        return (double) cached.get();
    }

    private static float noScale()
    {
        LinkageCache cached = LinkageCache.cells.get(10);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(10,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, 4596211693333307164L,
                        1129444370), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(10, null, e);
            }
        }
        return (float) cached.get();
    }

    private static int arraySize()
    {
        LinkageCache cached = LinkageCache.cells.get(17);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(17,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 5086594359316290307L,
                        -1124225424), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(17, null, e);
            }
        }
        return (int) cached.get();
    }

    private static int indexB()
    {
        LinkageCache cached = LinkageCache.cells.get(22);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(22,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2437746422885623876L,
                        -489314469), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(22, null, e);
            }
        }
        return (int) cached.get();
    }

    private static int lastIndex()
    {
        LinkageCache cached = LinkageCache.cells.get(2);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(2,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -8220812738818545430L,
                        -1448267573), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(2, null, e);
            }
        }
        return (int) cached.get();
    }

    /**
     * Code that marks a candidate point in geo; also the third index used for the pad box.
     */
    private static int indexA()
    {
        LinkageCache cached = LinkageCache.cells.get(21);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(21,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 680834187386169265L,
                        -1034096088), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(21, null, e);
            }
        }
        return (int) cached.get();
    }

    private static int noneIndex()
    {
        LinkageCache cached = LinkageCache.cells.get(23);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(23,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 3621258019572009085L,
                        -2043273385), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(23, null, e);
            }
        }
        return (int) cached.get();
    }

    /**
     * Length of the index table and of the per-index sample array in solve.
     */
    private static int dimensionCount()
    {
        LinkageCache cached = LinkageCache.cells.get(0);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(0,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5032262879526605043L,
                        -991705814), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(0, null, e);
            }
        }
        return (int) cached.get();
    }

    private static int axisCount()
    {
        LinkageCache cached = LinkageCache.cells.get(13);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(13,
                        LinkageCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 1495802035471062773L,
                        1045661373), null);
            } catch (LinkageError e) {
                cached = LinkageCache.keep(13, null, e);
            }
        }
        return (int) cached.get();
    }

    // Constants are resolved once through ConstantDecoder and cached per cell, failures included.
    private static final class LinkageCache {
        /**
         * One cell per accessor; the slot number written in each accessor must be unique and below
         * 26.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(26);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, and the cell returned is whatever the slot holds
         * afterwards, possibly one stored by another thread.
         */
        static LinkageCache keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCache(value, error));
            return cells.get(slot);
        }

        /**
         * A stored failure is rethrown on every call, so a constant that failed once never
         * resolves later.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals args[2]; Errors
         * pass through and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two parameters, invokes it
         * with args, and runs the result through an identity handle for the class in args[2],
         * which casts or unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error counterparts, anything else becomes
         * IncompatibleClassChangeError, and the cause, or the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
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
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * The unchecked cast to T lets a checked throwable leave without being declared or
         * wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Every accessor calls this inside its own try, so a failed lookup cached in slot 1 is
     * rethrown into, and cached by, each constant's slot as well.
     */
    private static MethodHandle bootstrapHandle()
    {
        LinkageCache cached = LinkageCache.cells.get(1);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(1,
                        java.lang.invoke.MethodHandles.lookup()
                                .findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = LinkageCache.keep(1, null, LinkageCache.failure(e));
            } catch (LinkageError e) {
                cached = LinkageCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Matches the five arguments each accessor passes to constant: Lookup, name, class, long and
     * int, returning Object.
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = new Class[] {
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                long.class,
                int.class,
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Index table walked by every per-axis loop; its length is dimensionCount, with entries 0 and
     * 1 fixed and the entry at lastIndex set to hitState.
     */
    private static final int[] indices = buildIndexTable();
    /**
     * classifyPoint compares ref against these raw bits rather than with ==, so the match is
     * exact.
     */
    private static final long sentinelBits = Double.doubleToRawLongBits(SegmentSolver.sentinelValue());

    /**
     * Runs during static initialization, so any resolution error thrown by the accessors it calls
     * fails initialization of the class.
     */
    private static int[] buildIndexTable()
    {
        int[] table = new int[SegmentSolver.dimensionCount()];
        table[0] = 0;
        table[1] = 1;
        table[SegmentSolver.lastIndex()] = SegmentSolver.hitState();
        return table;
    }
}
