/*
 * Cuts a sprite's extent along one axis into ordered spans, each flagged by whether the sprite's
 * lower or upper bound, sampled along that axis, lies inside a DoubleRange. solve builds two
 * lambdas over one evaluator anchored at the box's minimum corner: an interval projector and a
 * point function. It sends them to solveMonotone when the projected interval over the whole extent
 * is simple, and to mergeIntervals otherwise. deserializeLambda rebuilds the same four lambda
 * shapes from a SerializedLambda and its two captured values. The intConstant and stringConstant
 * values are fetched through a Bootstraps method on first use and cached, value or error, in a
 * shared AtomicReferenceArray of ConstantLinkCell entries.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.SerializedLambda;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.DoublePredicate;

/**
 * Splits the extent of a {@link SpriteState} along one axis into
 * {@link AxisInterval} entries, each flagged by whether the sprite's bounds
 * fall inside a {@link DoubleRange}.
 * <ul>
 *   <li><b>Fast path</b> &mdash; when the projected interval over the
 *       whole extent reports itself uniform, the crossing points are
 *       found directly by {@link Renderer#findRoots}.</li>
 *   <li><b>General path</b> &mdash; both range predicates are
 *       classified piecewise by {@link IntervalMerger}; spans where
 *       neither classification decides the outcome are emitted twice,
 *       once per {@link Constraint}.</li>
 * </ul>
 */
final class IntervalSolver {

    /**
     * Holds only static methods; the private constructor keeps the class from being instantiated.
     */
    private IntervalSolver() { }

    /**
     * Splits the sprite's extent along {@code axis} into spans.
     *
     * @param sprite    the sprite state
     * @param axis      axis index
     * @param mode      selects the lower or upper bound of the sprite
     * @param range     range the selected bound is tested against
     * @return a list of {@link AxisInterval} objects describing the
     *         intervals along {@code axis}, in increasing order. Returns
     *         a single full-range entry flagged {@code false} if the fast
     *         path finds no crossing.
     */
    static List<AxisInterval> solve(SpriteState sprite, int axis, Mode2 mode, DoubleRange range) {
        // The extent on axis comes from the shape's bounds. The evaluator is anchored at the box's
        // minimum corner, so both lambdas below share that one evaluator and the same axis.
        BoundingBox2 b = sprite.shape();
        double smin = b.min(axis), smax = b.max(axis);
        Mapper ev = sprite.bodyRef().makeEvaluator(new Vec3(b.minX(), b.minY(), b.minZ()));
        PointProjector interval;
        if (mode == Mode2.LOWER) {
            if (intConstant0() == 0) {
                while (true) {
                    if (intConstant0() == 0)
                        break;
                }
            }
            // For LOWER the projector reports the lower interval of the bounds over [lo, hi].
            // Every other mode takes the else branch and uses the upper interval.
            interval = (lo, hi) -> ev.boundsOver(axis, lo, hi).lowerInterval();
        } else {
            interval = (lo, hi) -> ev.boundsOver(axis, lo, hi).upperInterval();
        }
        DoubleIdentityOperator fn;
        chooseOperator: {
            if (mode == Mode2.LOWER) {
                if (intConstant1() == 0) {
                    while (true) {
                        if (intConstant2() == 0)
                            break;
                    }
                }
                // The point function samples the bounds at one position t and reads the minimum on
                // axis for LOWER. The else branch reads the maximum, so the projector and the
                // point function always describe the same bound.
                fn = t -> ev.boundsAt(axis, t).min(axis);
            } else {
                fn = t -> ev.boundsAt(axis, t).max(axis);
                if (intConstant3() != 0)
                    break chooseOperator;
            }
            while (true) {
                if (intConstant2() == 0)
                    break;
            }
        }

        // The projector is evaluated once over the full extent [smin, smax]. Only when that
        // interval reports itself simple does the single root search run; otherwise both range
        // predicates are classified piecewise.
        if (interval.over(smin, smax).isSimple()) {
            if (intConstant1() == 0) {
                while (true) {
                    if (intConstant3() == 0)
                        break;
                }
            }
            return solveMonotone(axis, smin, smax, fn, range);
        }
        return mergeIntervals(axis, smin, smax, interval, fn, range);
    }

    /**
     * Builds up to three spans from one pair of crossing points: an outside span before the first
     * root, the inside span between the two roots, and an outside span after the second. Every
     * span carries a null constraint. Example: extent [0, 10] with roots {2, 5} gives [0,
     * nextDown(2)] false, [2, 5] true and [nextUp(5), 10] false; roots {0, 10} give only [0, 10]
     * true.
     */
    private static List<AxisInterval> solveMonotone(
            int axis, double smin, double smax,
            DoubleIdentityOperator fn, DoubleRange range) {
        // findRoots receives the point function, the range's min and max, and the extent. A null
        // result means no crossing. Otherwise the first two entries are read as the start and end
        // of the inside span, so a non-null array must hold at least two values.
        double[] roots = Renderer.findRoots(
                fn, range.min(), range.max(), smin, smax);
        if (roots == null) {
            if (intConstant0() == 0) {
                while (true) {
                    if (intConstant3() == 0)
                        break;
                }
            }
            return List.of(new AxisInterval(smin, smax, false, null));
        }
        // The initial capacity comes from a linked constant. It only sizes the list and does not
        // limit how many spans are added.
        List<AxisInterval> entries = new ArrayList<>(intConstant4());
        addLeading: {
            if (roots[0] > smin) {
                if (intConstant0() == 0) {
                    while (true) {
                        if (intConstant2() == 0)
                            break;
                    }
                }
                // nextDown ends the outside span one representable double before the first root,
                // so it touches the inside span without sharing the root's value.
                entries.add(new AxisInterval(smin, Math.nextDown(roots[0]), false, null));
                if (intConstant1() != 0)
                    break addLeading;
            }
            while (true) {
                if (intConstant2() == 0)
                    break;
            }
        }
        entries.add(new AxisInterval(roots[0], roots[1], true, null));
        if (roots[1] < smax) {
            if (intConstant1() == 0) {
                while (true) {
                    if (intConstant2() == 0)
                        break;
                }
            }
            // nextUp starts the trailing span one representable double past the second root,
            // mirroring the leading span. When roots[1] equals smax, no trailing span is added.
            entries.add(new AxisInterval(Math.nextUp(roots[1]), smax, false, null));
            if (intConstant1() != 0)
                return entries;
        }
        while (true) {
            if (intConstant0() == 0)
                break;
        }
        // When smin <= roots[0] <= roots[1] <= smax, the spans are in increasing order and
        // together cover [smin, smax] without gaps or shared values.
        return entries;
    }

    /**
     * Classifies both range predicates piecewise over the extent and
     * walks the two classifications together. A decided stretch becomes
     * one span; an undecided stretch becomes two spans, one per
     * {@link Constraint}. A new span is joined to a recent span that
     * carries the same flag and constraint and ends right before it.
     */
    static List<AxisInterval> mergeIntervals(
            int axis, double smin, double smax,
            PointProjector projector,
            DoubleIdentityOperator fn,
            DoubleRange range) {
        // trueRegion asks whether the sampled bound is below the range's upper limit, and
        // falseRegion asks whether it is above the lower limit. Each predicate re-evaluates the
        // point function at every position the classifier probes.
        DoublePredicate trueRegion = t ->  range.isBelowUpper(fn.applyAsDouble(t));
        DoublePredicate falseRegion = t -> range.isAboveLower(fn.applyAsDouble(t));
        // Each classification is a list of points whose z() ends a stretch and whose side() states
        // how the predicate came out there. The upper-limit test uses the upper tolerance and step
        // count; the lower-limit test uses the lower ones.
        List<LocatedPoint> trueNodes = IntervalMerger.classify(
                smin, smax, projector,
                trueRegion, range.upperTolerance(), range.upperSteps());
        List<LocatedPoint> falseNodes = IntervalMerger.classify(
                smin, smax, projector,
                falseRegion, range.lowerTolerance(), range.lowerSteps());

        // One RangeFilter is shared by both constraints, and validTrue and validFalse are built
        // once per call. This lets the identity checks in the merge loops tell them apart by
        // reference.
        RangeFilter filter =
                new RangeFilter(axis, projector, fn, range);
        Constraint validTrue = Constraint.of(true, filter);
        Constraint validFalse = Constraint.of(false, filter);

        // The capacity assumes about one span per classification point. Undecided stretches add
        // two spans each, so the list can grow beyond it.
        List<AxisInterval> result = new ArrayList<>(trueNodes.size() + falseNodes.size());
        // ti and fi index the current point in each classification, and pos is the start of the
        // stretch about to be emitted.
        int ti = 0, fi = 0;
        double pos = smin;
        // Each pass emits the stretch from pos to the nearer of the two current z() values, so a
        // stretch never crosses a change in either classification. The loop ends only when a
        // stretch reaches smax. If either list runs out first, get throws
        // IndexOutOfBoundsException, so each list must be ordered by z() and end at or beyond
        // smax.
        while (true) {
            LocatedPoint tn = trueNodes.get(ti);
            LocatedPoint fn2 = falseNodes.get(fi);
            double nextEvent = Math.min(tn.z(), fn2.z());
            Side tnSide = tn.side();
            Side fnSide = fn2.side();
            Boolean visible = null;
            // A POSITIVE lower-limit side or a NEGATIVE upper-limit side decides the stretch as
            // not visible. This test comes first, so it wins over the visible case. Example:
            // tnSide POSITIVE with fnSide POSITIVE yields false.
            if (fnSide == Side.POSITIVE || tnSide == Side.NEGATIVE) {
                visible = false;
            } else if (tnSide == Side.POSITIVE && fnSide == Side.NEGATIVE) {
                visible = true;
            }
            if (visible != null) {
                boolean segVisible = visible.booleanValue();
                // Decided stretches carry a null constraint, which matches only other decided
                // stretches in the merge test.
                Constraint segConstraint = null;
                double end = nextEvent;
                double start = pos;
                List<AxisInterval> visList = result;
                // Searches backward from the last span, through at most a window of recent spans
                // set by a linked constant, for a span it can extend. When none qualifies, or the
                // list is empty (i starts at -1), the stretch is appended.
                int i = visList.size() - 1;
                while (true) {
                    if (i < 0 || i < visList.size() - intConstant5()) {
                        visList.add(new AxisInterval(start, end, segVisible, segConstraint));
                        break;
                    }
                    AxisInterval mv = visList.get(i);
                    // A span is extended only if its flag and constraint both match, with the
                    // constraint compared by reference. Its end must also lie exactly one
                    // representable double before start, which is how consecutive stretches meet.
                    // Example: [0.0, 1.0] true/null followed by a true/null stretch from
                    // nextUp(1.0) to 3.0 becomes [0.0, 3.0].
                    if (mv.visible() == segVisible &&
                            mv.constraint() == segConstraint &&
                            Math.nextUp(mv.end()) == start) {
                        // The matched span is replaced in place rather than appended, so list
                        // order and size stay unchanged.
                        visList.set(i, new AxisInterval(
                                mv.start(), end, segVisible, segConstraint));
                        break;
                    }
                    // A non-matching span does not stop the search, so a mergeable span can sit
                    // behind other spans inside the window.
                    i--;
                }
            } else {
                // An undecided stretch is emitted twice over the same range: first as visible
                // under validTrue, then as not visible under validFalse.
                Constraint segConstraint = validTrue;
                boolean segVisible = true;
                double end = nextEvent;
                double start = pos;
                List<AxisInterval> visList = result;
                int i = visList.size() - 1;
                while (true) {
                    // Each undecided stretch appends a validTrue span and a validFalse span in
                    // turn. The matching span for the next undecided stretch therefore sits two
                    // places back, which is why the backward search looks past the last span.
                    if (i < 0 || i < visList.size() - intConstant6()) {
                        visList.add(new AxisInterval(start, end, segVisible, segConstraint));
                        break;
                    }
                    AxisInterval mv = visList.get(i);
                    if (mv.visible() == segVisible &&
                            mv.constraint() == segConstraint &&
                            Math.nextUp(mv.end()) == start) {
                        visList.set(i, new AxisInterval(
                                mv.start(), end, segVisible, segConstraint));
                        break;
                    }
                    i--;
                }
                // The second copy resets start and end to the same stretch, so both copies cover
                // identical ranges and differ only in flag and constraint.
                segConstraint = validFalse;
                segVisible = false;
                end = nextEvent;
                start = pos;
                visList = result;
                i = visList.size() - 1;
                while (true) {
                    // The validFalse copy uses its own linked window size and is searched the same
                    // way as the validTrue copy.
                    if (i < 0 || i < visList.size() - intConstant7()) {
                        visList.add(new AxisInterval(start, end, segVisible, segConstraint));
                        break;
                    }
                    AxisInterval mv = visList.get(i);
                    if (mv.visible() == segVisible &&
                            mv.constraint() == segConstraint &&
                            Math.nextUp(mv.end()) == start) {
                        visList.set(i, new AxisInterval(
                                mv.start(), end, segVisible, segConstraint));
                        break;
                    }
                    i--;
                }
            }
            // A stretch ending at or past smax is the last. Its end is nextEvent, which can exceed
            // smax if a classification point lies beyond the extent.
            if (nextEvent >= smax)
                return result;
            // The next stretch starts one representable double after this one ends, which matches
            // the adjacency test in the merge loops.
            pos = Math.nextUp(nextEvent);
            // When both points end at the same position, both indexes advance together. Otherwise
            // the next stretch would start past its own end.
            if (tn.z() == nextEvent)
                ti++;
            if (fn2.z() == nextEvent)
                fi++;
        }
    }

    /**
     * Rebuilds a PointProjector or DoubleIdentityOperator from a SerializedLambda in two steps.
     * First the implementation method name picks a target number. Then that target's checks on
     * method kind, functional interface class, method name and signature, and implementation class
     * and signature must all pass. Captured argument 0 is the Mapper and argument 1 the axis,
     * matching what the lambdas in solve capture. Any name or check that fails ends in
     * IllegalArgumentException.
     */
    private static Object deserializeLambda(SerializedLambda cs) {
        String implMethodName = cs.getImplMethodName();
        // A name matching none of the cases leaves target at this linked default.
        int target = intConstant8();
        // Switching on hashCode narrows the name quickly. Each case still calls equals, so a
        // different name with the same hash code does not select that target.
        switch (implMethodName.hashCode()) {
            case 171368738:
                if (implMethodName.equals(stringConstant9())) {
                    if (intConstant3() == 0) {
                        while (true) {
                            if (intConstant3() == 0)
                                break;
                        }
                    }
                    target = 0;
                }
                break;
            case 171368739:
                if (implMethodName.equals(stringConstant10())) {
                    target = 1;
                }
                break;
            case 1056421897:
                if (implMethodName.equals(stringConstant11())) {
                    // The third and fourth names take their target numbers from linked constants
                    // rather than literals.
                    target = intConstant12();
                }
                break;
            case 1056421898:
                if (implMethodName.equals(stringConstant13())) {
                    target = intConstant6();
                }
                break;
            default:
                break;
        }
        // Target 0 rebuilds the lower-interval projector, 1 the upper-interval projector, 2 the
        // point function reading the maximum and 3 the point function reading the minimum. A
        // target with no case, or a case whose checks fail, breaks out to the exception.
        switch (target) {
            case 0:
                if (cs.getImplMethodKind() == intConstant14()
                        && cs.getFunctionalInterfaceClass().equals(stringConstant15())
                        && (cs.getFunctionalInterfaceMethodName().equals(stringConstant16())
                        && cs.getFunctionalInterfaceMethodSignature().equals(stringConstant17()))) {
                    if (intConstant3() == 0) {
                        while (true) {
                            if (intConstant0() == 0)
                                break;
                        }
                    }
                    if (cs.getImplClass().equals(stringConstant18())
                            && cs.getImplMethodSignature().equals(stringConstant19())) {
                        // The second capture is cast to Integer and unboxed, so a null or
                        // non-Integer capture throws instead of returning.
                        Mapper evaluator = (Mapper) cs.getCapturedArg(0);
                        int axis = (Integer) cs.getCapturedArg(1);
                        // The rebuilt projector has the same body as the LOWER projector in solve,
                        // bound to the captured evaluator and axis.
                        return (PointProjector) (lo, hi) -> evaluator.boundsOver(axis, lo, hi).lowerInterval();
                    }
                }
                break;
            case 1:
                // Target 1 checks the method kind and interface class first, and the remaining
                // names and signatures in nested tests. All of them must hold before the captures
                // are read.
                if (cs.getImplMethodKind() == intConstant20()
                        && cs.getFunctionalInterfaceClass().equals(stringConstant21())) {
                    if (intConstant2() == 0) {
                        while (true) {
                            if (intConstant1() == 0)
                                break;
                        }
                    }
                    if (cs.getFunctionalInterfaceMethodName().equals(stringConstant22())
                            && (cs.getFunctionalInterfaceMethodSignature().equals(stringConstant23())
                            && cs.getImplClass().equals(stringConstant24()))) {
                        if (intConstant2() == 0) {
                            while (true) {
                                if (intConstant2() == 0)
                                    break;
                            }
                        }
                        if (cs.getImplMethodSignature().equals(stringConstant25())) {
                            Mapper evaluator = (Mapper) cs.getCapturedArg(0);
                            int axis = (Integer) cs.getCapturedArg(1);
                            // Same body as the non-LOWER projector in solve.
                            return (PointProjector) (lo, hi) -> evaluator.boundsOver(axis, lo, hi).upperInterval();
                        }
                    }
                }
                break;
            case 2:
                // Target 2 expects the same method kind constant as target 0.
                if (cs.getImplMethodKind() == intConstant14() && (cs.getFunctionalInterfaceClass()
                        .equals(stringConstant26()) && (cs.getFunctionalInterfaceMethodName().equals(stringConstant27())
                        && cs.getFunctionalInterfaceMethodSignature().equals(stringConstant28())))) {
                    if (intConstant3() == 0) {
                        while (true) {
                            if (intConstant2() == 0)
                                break;
                        }
                    }
                    if (cs.getImplClass().equals(stringConstant29())
                            && cs.getImplMethodSignature().equals(stringConstant30())) {
                        Mapper evaluator = (Mapper) cs.getCapturedArg(0);
                        int axis = (Integer) cs.getCapturedArg(1);
                        // Same body as the non-LOWER point function in solve, reading the maximum
                        // on axis.
                        return (DoubleIdentityOperator) t -> evaluator.boundsAt(axis, t).max(axis);
                    }
                }
                break;
            case 3:
                // Target 3 folds every check into one condition. Its implementation class is
                // compared against the same constant as target 1.
                if (cs.getImplMethodKind() == intConstant31() && (cs.getFunctionalInterfaceClass()
                        .equals(stringConstant32()) && cs.getFunctionalInterfaceMethodName().equals(stringConstant33())
                        && cs.getFunctionalInterfaceMethodSignature().equals(stringConstant34())
                        && (cs.getImplClass().equals(stringConstant24())
                        && cs.getImplMethodSignature().equals(stringConstant35())))) {
                    if (intConstant2() == 0) {
                        while (true) {
                            if (intConstant2() == 0)
                                break;
                        }
                    }
                    Mapper evaluator = (Mapper) cs.getCapturedArg(0);
                    int axis = (Integer) cs.getCapturedArg(1);
                    // Same body as the LOWER point function in solve, reading the minimum on axis.
                    return (DoubleIdentityOperator) t -> evaluator.boundsAt(axis, t).min(axis);
                }
                break;
            default:
                break;
        }
        // The exception message is itself a linked constant. A failure to link it surfaces as a
        // LinkageError in place of this exception.
        throw new IllegalArgumentException(stringConstant36());
    }

    // Linked constants: each is resolved once through a Bootstraps method and cached in its cell.
    private static int intConstant0() {
        // Each constant owns one fixed index in the shared cell array. A non-null cell means
        // linking has already happened, successfully or not.
        ConstantLinkCell link = ConstantLinkCell.cells.get(0);
        if (link == null) {
            try {
                // Calls the int bootstrap with a lookup for this class, the requested type
                // int.class and two numeric arguments. The result passes through constant, which
                // converts it to the requested type.
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,-835241009567355024L,-817797800);
                link = ConstantLinkCell.keep(0,value,null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later call rethrows the same error
                // rather than linking again.
                link = ConstantLinkCell.keep(0,null,error);
            }
        }
        // get either returns the cached value or throws the cached error; the cast unboxes the
        // value to int.
        return (int) link.get();
    }
    /**
     * Resolves Bootstraps.a with the int bootstrap signature once and caches the handle in cell 1,
     * which every int constant shares.
     */
    private static java.lang.invoke.MethodHandle intBootstrap() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(1);
        if (link == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(Bootstraps.class,"a",intBootstrapType());
                link = ConstantLinkCell.keep(1,value,null);
            } catch (ReflectiveOperationException error) {
                // Lookup failures arrive as reflective exceptions. failure turns them into the
                // matching LinkageError so they are cached and rethrown like linking errors.
                link = ConstantLinkCell.keep(1,null,ConstantLinkCell.failure(error));
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(1,null,error);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }
    /**
     * The parameters are Lookup, String, Class, long and int, with an Object return; this picks
     * out one overload of Bootstraps.a.
     */
    private static MethodType intBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,String.class,Class.class,long.class,int.class};
        return MethodType.methodType(Object.class,parameters);
    }
    private static int intConstant1() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(2);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,-7969841999724022915L,-1584932309);
                link = ConstantLinkCell.keep(2,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(2,null,error);
            }
        }
        return (int) link.get();
    }
    private static int intConstant2() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(3);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,7907079375749111128L,575693131);
                link = ConstantLinkCell.keep(3,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(3,null,error);
            }
        }
        return (int) link.get();
    }
    private static int intConstant3() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(4);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,49499926367033026L,-912221445);
                link = ConstantLinkCell.keep(4,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(4,null,error);
            }
        }
        return (int) link.get();
    }
    /**
     * Supplies the initial capacity of the span list in solveMonotone, from cell 5.
     */
    private static int intConstant4() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(5);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,-1491576321920821462L,-367581867);
                link = ConstantLinkCell.keep(5,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(5,null,error);
            }
        }
        return (int) link.get();
    }
    /**
     * Sets how many recent spans the merge for decided stretches searches, from cell 6.
     */
    private static int intConstant5() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(6);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,-7513536268215161180L,1050795008);
                link = ConstantLinkCell.keep(6,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(6,null,error);
            }
        }
        return (int) link.get();
    }
    /**
     * Serves both as the search window for validTrue spans and as the target for the fourth name
     * in deserializeLambda, from cell 7.
     */
    private static int intConstant6() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(7);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,4488729385911166655L,-501882715);
                link = ConstantLinkCell.keep(7,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(7,null,error);
            }
        }
        return (int) link.get();
    }
    /**
     * Search window for validFalse spans, from cell 8.
     */
    private static int intConstant7() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(8);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,-8963206747932896629L,1410971658);
                link = ConstantLinkCell.keep(8,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(8,null,error);
            }
        }
        return (int) link.get();
    }
    /**
     * Default target in deserializeLambda for names that match no case, from cell 9.
     */
    private static int intConstant8() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(9);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,-7647768763562729357L,-1950881081);
                link = ConstantLinkCell.keep(9,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(9,null,error);
            }
        }
        return (int) link.get();
    }
    /**
     * String constants go through the String bootstrap. This one is compared with the
     * implementation method name and lives in cell 10.
     */
    private static String stringConstant9() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(10);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",2040557612);
                link = ConstantLinkCell.keep(10,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(10,null,error);
            }
        }
        return (String) link.get();
    }
    /**
     * Resolves the String-returning overload of Bootstraps.a and caches it in cell 11 for every
     * string constant.
     */
    private static java.lang.invoke.MethodHandle stringBootstrap() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(11);
        if (link == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(Bootstraps.class,"a",stringBootstrapType());
                link = ConstantLinkCell.keep(11,value,null);
            } catch (ReflectiveOperationException error) {
                link = ConstantLinkCell.keep(11,null,ConstantLinkCell.failure(error));
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(11,null,error);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }
    /**
     * The fourth parameter is String rather than long and the return type is String, so this
     * lookup finds a different overload from intBootstrapType.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,String.class,Class.class,String.class,int.class};
        return MethodType.methodType(String.class,parameters);
    }
    private static String stringConstant10() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(12);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",2096751300);
                link = ConstantLinkCell.keep(12,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(12,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant11() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(13);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",-1176534969);
                link = ConstantLinkCell.keep(13,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(13,null,error);
            }
        }
        return (String) link.get();
    }
    /**
     * Target number for the third name in deserializeLambda, from cell 14.
     */
    private static int intConstant12() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(14);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,-8402133495763593160L,1806841828);
                link = ConstantLinkCell.keep(14,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(14,null,error);
            }
        }
        return (int) link.get();
    }
    private static String stringConstant13() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(15);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",-1884006079);
                link = ConstantLinkCell.keep(15,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(15,null,error);
            }
        }
        return (String) link.get();
    }
    /**
     * Expected implementation method kind for targets 0 and 2, from cell 16.
     */
    private static int intConstant14() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(16);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,6139219038028964918L,-128156483);
                link = ConstantLinkCell.keep(16,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(16,null,error);
            }
        }
        return (int) link.get();
    }
    private static String stringConstant15() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(17);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",-540917752);
                link = ConstantLinkCell.keep(17,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(17,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant16() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(18);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",-1142767118);
                link = ConstantLinkCell.keep(18,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(18,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant17() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(19);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",708756743);
                link = ConstantLinkCell.keep(19,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(19,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant18() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(20);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",-1287626797);
                link = ConstantLinkCell.keep(20,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(20,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant19() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(21);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",1393149590);
                link = ConstantLinkCell.keep(21,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(21,null,error);
            }
        }
        return (String) link.get();
    }
    /**
     * Expected implementation method kind for target 1, from cell 22.
     */
    private static int intConstant20() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(22);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,-7713489084036646305L,948732117);
                link = ConstantLinkCell.keep(22,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(22,null,error);
            }
        }
        return (int) link.get();
    }
    private static String stringConstant21() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(23);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",2044211386);
                link = ConstantLinkCell.keep(23,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(23,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant22() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(24);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",-1844187257);
                link = ConstantLinkCell.keep(24,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(24,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant23() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(25);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",2089420925);
                link = ConstantLinkCell.keep(25,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(25,null,error);
            }
        }
        return (String) link.get();
    }
    /**
     * Expected implementation class for both targets 1 and 3, from cell 26.
     */
    private static String stringConstant24() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(26);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",527192339);
                link = ConstantLinkCell.keep(26,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(26,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant25() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(27);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",1880773843);
                link = ConstantLinkCell.keep(27,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(27,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant26() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(28);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",-755431158);
                link = ConstantLinkCell.keep(28,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(28,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant27() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(29);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",35097148);
                link = ConstantLinkCell.keep(29,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(29,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant28() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(30);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",-1809810308);
                link = ConstantLinkCell.keep(30,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(30,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant29() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(31);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",931274206);
                link = ConstantLinkCell.keep(31,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(31,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant30() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(32);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",1558972665);
                link = ConstantLinkCell.keep(32,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(32,null,error);
            }
        }
        return (String) link.get();
    }
    /**
     * Expected implementation method kind for target 3, from cell 33.
     */
    private static int intConstant31() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(33);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(intBootstrap(),MethodHandles.lookup(),"",int.class,-4721384898921234902L,1948998986);
                link = ConstantLinkCell.keep(33,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(33,null,error);
            }
        }
        return (int) link.get();
    }
    private static String stringConstant32() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(34);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",1656961950);
                link = ConstantLinkCell.keep(34,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(34,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant33() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(35);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",-901475468);
                link = ConstantLinkCell.keep(35,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(35,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant34() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(36);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",2076700225);
                link = ConstantLinkCell.keep(36,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(36,null,error);
            }
        }
        return (String) link.get();
    }
    private static String stringConstant35() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(37);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",92397162);
                link = ConstantLinkCell.keep(37,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(37,null,error);
            }
        }
        return (String) link.get();
    }
    /**
     * Message of the IllegalArgumentException thrown when no target matches, from cell 38.
     */
    private static String stringConstant36() {
        ConstantLinkCell link = ConstantLinkCell.cells.get(38);
        if (link == null) {
            try {
                Object value = ConstantLinkCell.constant(stringBootstrap(),MethodHandles.lookup(),"",String.class,"",932291278);
                link = ConstantLinkCell.keep(38,value,null);
            } catch (LinkageError error) {
                link = ConstantLinkCell.keep(38,null,error);
            }
        }
        return (String) link.get();
    }
    /**
     * Holds one linking outcome: either a value or the LinkageError raised while producing it.
     * Each index is written at most once, so the first outcome stored by any thread is the one all
     * threads keep.
     */
    private static final class ConstantLinkCell {
        /**
         * Has 39 slots, indexes 0 to 38: one for each of the 37 constant methods and one for each
         * of the two bootstrap handles.
         */
        static final AtomicReferenceArray<ConstantLinkCell> cells = new AtomicReferenceArray<>(39);
        final Object value;
        final LinkageError error;
        ConstantLinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static ConstantLinkCell keep(int index, Object value, LinkageError error) {
            // compareAndSet stores the new cell only if the slot is still empty. A thread that
            // loses a race discards its own result, and reading the slot back returns the winner's
            // cell, whether value or error.
            cells.compareAndSet(index,null,new ConstantLinkCell(value, error));
            return cells.get(index);
        }
        Object get() {
            // A cached error is rethrown as the same instance on every call.
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) value).getTarget().type().equals(args[2]))) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap whose type has fewer than two parameters or does not take
                // Lookup first, before invoking it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // The bootstrap's result is passed through an identity handle of the requested
                // type, args[2], so a result that cannot be converted to that type fails here. For
                // int.class this unboxes and reboxes the value.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError already present as
         * the cause is returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to the matching Error, and anything else maps to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            // The new error takes the exception's own cause when it has one, and the exception
            // itself otherwise, so the underlying failure stays in the chain.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t)  throws T{throw (T) t;
          }
        }
}
