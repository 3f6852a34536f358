package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.DoubleUnaryOperator;

/**
 * Static helpers that turn motion parameters and obstacles into index ranges of an input set,
 * along with the interval arithmetic they share. The class is never instantiated.
 */
public final class CurveSolver {
    /**
     * This is read once, during class initialization. A LinkageError from the accessor is an
     * Error, so it leaves the static initializer unwrapped and the class cannot be used; later
     * uses then fail with NoClassDefFoundError.
     */
    private static final int REFINE_STEPS = intConst0();

    private CurveSolver() {
    }

    /**
     * Returns true whenever phase is nonzero. With phase 0 it returns false only when the squared
     * horizontal offset plus doubleConst3 is below doubleConst4.
     */
    public static boolean isInsideRegion(MotionParams params) {
        if (params.phase == 0) {
            if (intConst1() == 0) {
                // The accessors return the same cached value on every call, so an empty loop like
                // this either exits at once or never exits. It does not depend on the method's
                // arguments.
                while (intConst2() != 0) {
                }
            }
            double offsetX = params.offsetX;
            double offsetY = params.offsetY;
            boolean moving;
            // Written as a negated less-than so that a NaN offset counts as moving. Any comparison
            // with NaN is false, and its negation is true. isMoving and tangentDirection use the
            // same form.
            if (!(offsetX * offsetX + doubleConst3() + offsetY * offsetY < doubleConst4())) {
                if (intConst5() == 0) {
                    while (intConst5() != 0) {
                    }
                }
                moving = true;
                while (intConst2() != 0) {
                }
            } else {
                moving = false;
                if (intConst1() == 0) {
                    while (intConst2() != 0) {
                    }
                }
            }
            if (!moving) {
                if (intConst6() != 0) {
                    return false;
                }
                while (intConst6() != 0) {
                }
                return false;
            }
            if (intConst5() == 0) {
                while (intConst2() != 0) {
                }
            }
        } else {
            while (intConst2() != 0) {
            }
        }
        while (intConst6() != 0) {
        }
        return true;
    }

    /**
     * The same test as tangentDirection, with doubleConst7 and doubleConst8; keep the two in step.
     */
    private static boolean isMoving(MotionParams params) {
        double offsetX = params.offsetX;
        double offsetY = params.offsetY;
        boolean moving;
        if (!(offsetX * offsetX + doubleConst7() + offsetY * offsetY < doubleConst8())) {
            if (intConst2() == 0) {
                while (intConst6() != 0) {
                }
            }
            moving = true;
        } else {
            moving = false;
        }
        return moving;
    }

    /**
     * Returns the horizontal direction rotated by (scaleY, scaleX) and scaled by a grounded or
     * airborne factor. Callers read result[0] and result[1], so every array returned here needs at
     * least two elements.
     */
    static double[] tangentDirection(MotionParams params) {
        double offsetX = params.offsetX;
        double offsetY = params.offsetY;
        boolean moving;
        if (!(offsetX * offsetX + doubleConst7() + offsetY * offsetY < doubleConst8())) {
            moving = true;
            while (intConst1() != 0) {
            }
        } else {
            moving = false;
            if (intConst6() == 0) {
                while (intConst1() != 0) {
                }
            }
        }
        if (!moving) {
            if (intConst2() == 0) {
                while (intConst2() != 0) {
                }
            }
            // When not moving, the result is a zero-filled vector, so speedAt sees no horizontal
            // part.
            return new double[intConst9()];
        }
        double nx = params.offsetX;
        double nz = params.offsetY;
        // The length check uses doubleConst10 and doubleConst11, not the constants of the moving
        // test. At or below that threshold, and for NaN, the raw offsets are kept without
        // normalizing.
        double hh = nx * nx + doubleConst10() + nz * nz;
        if (hh > doubleConst11()) {
            if (intConst6() == 0) {
                while (intConst6() != 0) {
                }
            }
            double h = Math.sqrt(hh);
            nx /= h;
            nz /= h;
            if (intConst1() == 0) {
                while (intConst2() != 0) {
                }
            }
        } else {
            while (intConst2() != 0) {
            }
        }
        double dy;
        if (params.grounded) {
            if (intConst6() == 0) {
                while (intConst1() != 0) {
                }
            }
            dy = doubleConst12();
            while (intConst5() != 0) {
            }
        } else {
            dy = doubleConst13();
            if (intConst5() == 0) {
                while (intConst5() != 0) {
                }
            }
        }
        double[] result = new double[intConst14()];
        // dy times (nx, nz) rotated, with scaleY weighting the vector and scaleX its
        // perpendicular. Example: nx = 1, nz = 0, scaleY = 0, scaleX = 1 gives (0, dy).
        result[0] = dy * (nx * params.scaleY - nz * params.scaleX);
        result[1] = dy * (nz * params.scaleY + nx * params.scaleX);
        return result;
    }

    /**
     * Length of the tangent, with doubleConst15 * phase passed between its two horizontal
     * components to MathHelper.lengthSquared.
     */
    static double speedAt(MotionParams params) {
        double[] tan = tangentDirection(params);
        return Math.sqrt(MathHelper.lengthSquared(tan[0], doubleConst15() * params.phase, tan[1]));
    }

    /**
     * Error allowance around inputPoint: the largest of the per-axis rounding spans, plus
     * doubleConst20. The Y span is widened by a term proportional to |center| when direction is
     * nonzero.
     */
    static double toleranceFor(int direction, double center, Point32 inputPoint) {
        double y = inputPoint.coordY;
        // nextUp(y) - nextDown(y) spans the doubles on both sides of y. For y = 1.0 that is 2^-52
        // + 2^-53, because spacing just below 1.0 is half the spacing above it. An infinite
        // coordinate gives an infinite span, and a NaN gives NaN, which Math.max passes through to
        // the result.
        double yError = (Math.nextUp(y) - Math.nextDown(y)) / doubleConst12();
        double directionError;
        if (direction != 0) {
            if (intConst6() == 0) {
                while (intConst2() != 0) {
                }
            }
            directionError = doubleConst16() * Math.abs(center) * doubleConst17();
            while (intConst5() != 0) {
            }
        } else {
            directionError = doubleConst7();
            if (intConst5() == 0) {
                while (intConst5() != 0) {
                }
            }
        }
        double verticalError = yError + directionError;
        double x = inputPoint.coordX;
        double xError = (Math.nextUp(x) - Math.nextDown(x)) / doubleConst18();
        double z = inputPoint.coordZ;
        return Math.max(Math.max(xError, (Math.nextUp(z) - Math.nextDown(z)) / doubleConst19()), verticalError) + doubleConst20();
    }

    /**
     * steps is converted to float before multiplying, so counts above 2^24 in magnitude lose their
     * low bits.
     */
    static float scaleStep(int steps, float step) {
        return steps * step * floatConst21();
    }

    /**
     * True only for a plain box: no bounds, no compound, not Obstacle.NONE, nearest X and Y
     * extents inside the doubleConst22 bound when squared and summed, and nearest Z extent below
     * doubleConst23. Every other shape gives false.
     */
    public static boolean isValidShape(Obstacle shape) {
        if (shape.bounds == null) {
            if (intConst5() == 0) {
                while (intConst6() != 0) {
                }
            }
            if (shape.compound == null) {
                if (intConst1() == 0) {
                    while (intConst2() != 0) {
                    }
                }
                if (!shape.equals(Obstacle.NONE)) {
                    double distanceX = minMagnitude(shape.minX, shape.maxX);
                    double distanceY = minMagnitude(shape.minY, shape.maxY);
                    if (distanceX * distanceX + distanceY * distanceY < doubleConst22()) {
                        if (intConst2() == 0) {
                            while (intConst6() != 0) {
                            }
                        }
                        if (minMagnitude(shape.minZ, shape.maxZ) < doubleConst23()) {
                            if (intConst5() == 0) {
                                while (intConst1() != 0) {
                                }
                            }
                            while (intConst2() != 0) {
                            }
                            return true;
                        }
                    }
                    if (intConst5() != 0) {
                        return false;
                    }
                    while (intConst2() != 0) {
                    }
                    return false;
                }
                if (intConst6() != 0) {
                    return false;
                }
            }
        }
        while (intConst2() != 0) {
        }
        return false;
    }

    /**
     * Returns the indices of inputSet whose values the evaluator admits, as single points plus
     * whole ranges. Obstacle.NONE yields one range without evaluating anything. A shape with
     * bounds goes to solveComplex, and a plain box is evaluated here. counters may be null.
     */
    public static TimeRanges solveIntervals(FloatSet inputSet, Point32 inputPoint, Obstacle shape, MotionParams params, Point32 inputPoint2, StepCounter counters) {
        if (shape.equals(Obstacle.NONE)) {
            if (intConst6() == 0) {
                while (intConst1() != 0) {
                }
            }
            return new TimeRanges(new long[0], List.of(new LongRange2(longConst24(), inputSet.getEnd() - longConst25())));
        } else if (shape.bounds != null) {
            return solveComplex(inputSet, inputPoint, shape, params, inputPoint2, counters);
        } else {
            ObstacleEvaluator evaluator = new ObstacleEvaluator(inputPoint, shape, params);
            if (!evaluator.isApplicable()) {
                long visitedNodes = longConst26();
                // The value is capped before the narrowing cast. Casting a long above
                // Integer.MAX_VALUE to int keeps only the low 32 bits and can even give a negative
                // count.
                if (counters != null) {
                    if (intConst5() == 0) {
                        while (intConst6() != 0) {
                        }
                    }
                    if (visitedNodes > longConst27()) {
                        counters.addAs((int) Math.min(visitedNodes, longConst28()));
                    }
                }
                // When the evaluator cannot work by index, one probe at floatConst29 decides for
                // the whole set: either one range covering it or nothing.
                if (evaluator.admits(floatConst29(), inputPoint2)) {
                    if (intConst5() == 0) {
                        while (intConst5() != 0) {
                        }
                    }
                    return new TimeRanges(new long[0], List.of(new LongRange2(longConst30(), inputSet.getEnd() - longConst31())));
                }
                return TimeRanges.EMPTY;
            }
            // Starts from the single span [longConst30, getSize()) and narrows it by each
            // constraint the evaluator has. Spans stay half-open throughout.
            long[] spans = new long[intConst32()];
            spans[0] = longConst30();
            spans[1] = inputSet.getSize();
            if (evaluator.hasCurve) {
                spans = intersectIntervals(spans, evaluator.curveSpans(inputSet, inputPoint2, counters));
            }
            if (evaluator.hasLinear != 0) {
                spans = intersectIntervals(spans, evaluator.linearSpans(inputSet, inputPoint2, counters));
                if (intConst2() == 0) {
                    while (intConst5() != 0) {
                    }
                }
            } else {
                while (intConst5() != 0) {
                }
            }
            // Nothing survived, and there is no tail between getSize() and getEnd() left to probe
            // one by one.
            if (spans.length == 0 && inputSet.getEnd() == inputSet.getSize()) {
                if (intConst6() == 0) {
                    while (intConst2() != 0) {
                    }
                }
                return TimeRanges.EMPTY;
            }
            long[] bounds;
            if (evaluator.hasCurve) {
                bounds = new long[intConst9()];
                bounds[0] = longConst27();
                bounds[1] = longConst24();
                while (intConst6() != 0) {
                }
            } else {
                bounds = evaluator.outerSpans(inputSet, counters);
                if (intConst1() == 0) {
                    while (intConst6() != 0) {
                    }
                }
            }
            List<Long> listPoints = new ArrayList<>();
            List<LongRange2> trimmed = new ArrayList<>(intConst33());
            // visited starts at the tail length because every index from getSize() to getEnd() is
            // probed below.
            long visited = (inputSet.getEnd() - inputSet.getSize());
            for (int k = 0; k < spans.length; k += 2) {
                long spanLow = Math.max(spans[k], bounds[0]);
                long spanHigh = Math.min(spans[k + 1], bounds[1]);
                // When the span misses the bounds, both cut points move to the span end. The whole
                // span is then probed on the left, and the right loop does nothing.
                if (spanLow >= spanHigh) {
                    spanHigh = spanLow = spans[k + 1];
                }
                // Counts the probes: the left part, one probe for the inner range if it is
                // non-empty, and the right part. Example: span [10, 20) with bounds [13, 17] gives
                // 3 + 1 + 3 = 7.
                visited += spanLow - spans[k] + (spanLow < spanHigh ? 1 : 0) + spans[k + 1] - spanHigh;
                for (long offset = spans[k]; offset < spanLow; offset += longConst25()) {
                    if (evaluator.admits(inputSet.floatAt(offset, counters), inputPoint2)) {
                        listPoints.add(offset);
                    }
                }
                // The inner part is accepted or rejected as a whole from the value at spanLow
                // alone. This relies on admits giving the same answer across [spanLow, spanHigh).
                if (spanLow < spanHigh && evaluator.admits(inputSet.floatAt(spanLow, counters), inputPoint2)) {
                    trimmed.add(new LongRange2(spanLow, spanHigh - longConst25()));
                }
                for (long offset = spanHigh; offset < spans[k + 1]; offset += longConst31()) {
                    if (evaluator.admits(inputSet.floatAt(offset, counters), inputPoint2)) {
                        listPoints.add(offset);
                    }
                }
            }
            if (counters != null && visited > longConst27()) {
                counters.addAs((int) Math.min(visited, longConst34()));
            }

            // The tail is probed index by index. For a plain-box evaluator, a singleton value is
            // stored as a one-index range [i, i]; otherwise the index becomes a point.
            for (long outerSpan = inputSet.getSize(); outerSpan < inputSet.getEnd(); outerSpan += longConst35()) {
                float value = inputSet.floatAt(outerSpan, counters);
                if (!evaluator.admits(value, inputPoint2)) continue;
                if (evaluator.hasCurve || !evaluator.isSingleton(value)) {
                    listPoints.add(outerSpan);
                } else {
                    trimmed.add(new LongRange2(outerSpan, outerSpan));
                }
            }

            long[] arr = new long[listPoints.size()];

            for (int l = 0; l < arr.length; ++l) {
                arr[l] = listPoints.get(l);
            }

            // List.copyOf gives an unmodifiable list and throws on null elements.
            return new TimeRanges(arr, List.copyOf(trimmed));
        }
    }

    /**
     * Same capped counter update as in solveIntervals. A null counters does nothing.
     */
    private static void reportProgress(StepCounter counters, long visitedNodes) {
        if (counters != null) {
            if (intConst6() == 0) {
                while (intConst1() != 0) {
                }
            }
            if (visitedNodes > longConst24()) {
                if (intConst2() == 0) {
                    while (intConst5() != 0) {
                    }
                }
                counters.addAs((int) Math.min(visitedNodes, longConst34()));
                if (intConst6() != 0) {
                    return;
                }
            }
        }
        while (intConst1() != 0) {
        }
    }

    /**
     * Narrows spans the same way as solveIntervals but stops at the first hit. Each span is tested
     * once, through admitsSpan on the values at its two ends, instead of probing every index.
     */
    static boolean hasCrossing(FloatSet inputSet, Point32 inputPoint, BoundingBox2 bounds, MotionParams params, Point32 inputPoint2, StepCounter counters) {
        Obstacle obstacle = new Obstacle(bounds.minX(), bounds.maxX(), bounds.minY(), bounds.maxY(), bounds.minZ(), bounds.maxZ());
        ObstacleEvaluator evaluator = new ObstacleEvaluator(inputPoint, obstacle, params);
        if (!evaluator.isApplicable()) {
            if (intConst6() == 0) {
                while (intConst2() != 0) {
                }
            }
            return evaluator.admitsSpan(floatConst36(), floatConst29(), inputPoint2);
        }
        long[] curveSpans = new long[intConst9()];
        curveSpans[0] = longConst27();
        curveSpans[1] = inputSet.getSize();
        if (evaluator.hasCurve) {
            if (intConst5() == 0) {
                while (intConst5() != 0) {
                }
            }
            curveSpans = intersectIntervals(curveSpans, evaluator.curveSpans(inputSet, inputPoint2, counters));
            if (intConst2() == 0) {
                while (intConst2() != 0) {
                }
            }
        } else {
            while (intConst2() != 0) {
            }
        }
        if (evaluator.hasLinear != 0) {
            if (intConst6() == 0) {
                while (intConst5() != 0) {
                }
            }
            curveSpans = intersectIntervals(curveSpans, evaluator.linearSpans(inputSet, inputPoint2, counters));
            if (intConst2() == 0) {
                while (intConst5() != 0) {
                }
            }
        } else {
            while (intConst5() != 0) {
            }
        }
        for (int i = 0; i < curveSpans.length; i += 2) {
            // Spans are half-open, so the upper value is read at the end offset by longConst26.
            if (evaluator.admitsSpan(inputSet.floatAt(curveSpans[i], counters), inputSet.floatAt(curveSpans[i + 1] - longConst26(), counters), inputPoint2)) {
                return true;
            }
        }
        // Tail indices are tested as degenerate spans with the same value at both ends.
        for (long index = inputSet.getSize(); index < inputSet.getEnd(); index += longConst26()) {
            if (evaluator.admitsSpan(inputSet.floatAt(index, counters), inputSet.floatAt(index, counters), inputPoint2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests one value range against a box built from bounds, without reading any input set.
     */
    static boolean admitsRange(Point32 inputPoint, BoundingBox2 bounds, MotionParams params, float minValue, float maxValue, Point32 inputPoint2) {
        Obstacle obstacle = new Obstacle(bounds.minX(), bounds.maxX(), bounds.minY(), bounds.maxY(), bounds.minZ(), bounds.maxZ());
        ObstacleEvaluator evaluator = new ObstacleEvaluator(inputPoint, obstacle, params);
        return evaluator.admitsSpan(minValue, maxValue, inputPoint2);
    }

    /**
     * For shapes with bounds. It first finds where the host evaluator's band is met, then clips
     * those index ranges against horizontal collision profiles and merges the results.
     */
    private static TimeRanges solveComplex(FloatSet inputSet, Point32 inputPoint, Obstacle shape, MotionParams params, Point32 inputPoint2, StepCounter counters) {
        // Obstacle takes (minX, maxX, minY, maxY, minZ, maxZ), as hasCrossing passes them, so the
        // shape's Z extent fills the host's Y slots here and constants fill the others.
        ObstacleEvaluator host = new ObstacleEvaluator(inputPoint, new Obstacle(doubleConst3(), doubleConst7(), shape.minZ, shape.maxZ, doubleConst10(), doubleConst37()), params);
        final List roots = host.solveRoots(inputSet, inputPoint2, counters);
        // No root means the band is never met, so no horizontal profile can add a range.
        if (roots.isEmpty()) {
            if (intConst6() == 0) {
                while (intConst5() != 0) {
                }
            }
            return TimeRanges.EMPTY;
        }
        double[] roundingRadius = Arc.getBounds(inputSet, roots, counters);
        double[] dir = tangentDirection(params);
        Bounds5 cap = shape.bounds;
        // Clipping margin: inputPoint's epsilon plus ulp-scaled terms. These grow with the cap
        // size and with the direction length times roundingRadius[1], so larger magnitudes get a
        // wider margin.
        double squareRadius = Arc.computeEpsilon(inputPoint, 1) + Math.ulp(doubleConst11()) * (Math.abs(cap.bottom()) * Math.hypot(cap.left(), cap.top()) + roundingRadius[1] * Math.hypot(dir[0], dir[1]));
        // The ray starts at the offset between the two points. For each piece below, it is shifted
        // by (minX, minY) into that piece's frame.
        double dx = inputPoint2.coordX - inputPoint.coordX;
        double dz = inputPoint2.coordZ - inputPoint.coordZ;
        List<double[]> collisionProfiles = new ArrayList<>(intConst38());
        if (shape.isCurved()) {
            if (intConst1() == 0) {
                while (intConst1() != 0) {
                }
            }
            double originX = doubleConst10();
            double originY = doubleConst37();
            double[] xCoefficients = new double[intConst9()];
            xCoefficients[0] = squareRadius;
            xCoefficients[1] = doubleConst7();
            double[] zCoefficients = new double[intConst32()];
            zCoefficients[0] = doubleConst37();
            zCoefficients[1] = squareRadius;
            double[] lowerLimits = new double[intConst9()];
            lowerLimits[0] = doubleConst39();
            lowerLimits[1] = doubleConst40();
            double[] upperLimits = new double[intConst14()];
            upperLimits[0] = doubleConst41();
            upperLimits[1] = doubleConst13();
            collisionProfiles.add(Polygon.buildPolygon(originX, originY, xCoefficients, zCoefficients, lowerLimits, upperLimits).clipRay(dx, dz, dir[0], dir[1], roundingRadius[0], roundingRadius[1]));
            if (intConst5() == 0) {
                while (intConst2() != 0) {
                }
            }
        } else {
            while (intConst2() != 0) {
            }
        }
        // One profile per piece. roofSeg[0] and roofSeg[1] become the lower and upper limits of
        // the row at intConst46.
        for (double[] roofSeg : shape.pieces()) {
            double originX = doubleConst3();
            double originY = doubleConst7();
            double[] xCoefficients = new double[intConst42()];
            xCoefficients[0] = shape.maxX - shape.minX;
            xCoefficients[1] = doubleConst37();
            xCoefficients[intConst9()] = squareRadius;
            xCoefficients[intConst43()] = doubleConst10();
            xCoefficients[intConst44()] = cap.left();
            double[] zCoefficients = new double[intConst45()];
            zCoefficients[0] = doubleConst7();
            zCoefficients[1] = shape.maxY - shape.minY;
            zCoefficients[intConst32()] = doubleConst37();
            zCoefficients[intConst38()] = squareRadius;
            zCoefficients[intConst46()] = cap.top();
            double[] lowerLimits = new double[intConst42()];
            lowerLimits[0] = doubleConst37();
            lowerLimits[1] = doubleConst3();
            lowerLimits[intConst33()] = doubleConst40();
            lowerLimits[intConst47()] = doubleConst48();
            lowerLimits[intConst46()] = roofSeg[0];
            double[] upperLimits = new double[intConst42()];
            upperLimits[0] = doubleConst11();
            upperLimits[1] = doubleConst41();
            upperLimits[intConst33()] = doubleConst49();
            upperLimits[intConst47()] = doubleConst41();
            upperLimits[intConst46()] = roofSeg[1];
            collisionProfiles.add(Polygon.buildPolygon(originX, originY, xCoefficients, zCoefficients, lowerLimits, upperLimits).clipRay(dx - shape.minX, dz - shape.minY, dir[0], dir[1], roundingRadius[0], roundingRadius[1]));
        }
        List entries = new ArrayList<>();
        for (double[] segs : collisionProfiles) {
            // Each profile gives its bounds in segs[0] and segs[1]. A null result contributes no
            // ranges.
            if (segs == null) {
                continue;
            }
            entries.addAll(Arc.clipRanges(inputSet, roots, segs[0], segs[1], counters));
        }
        // Ranges from different profiles may overlap, so they pass through Arc.mergeRanges. No
        // single points are returned on this path.
        return new TimeRanges(new long[0], Arc.mergeRanges(entries));
    }

    /**
     * Finds where profile dips below currentHeight around its lowest point in [startTime,
     * endTime]. It returns [low, high] of that dip, or null when even the minimum found is not
     * below currentHeight. The minimum search assumes profile falls and then rises on the
     * interval; with several dips it can settle on any of them.
     */
    private static double[] bisectMinimum(DoubleUnaryOperator profile, double startTime, double endTime, double currentHeight) {
        double mid0 = startTime;
        double mid1 = endTime;
        for (int i = 0; i < intConst50(); ++i) {
            // Each round compares two interior probes and drops the outer part on the higher side,
            // shrinking the bracket by the same fraction every round.
            double t = (mid1 - mid0) / doubleConst51();

            if (profile.applyAsDouble(mid0 + t) < profile.applyAsDouble(mid1 - t)) {
                mid1 -= t;
            } else {
                mid0 += t;
            }
        }
        double mid = (mid0 + mid1) * doubleConst52();

        // Written negated so that a NaN at the minimum also gives null.
        if (!(profile.applyAsDouble(mid) < currentHeight)) {
            if (intConst2() == 0) {
                while (intConst1() != 0) {
                }
            }
            return null;
        }
        double[] result = new double[intConst14()];
        double crossLow;
        // If the start is already below currentHeight, the dip reaches it and no search is needed
        // on this side.
        if (profile.applyAsDouble(startTime) < currentHeight) {
            if (intConst6() == 0) {
                while (intConst5() != 0) {
                }
            }
            crossLow = startTime;
        } else {
            // Bisection keeps profile(inside) below currentHeight and profile(outside) not below
            // it. inside starts at mid, which passed the check above, so the returned bound is
            // always a point below currentHeight. The end side below works the same way.
            double outside = startTime;
            double inside = mid;
            for (int i = 0; i < intConst53(); ++i) {
                double t = (inside + outside) * doubleConst54();
                if (profile.applyAsDouble(t) < currentHeight) {
                    inside = t;
                } else {
                    outside = t;
                }
            }
            crossLow = inside;
        }
        result[0] = crossLow;

        double crossHigh;
        if (profile.applyAsDouble(endTime) < currentHeight) {
            if (intConst6() == 0) {
                while (intConst1() != 0) {
                }
            }
            crossHigh = endTime;
        } else {
            double outside = endTime;
            double inside = mid;
            for (int i = 0; i < intConst0(); ++i) {
                double t = (inside + outside) * doubleConst55();
                if (profile.applyAsDouble(t) < currentHeight) {
                    inside = t;
                } else {
                    outside = t;
                }
            }
            crossHigh = inside;
        }
        result[1] = crossHigh;
        return result;
    }

    /**
     * admitsPoint, pointSpread, firstHit, lastHit and shapeAt each build an ObstacleEvaluator for one
     * point through Obstacle.fromPoint and forward a single call.
     */
    static boolean admitsPoint(Point32 inputPoint, Vec3 point, MotionParams params, float currentHeight, Point32 inputPoint2) {
        Obstacle obstacle = Obstacle.fromPoint(point.x(), point.y(), point.z());
        ObstacleEvaluator evaluator = new ObstacleEvaluator(inputPoint, obstacle, params);
        return evaluator.admits(currentHeight, inputPoint2);
    }

    static double pointSpread(Point32 inputPoint, Vec3 point, MotionParams params, float currentHeight, Point32 inputPoint2) {
        Obstacle obstacle = Obstacle.fromPoint(point.x(), point.y(), point.z());
        ObstacleEvaluator evaluator = new ObstacleEvaluator(inputPoint, obstacle, params);
        return evaluator.spreadAt(currentHeight, inputPoint2);
    }

    /**
     * firstHit and lastHit differ only in the last argument to scan: longConst56 here, longConst26
     * in lastHit.
     */
    static long firstHit(FloatSet inputSet, Point32 inputPoint, Vec3 point, MotionParams params, Point32 inputPoint2, StepCounter counters) {
        Obstacle obstacle = Obstacle.fromPoint(point.x(), point.y(), point.z());
        ObstacleEvaluator evaluator = new ObstacleEvaluator(inputPoint, obstacle, params);
        return evaluator.scan(inputSet, inputPoint2, counters, longConst56());
    }

    static long lastHit(FloatSet inputSet, Point32 inputPoint, Vec3 point, MotionParams params, Point32 inputPoint2, StepCounter counters) {
        Obstacle obstacle = Obstacle.fromPoint(point.x(), point.y(), point.z());
        ObstacleEvaluator evaluator = new ObstacleEvaluator(inputPoint, obstacle, params);
        return evaluator.scan(inputSet, inputPoint2, counters, longConst26());
    }

    static Vec3 shapeAt(Point32 inputPoint, Vec3 point, MotionParams params, float minValue, float maxValue) {
        Obstacle obstacle = Obstacle.fromPoint(point.x(), point.y(), point.z());
        ObstacleEvaluator evaluator = new ObstacleEvaluator(inputPoint, obstacle, params);
        return evaluator.pointAt(minValue, maxValue);
    }

    /**
     * Builds a box from the offsets that carry inputPoint to inputPoint2 on each axis, with X and
     * Z scaled by scale. On X and Z, findCrossings collects every offset v whose clamped sum
     * equals the end coordinate. When there is none, the plain difference is used for both ends.
     */
    public static Obstacle buildShape(Point32 inputPoint, Point32 inputPoint2, float scale) {
        double startX = inputPoint.coordX;
        double endX = inputPoint2.coordX;
        boolean clampX = true;
        // findCrossings needs this function to be nondecreasing in v. The sum start + v is, and
        // changing the clamp bounds must keep it so.
        double[] crossingsX = findCrossings(doubleConst57(), doubleConst58(), v -> {
            double x;
            if (clampX) {
                if (intConst5() == 0) {
                    while (intConst1() != 0) {
                    }
                }
                double value = startX + v;
                if (value < doubleConst59()) {
                    if (intConst2() == 0) {
                        while (intConst2() != 0) {
                        }
                    }
                    x = doubleConst60();
                    while (intConst2() != 0) {
                    }
                } else {
                    x = Math.min(value, doubleConst61());
                    if (intConst5() == 0) {
                        while (intConst2() != 0) {
                        }
                    }
                }
            } else {
                x = startX + v;
                if (intConst6() != 0) {
                    return x;
                }
            }
            while (intConst6() != 0) {
            }
            return x;
        }, endX);
        double[] dx;
        if (crossingsX != null) {
            if (intConst6() == 0) {
                while (intConst6() != 0) {
                }
            }
            dx = crossingsX;
        } else {
            dx = new double[intConst33()];
            dx[0] = endX - startX;
            dx[1] = endX - startX;
        }
        double startZ = inputPoint.coordZ;
        double endZ = inputPoint2.coordZ;
        boolean clampZ = true;
        double[] crossingsZ = findCrossings(doubleConst62(), doubleConst63(), v -> {
            double x;
            if (clampZ) {
                if (intConst5() == 0) {
                    while (intConst1() != 0) {
                    }
                }
                double value = startZ + v;
                if (value < doubleConst59()) {
                    if (intConst2() == 0) {
                        while (intConst2() != 0) {
                        }
                    }
                    x = doubleConst60();
                    while (intConst2() != 0) {
                    }
                } else {
                    x = Math.min(value, doubleConst61());
                    if (intConst5() == 0) {
                        while (intConst2() != 0) {
                        }
                    }
                }
            } else {
                x = startZ + v;
                if (intConst6() != 0) {
                    return x;
                }
            }
            while (intConst6() != 0) {
            }
            return x;
        }, endZ);
        double[] dz;
        if (crossingsZ != null) {
            if (intConst2() == 0) {
                while (intConst2() != 0) {
                }
            }
            dz = crossingsZ;
            while (intConst6() != 0) {
            }
        } else {
            dz = new double[intConst32()];
            dz[0] = endZ - startZ;
            dz[1] = endZ - startZ;
            if (intConst2() == 0) {
                while (intConst6() != 0) {
                }
            }
        }
        // Y goes through clampRange, which searches the unclamped sum and adjusts the ends itself.
        // The two Y ends are scaled by separate constants rather than by scale.
        double[] yr = clampRange(inputPoint.coordY, inputPoint2.coordY);
        return new Obstacle(dx[0] * scale, dx[1] * scale, yr[0] * doubleConst64(), yr[1] * doubleConst65(), dz[0] * scale, dz[1] * scale);
    }

    /**
     * Returns [min, max] of the offsets v with baseY + v == newY. It then reshapes that range
     * depending on where it lies relative to doubleConst70, doubleConst10, doubleConst7 and
     * doubleConst72.
     */
    static double[] clampRange(double baseY, double newY) {
        boolean clamp = false;
        // The result is a range, not a single difference, because baseY + v rounds, so many
        // adjacent v can give the same sum. With baseY = newY = 1.0e16, where doubles lie 2 apart,
        // every v from -1.0 to 1.0 gives exactly 1.0e16 under round-half-even, provided the search
        // interval covers it.
        double[] crossings = findCrossings(doubleConst66(), doubleConst67(), v -> {
            double x;
            if (clamp) {
                if (intConst5() == 0) {
                    while (intConst1() != 0) {
                    }
                }
                double value = baseY + v;
                if (value < doubleConst59()) {
                    if (intConst2() == 0) {
                        while (intConst2() != 0) {
                        }
                    }
                    x = doubleConst60();
                    while (intConst2() != 0) {
                    }
                } else {
                    x = Math.min(value, doubleConst61());
                    if (intConst5() == 0) {
                        while (intConst2() != 0) {
                        }
                    }
                }
            } else {
                x = baseY + v;
                if (intConst6() != 0) {
                    return x;
                }
            }
            while (intConst6() != 0) {
            }
            return x;
        }, newY);
        double[] r;
        if (crossings != null) {
            if (intConst5() == 0) {
                while (intConst2() != 0) {
                }
            }
            r = crossings;
        } else {
            r = new double[intConst9()];
            r[0] = newY - baseY;
            r[1] = newY - baseY;
        }
        // minY also serves as a not-yet-set flag. The isNaN checks below fill it only while it is
        // NaN, and if it is still NaN at the end, r is returned unchanged.
        double minY = doubleConst68();
        double maxY = doubleConst69();
        if (r[0] <= doubleConst70()) {
            minY = r[0];
            maxY = Math.min(r[1], doubleConst71());
        }
        // These branches run in order and each may overwrite maxY, so the last one that matches
        // decides the upper end. Reordering them changes results.
        if (r[0] <= doubleConst10()) {
            if (intConst2() == 0) {
                while (intConst6() != 0) {
                }
            }
            if (r[1] >= doubleConst7()) {
                if (Double.isNaN(minY)) {
                    if (intConst5() == 0) {
                        while (intConst5() != 0) {
                        }
                    }
                    minY = doubleConst37();
                }
                maxY = doubleConst10();
            }
        }
        if (r[1] >= doubleConst72()) {
            if (intConst6() == 0) {
                while (intConst6() != 0) {
                }
            }
            if (Double.isNaN(minY)) {
                if (intConst1() == 0) {
                    while (intConst2() != 0) {
                    }
                }
                minY = Math.max(r[0], doubleConst73());
            }
            maxY = r[1];
            if (intConst1() == 0) {
                while (intConst1() != 0) {
                }
            }
        } else {
            while (intConst1() != 0) {
            }
        }
        if (Double.isNaN(minY)) {
            return r;
        }
        double[] range = new double[intConst14()];
        range[0] = minY;
        range[1] = maxY;
        return range;
    }

    /**
     * Values below doubleConst59 become doubleConst59, and values above doubleConst74 become
     * doubleConst74. NaN passes through, because the < test is false and Math.min returns NaN.
     */
    private static double clampUnit(double value) {
        double clamped;
        if (value < doubleConst59()) {
            if (intConst2() == 0) {
                while (intConst1() != 0) {
                }
            }
            clamped = doubleConst59();
        } else {
            clamped = Math.min(value, doubleConst74());
        }
        return clamped;
    }

    // Binary search over the ordered bit patterns of [first, last] for the run where f equals target.
    private static double[] findCrossings(double first, double last, DoubleUnaryOperator f, double target) {
        // Sortable bits keep double order as long order. The search therefore steps through every
        // double between first and last, and the ends it finds are exact to the last bit.
        long min = SortableBits.toSortableBits(first);
        long max = SortableBits.toSortableBits(last);
        boolean strict = false;
        // First search: the lowest bit pattern where f reaches target. This needs f to be
        // nondecreasing over [first, last]. Otherwise the predicate can flip more than once, and
        // the pattern found need not be the first crossing.
        min = SortableBits.binarySearchFirst(min, max, bits -> {
            // A NaN from f compares false against target, so it counts as below target.
            double value = f.applyAsDouble(SortableBits.fromSortableBits(bits));
            boolean solved;
            if (strict) {
                if (intConst5() == 0) {
                    while (intConst6() != 0) {
                    }
                }
                solved = value > target;
            } else if (value >= target) {
                if (intConst1() == 0) {
                    while (intConst2() != 0) {
                    }
                }
                solved = true;
            } else {
                solved = false;
            }
            return solved;
        });
        // A min past max means no value in the range reaches target.
        if (min <= max) {
            if (intConst2() == 0) {
                while (intConst1() != 0) {
                }
            }
            double value = f.applyAsDouble(SortableBits.fromSortableBits(min));
            // If f jumps over target, the first value at or above it is already greater, and the
            // result is null: no offset hits target exactly.
            if (value == target) {
                boolean strictAfter = true;
                // Second search, starting from min: the first pattern where f exceeds target. The
                // run of exact hits ends one step before it.
                long max2 = SortableBits.binarySearchFirst(min, max, bits -> {
                    double probe = f.applyAsDouble(SortableBits.fromSortableBits(bits));
                    boolean solved;
                    if (strictAfter) {
                        if (intConst5() == 0) {
                            while (intConst6() != 0) {
                            }
                        }
                        solved = probe > target;
                    } else if (probe >= target) {
                        if (intConst1() == 0) {
                            while (intConst2() != 0) {
                            }
                        }
                        solved = true;
                    } else {
                        solved = false;
                    }
                    return solved;
                });
                double[] result = new double[intConst14()];
                result[0] = SortableBits.fromSortableBits(min);
                result[1] = SortableBits.fromSortableBits(max2 - longConst31());
                return result;
            }
            if (intConst5() != 0) {
                return null;
            }
        }
        while (intConst6() != 0) {
        }
        return null;
    }

    /**
     * Pairwise intersection of two lists of half-open [start, end) pairs. Empty and merely
     * touching overlaps are dropped because start < end is required. Example: [0, 10) with [2, 4)
     * and [6, 12) gives [2, 4) and [6, 10). Each input must be sorted and disjoint; then at most n
     * + m - 1 pairs overlap, which fits the buffer of left.length + right.length entries.
     */
    private static long[] intersectIntervals(long[] left, long[] right) {
        long[] result = new long[left.length + right.length];
        int count = 0;
        for (int ai = 0; ai < left.length; ai += 2) {
            for (int bi = 0; bi < right.length; bi += 2) {
                long start = Math.max(left[ai], right[bi]);
                long end = Math.min(left[ai + 1], right[bi + 1]);
                if (start < end) {
                    result[count++] = start;
                    result[count++] = end;
                }
            }
        }
        return Arrays.copyOf(result, count);
    }

    /**
     * Finds one interval at or after index. Rising: it starts at the first index where
     * functionFrom reaches targetAngle and ends at the first later index where functionTo exceeds
     * it. Falling mirrors this with functionTo <= targetAngle and functionFrom < targetAngle. The
     * result is [min, max], or an empty array when max is not past min.
     */
    static long[] findIntervals(FloatSet inputSet, AngleInterpolator functionTo, AngleInterpolator functionFrom, double targetAngle, boolean rising, long index, StepCounter counters) {
        long min;
        if (rising) {
            min = inputSet.firstIndexWhereFrom(ix -> {
                boolean hit;
                if (functionFrom.at(ix) >= targetAngle) {
                    if (intConst5() == 0) {
                        while (intConst6() != 0) {
                        }
                    }
                    hit = true;
                } else {
                    hit = false;
                    if (intConst1() != 0) {
                        return hit;
                    }
                }
                while (intConst2() != 0) {
                }
                return hit;
            }, index, counters);
            while (intConst6() != 0) {
            }
        } else {
            min = inputSet.firstIndexWhereFrom(ix -> {
                boolean hit;
                if (functionTo.at(ix) <= targetAngle) {
                    if (intConst5() == 0) {
                        while (intConst1() != 0) {
                        }
                    }
                    hit = true;
                } else {
                    hit = false;
                    if (intConst6() != 0) {
                        return hit;
                    }
                }
                while (intConst2() != 0) {
                }
                return hit;
            }, index, counters);
            if (intConst5() == 0) {
                while (intConst6() != 0) {
                }
            }
        }
        long max;
        if (rising) {
            if (intConst1() == 0) {
                while (intConst1() != 0) {
                }
            }
            max = inputSet.firstIndexWhereFrom(ix -> {
                boolean hit;
                if (functionTo.at(ix) > targetAngle) {
                    hit = true;
                } else {
                    hit = false;
                    if (intConst1() != 0) {
                        return hit;
                    }
                }
                while (intConst6() != 0) {
                }
                return hit;
            }, min, counters);
        } else {
            max = inputSet.firstIndexWhereFrom(ix -> {
                boolean hit;
                if (functionFrom.at(ix) < targetAngle) {
                    hit = true;
                } else {
                    hit = false;
                    if (intConst2() != 0) {
                        return hit;
                    }
                }
                while (intConst5() != 0) {
                }
                return hit;
            }, min, counters);
        }
        long[] result;
        if (min < max) {
            if (intConst1() == 0) {
                while (intConst2() != 0) {
                }
            }
            result = new long[intConst9()];
            result[0] = min;
            result[1] = max;
        } else {
            result = new long[0];
            if (intConst2() != 0) {
                return result;
            }
        }
        while (intConst5() != 0) {
        }
        return result;
    }

    /**
     * When one side is empty, the other array is returned itself, not a copy, so the caller shares
     * it. Otherwise the pairs are put in start order. They merge into one pair when the first end
     * reaches the next start; because the test is >=, touching pairs merge too.
     */
    private static long[] unionIntervals(long[] left, long[] right) {
        if (left.length == 0) {
            if (intConst5() == 0) {
                while (intConst1() != 0) {
                }
            }
            return right;
        } else if (right.length == 0) {
            if (intConst6() == 0) {
                while (intConst1() != 0) {
                }
            }
            return left;
        } else {
            long[] joined = Arrays.copyOf(left, left.length + right.length);
            System.arraycopy(right, 0, joined, left.length, right.length);
            if (joined[intConst32()] < joined[0]) {
                if (intConst2() == 0) {
                    while (intConst5() != 0) {
                    }
                }
                long[] swapped = new long[intConst44()];
                swapped[0] = joined[intConst9()];
                swapped[1] = joined[intConst43()];
                swapped[intConst32()] = joined[0];
                swapped[intConst47()] = joined[1];
                joined = swapped;
                if (intConst6() == 0) {
                    while (intConst2() != 0) {
                    }
                }
            } else {
                while (intConst2() != 0) {
                }
            }
            long[] result;
            if (joined[1] >= joined[intConst9()]) {
                if (intConst1() == 0) {
                    while (intConst6() != 0) {
                    }
                }
                result = new long[intConst33()];
                result[0] = joined[0];
                result[1] = Math.max(joined[1], joined[intConst75()]);
            } else {
                result = joined;
                if (intConst2() != 0) {
                    return result;
                }
            }
            while (intConst5() != 0) {
            }
            return result;
        }
    }

    /**
     * Magnitude of the endpoint nearest zero. When first <= doubleConst37 and last >=
     * doubleConst3, doubleConst10 is returned instead. When that test fails, (-5.0, -2.0) gives
     * 2.0.
     */
    static double minMagnitude(double first, double last) {
        if (first <= doubleConst37()) {
            if (intConst6() == 0) {
                while (intConst2() != 0) {
                }
            }
            if (last >= doubleConst3()) {
                if (intConst1() == 0) {
                    while (intConst1() != 0) {
                    }
                }
                return doubleConst10();
            }
        }
        return Math.min(Math.abs(first), Math.abs(last));
    }

    /**
     * Magnitude of the endpoint farthest from zero: (-7.0, 3.0) gives 7.0.
     */
    static double maxMagnitude(double first, double last) {
        return Math.max(Math.abs(first), Math.abs(last));
    }

    /**
     * Every constant accessor below has this shape: read the slot, link on a miss, cache the value
     * or the LinkageError, then unbox. Once a slot is filled, the same value comes back on every
     * call for the life of the class, and a cached error is rethrown on every call. The unboxing
     * cast must match the type passed to constant(), which is int here.
     */
    private static int intConst0() {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                site = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7949551956797935697L, -1442499774), null);
            } catch (LinkageError error) {
                site = Linkage.keep(0, null, error);
            }
        }
        return (Integer) site.get();
    }

    /**
     * Links the shared bootstrap once and caches it in slot 1: the static method a on
     * ConstantDecoder, with the type from bootstrapType(). A failed lookup is turned into the
     * matching LinkageError by Linkage.failure and cached. Each constant accessor that later calls
     * this catches and caches that same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                site = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                site = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                site = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * This must match what constant() is handed: Lookup, name, requested Class, a long and an int,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int intConst1() {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                site = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -7526240379646331366L, 1256563488), null);
            } catch (LinkageError error) {
                site = Linkage.keep(2, null, error);
            }
        }
        return (Integer) site.get();
    }

    /**
     * Per-slot cache of linked constants. Each accessor owns one slot in cells. A filled slot
     * holds either the linked value or the LinkageError that linking raised, and get() rethrows
     * the error when one is stored.
     */
    private static final class Linkage {
        /**
         * Sized 77 for slots 0 to 76. Slot 1 belongs to bootstrapHandle(), so intConst0 uses slot
         * 0 and each later accessor numbered n uses slot n + 1, up to intConst75 in slot 76. A new
         * accessor needs a slot of its own and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(77);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first store win. When two threads link the same slot at
         * once, both return whatever was stored first, so every caller sees one value. A stored
         * error is never replaced, so a failed slot keeps throwing that same error and linking is
         * not retried.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the cached LinkageError itself, so every call after a failed link throws the
         * identical instance.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a call-site bootstrap and checks that it returned a CallSite whose target type
         * equals arguments[2], the requested type. Errors pass through as they are. Any other
         * throwable, including the ClassCastException and WrongMethodTypeException raised here, is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a constant bootstrap with (lookup, name, type, long, int) and converts the result
         * to the type in arguments[2] through an identity handle. invoke applies the usual handle
         * conversions, so a result of the wrong box type, or a null for a primitive type, fails
         * here as BootstrapMethodError rather than later at the accessor's cast.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least the lookup plus one more argument, with Lookup
                // first. Anything else is rejected before it is invoked.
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
         * Maps a reflective lookup failure to a LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that
         * already is a LinkageError is returned as it is.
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
            // Keeps the underlying cause when there is one. Otherwise the reflective exception
            // itself becomes the cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable without declaring it. At call sites T is inferred as
         * RuntimeException and the cast is erased, so checked exceptions pass through unchecked.
         * The return type lets a caller write throw pass(t) so the compiler sees that branch end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static double doubleConst3() {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                site = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 8176915907296308859L, -109118876), null);
            } catch (LinkageError error) {
                site = Linkage.keep(4, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst4() {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 2803093277561181917L, -328005927), null);
            } catch (LinkageError error) {
                site = Linkage.keep(5, null, error);
            }
        }
        return (Double) site.get();
    }

    private static int intConst5() {
        Linkage site = Linkage.cells.get(6);
        if (site == null) {
            try {
                site = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -347731521546276087L, -1081801681), null);
            } catch (LinkageError error) {
                site = Linkage.keep(6, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static int intConst6() {
        Linkage site = Linkage.cells.get(7);
        if (site == null) {
            try {
                site = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -8416044474325274034L, 1181248786), null);
            } catch (LinkageError error) {
                site = Linkage.keep(7, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static double doubleConst7() {
        Linkage site = Linkage.cells.get(8);
        if (site == null) {
            try {
                site = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -8171764004790985689L, 645547232), null);
            } catch (LinkageError error) {
                site = Linkage.keep(8, null, error);
            }
        }
        return (Double) site.get();
    }

    private static int intConst2() {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5204151462832125377L, 460128033), null);
            } catch (LinkageError error) {
                site = Linkage.keep(3, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static double doubleConst8() {
        Linkage site = Linkage.cells.get(9);
        if (site == null) {
            try {
                site = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -9083604951981881483L, 65462692), null);
            } catch (LinkageError error) {
                site = Linkage.keep(9, null, error);
            }
        }
        return (Double) site.get();
    }

    private static int intConst9() {
        Linkage site = Linkage.cells.get(10);
        if (site == null) {
            try {
                site = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1710722095927201414L, -1223574222), null);
            } catch (LinkageError error) {
                site = Linkage.keep(10, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static double doubleConst10() {
        Linkage site = Linkage.cells.get(11);
        if (site == null) {
            try {
                site = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -550720838417049252L, 1567566524), null);
            } catch (LinkageError error) {
                site = Linkage.keep(11, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst11() {
        Linkage site = Linkage.cells.get(12);
        if (site == null) {
            try {
                site = Linkage.keep(12, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -3360776000863018555L, 1148784555), null);
            } catch (LinkageError error) {
                site = Linkage.keep(12, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst12() {
        Linkage site = Linkage.cells.get(13);
        if (site == null) {
            try {
                site = Linkage.keep(13, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 2141948271310823088L, 60745614), null);
            } catch (LinkageError error) {
                site = Linkage.keep(13, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst13() {
        Linkage site = Linkage.cells.get(14);
        if (site == null) {
            try {
                site = Linkage.keep(14, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 6686666041595111158L, -414449907), null);
            } catch (LinkageError error) {
                site = Linkage.keep(14, null, error);
            }
        }
        return (Double) site.get();
    }

    private static int intConst14() {
        Linkage site = Linkage.cells.get(15);
        if (site == null) {
            try {
                site = Linkage.keep(15, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7408026628878757983L, 1678276568), null);
            } catch (LinkageError error) {
                site = Linkage.keep(15, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static double doubleConst15() {
        Linkage site = Linkage.cells.get(16);
        if (site == null) {
            try {
                site = Linkage.keep(16, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -7026919013614558712L, -550390721), null);
            } catch (LinkageError error) {
                site = Linkage.keep(16, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst16() {
        Linkage site = Linkage.cells.get(17);
        if (site == null) {
            try {
                site = Linkage.keep(17, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -9054007391032076788L, 1661889118), null);
            } catch (LinkageError error) {
                site = Linkage.keep(17, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst17() {
        Linkage site = Linkage.cells.get(18);
        if (site == null) {
            try {
                site = Linkage.keep(18, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 4313825518671236583L, -266459836), null);
            } catch (LinkageError error) {
                site = Linkage.keep(18, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst18() {
        Linkage site = Linkage.cells.get(19);
        if (site == null) {
            try {
                site = Linkage.keep(19, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 8878968794605235027L, -535565265), null);
            } catch (LinkageError error) {
                site = Linkage.keep(19, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst19() {
        Linkage site = Linkage.cells.get(20);
        if (site == null) {
            try {
                site = Linkage.keep(20, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -8372094762788142961L, -1194937973), null);
            } catch (LinkageError error) {
                site = Linkage.keep(20, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst20() {
        Linkage site = Linkage.cells.get(21);
        if (site == null) {
            try {
                site = Linkage.keep(21, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 3783774967001799238L, -1751509847), null);
            } catch (LinkageError error) {
                site = Linkage.keep(21, null, error);
            }
        }
        return (Double) site.get();
    }

    private static float floatConst21() {
        Linkage site = Linkage.cells.get(22);
        if (site == null) {
            try {
                site = Linkage.keep(22, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -1478253347904857264L, 711029973), null);
            } catch (LinkageError error) {
                site = Linkage.keep(22, null, error);
            }
        }
        return (Float) site.get();
    }

    private static double doubleConst22() {
        Linkage site = Linkage.cells.get(23);
        if (site == null) {
            try {
                site = Linkage.keep(23, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 4768838236333791103L, -972908371), null);
            } catch (LinkageError error) {
                site = Linkage.keep(23, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst23() {
        Linkage site = Linkage.cells.get(24);
        if (site == null) {
            try {
                site = Linkage.keep(24, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -4154577728918203485L, 570672287), null);
            } catch (LinkageError error) {
                site = Linkage.keep(24, null, error);
            }
        }
        return (Double) site.get();
    }

    private static long longConst24() {
        Linkage site = Linkage.cells.get(25);
        if (site == null) {
            try {
                site = Linkage.keep(25, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 6819488678002663797L, 460128033), null);
            } catch (LinkageError error) {
                site = Linkage.keep(25, null, error);
            }
        }
        return (Long) site.get();
    }

    private static long longConst25() {
        Linkage site = Linkage.cells.get(26);
        if (site == null) {
            try {
                site = Linkage.keep(26, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 5062502752110178380L, -986649545), null);
            } catch (LinkageError error) {
                site = Linkage.keep(26, null, error);
            }
        }
        return (Long) site.get();
    }

    private static long longConst26() {
        Linkage site = Linkage.cells.get(27);
        if (site == null) {
            try {
                site = Linkage.keep(27, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -6465778262693480358L, -595494717), null);
            } catch (LinkageError error) {
                site = Linkage.keep(27, null, error);
            }
        }
        return (Long) site.get();
    }

    private static long longConst27() {
        Linkage site = Linkage.cells.get(28);
        if (site == null) {
            try {
                site = Linkage.keep(28, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 2770327093189268338L, -1081801681), null);
            } catch (LinkageError error) {
                site = Linkage.keep(28, null, error);
            }
        }
        return (Long) site.get();
    }

    private static long longConst28() {
        Linkage site = Linkage.cells.get(29);
        if (site == null) {
            try {
                site = Linkage.keep(29, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 7472290082027509870L, 446766524), null);
            } catch (LinkageError error) {
                site = Linkage.keep(29, null, error);
            }
        }
        return (Long) site.get();
    }

    private static float floatConst29() {
        Linkage site = Linkage.cells.get(30);
        if (site == null) {
            try {
                site = Linkage.keep(30, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -6659317798699635447L, 803513041), null);
            } catch (LinkageError error) {
                site = Linkage.keep(30, null, error);
            }
        }
        return (Float) site.get();
    }

    private static long longConst30() {
        Linkage site = Linkage.cells.get(31);
        if (site == null) {
            try {
                site = Linkage.keep(31, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -2616537106281569412L, 1181248786), null);
            } catch (LinkageError error) {
                site = Linkage.keep(31, null, error);
            }
        }
        return (Long) site.get();
    }

    private static long longConst31() {
        Linkage site = Linkage.cells.get(32);
        if (site == null) {
            try {
                site = Linkage.keep(32, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -902022870108451764L, 1424137741), null);
            } catch (LinkageError error) {
                site = Linkage.keep(32, null, error);
            }
        }
        return (Long) site.get();
    }

    private static int intConst32() {
        Linkage site = Linkage.cells.get(33);
        if (site == null) {
            try {
                site = Linkage.keep(33, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4364398766458710269L, 1673951406), null);
            } catch (LinkageError error) {
                site = Linkage.keep(33, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static int intConst33() {
        Linkage site = Linkage.cells.get(34);
        if (site == null) {
            try {
                site = Linkage.keep(34, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6451085807804027056L, -145950848), null);
            } catch (LinkageError error) {
                site = Linkage.keep(34, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static long longConst34() {
        Linkage site = Linkage.cells.get(35);
        if (site == null) {
            try {
                site = Linkage.keep(35, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -5295191908462985335L, -1323333349), null);
            } catch (LinkageError error) {
                site = Linkage.keep(35, null, error);
            }
        }
        return (Long) site.get();
    }

    private static long longConst35() {
        Linkage site = Linkage.cells.get(36);
        if (site == null) {
            try {
                site = Linkage.keep(36, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -4838036115961269493L, 1269997482), null);
            } catch (LinkageError error) {
                site = Linkage.keep(36, null, error);
            }
        }
        return (Long) site.get();
    }

    private static float floatConst36() {
        Linkage site = Linkage.cells.get(37);
        if (site == null) {
            try {
                site = Linkage.keep(37, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, 7597717819444614396L, 1256563488), null);
            } catch (LinkageError error) {
                site = Linkage.keep(37, null, error);
            }
        }
        return (Float) site.get();
    }

    private static double doubleConst37() {
        Linkage site = Linkage.cells.get(38);
        if (site == null) {
            try {
                site = Linkage.keep(38, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 3231104670926811057L, 803513041), null);
            } catch (LinkageError error) {
                site = Linkage.keep(38, null, error);
            }
        }
        return (Double) site.get();
    }

    private static int intConst38() {
        Linkage site = Linkage.cells.get(39);
        if (site == null) {
            try {
                site = Linkage.keep(39, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -8022037013933546953L, -1509942170), null);
            } catch (LinkageError error) {
                site = Linkage.keep(39, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static double doubleConst39() {
        Linkage site = Linkage.cells.get(40);
        if (site == null) {
            try {
                site = Linkage.keep(40, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -7424091630550683694L, -698198267), null);
            } catch (LinkageError error) {
                site = Linkage.keep(40, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst40() {
        Linkage site = Linkage.cells.get(41);
        if (site == null) {
            try {
                site = Linkage.keep(41, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -3764529748101716708L, 1467398405), null);
            } catch (LinkageError error) {
                site = Linkage.keep(41, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst41() {
        Linkage site = Linkage.cells.get(42);
        if (site == null) {
            try {
                site = Linkage.keep(42, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -3206751986567279442L, 1067670766), null);
            } catch (LinkageError error) {
                site = Linkage.keep(42, null, error);
            }
        }
        return (Double) site.get();
    }

    private static int intConst42() {
        Linkage site = Linkage.cells.get(43);
        if (site == null) {
            try {
                site = Linkage.keep(43, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4761153569909582762L, 1701531489), null);
            } catch (LinkageError error) {
                site = Linkage.keep(43, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static int intConst43() {
        Linkage site = Linkage.cells.get(44);
        if (site == null) {
            try {
                site = Linkage.keep(44, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4831283687605991676L, -402271164), null);
            } catch (LinkageError error) {
                site = Linkage.keep(44, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static int intConst44() {
        Linkage site = Linkage.cells.get(45);
        if (site == null) {
            try {
                site = Linkage.keep(45, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 8312306661765562523L, -1506074334), null);
            } catch (LinkageError error) {
                site = Linkage.keep(45, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static int intConst45() {
        Linkage site = Linkage.cells.get(46);
        if (site == null) {
            try {
                site = Linkage.keep(46, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -2015466844869706969L, 463508079), null);
            } catch (LinkageError error) {
                site = Linkage.keep(46, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static int intConst46() {
        Linkage site = Linkage.cells.get(47);
        if (site == null) {
            try {
                site = Linkage.keep(47, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3707173566859339690L, -449060941), null);
            } catch (LinkageError error) {
                site = Linkage.keep(47, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static int intConst47() {
        Linkage site = Linkage.cells.get(48);
        if (site == null) {
            try {
                site = Linkage.keep(48, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2198607466297862362L, -1309477310), null);
            } catch (LinkageError error) {
                site = Linkage.keep(48, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static double doubleConst48() {
        Linkage site = Linkage.cells.get(49);
        if (site == null) {
            try {
                site = Linkage.keep(49, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -3428168520337844920L, -592629265), null);
            } catch (LinkageError error) {
                site = Linkage.keep(49, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst49() {
        Linkage site = Linkage.cells.get(50);
        if (site == null) {
            try {
                site = Linkage.keep(50, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 3687165885553795072L, -1537177440), null);
            } catch (LinkageError error) {
                site = Linkage.keep(50, null, error);
            }
        }
        return (Double) site.get();
    }

    private static int intConst50() {
        Linkage site = Linkage.cells.get(51);
        if (site == null) {
            try {
                site = Linkage.keep(51, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 778664164005607218L, 1447987696), null);
            } catch (LinkageError error) {
                site = Linkage.keep(51, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static double doubleConst51() {
        Linkage site = Linkage.cells.get(52);
        if (site == null) {
            try {
                site = Linkage.keep(52, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -2158006181980614054L, -423385923), null);
            } catch (LinkageError error) {
                site = Linkage.keep(52, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst52() {
        Linkage site = Linkage.cells.get(53);
        if (site == null) {
            try {
                site = Linkage.keep(53, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -2601681405809536219L, 1247976413), null);
            } catch (LinkageError error) {
                site = Linkage.keep(53, null, error);
            }
        }
        return (Double) site.get();
    }

    private static int intConst53() {
        Linkage site = Linkage.cells.get(54);
        if (site == null) {
            try {
                site = Linkage.keep(54, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -183546600993313234L, -430080918), null);
            } catch (LinkageError error) {
                site = Linkage.keep(54, null, error);
            }
        }
        return (Integer) site.get();
    }

    private static double doubleConst54() {
        Linkage site = Linkage.cells.get(55);
        if (site == null) {
            try {
                site = Linkage.keep(55, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -8454809782126073004L, -1752907266), null);
            } catch (LinkageError error) {
                site = Linkage.keep(55, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst55() {
        Linkage site = Linkage.cells.get(56);
        if (site == null) {
            try {
                site = Linkage.keep(56, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 2868365162110630821L, -1871993355), null);
            } catch (LinkageError error) {
                site = Linkage.keep(56, null, error);
            }
        }
        return (Double) site.get();
    }

    private static long longConst56() {
        Linkage site = Linkage.cells.get(57);
        if (site == null) {
            try {
                site = Linkage.keep(57, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 7738433660166457042L, 300936449), null);
            } catch (LinkageError error) {
                site = Linkage.keep(57, null, error);
            }
        }
        return (Long) site.get();
    }

    private static double doubleConst57() {
        Linkage site = Linkage.cells.get(58);
        if (site == null) {
            try {
                site = Linkage.keep(58, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -3412657717917045558L, 1158665592), null);
            } catch (LinkageError error) {
                site = Linkage.keep(58, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst58() {
        Linkage site = Linkage.cells.get(59);
        if (site == null) {
            try {
                site = Linkage.keep(59, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 8120660583470083537L, 740212683), null);
            } catch (LinkageError error) {
                site = Linkage.keep(59, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst59() {
        Linkage site = Linkage.cells.get(60);
        if (site == null) {
            try {
                site = Linkage.keep(60, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -533606499685130063L, -723843253), null);
            } catch (LinkageError error) {
                site = Linkage.keep(60, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst60() {
        Linkage site = Linkage.cells.get(61);
        if (site == null) {
            try {
                site = Linkage.keep(61, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -4871727683823341578L, 357375644), null);
            } catch (LinkageError error) {
                site = Linkage.keep(61, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst61() {
        Linkage site = Linkage.cells.get(62);
        if (site == null) {
            try {
                site = Linkage.keep(62, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -1127906628135235697L, -933655482), null);
            } catch (LinkageError error) {
                site = Linkage.keep(62, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst62() {
        Linkage site = Linkage.cells.get(63);
        if (site == null) {
            try {
                site = Linkage.keep(63, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -2899935985623232270L, -216111931), null);
            } catch (LinkageError error) {
                site = Linkage.keep(63, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst63() {
        Linkage site = Linkage.cells.get(64);
        if (site == null) {
            try {
                site = Linkage.keep(64, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 8438436732199053648L, -1663209134), null);
            } catch (LinkageError error) {
                site = Linkage.keep(64, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst64() {
        Linkage site = Linkage.cells.get(65);
        if (site == null) {
            try {
                site = Linkage.keep(65, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -5938490931807729577L, 299494454), null);
            } catch (LinkageError error) {
                site = Linkage.keep(65, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst65() {
        Linkage site = Linkage.cells.get(66);
        if (site == null) {
            try {
                site = Linkage.keep(66, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 2871567367756001923L, -795196366), null);
            } catch (LinkageError error) {
                site = Linkage.keep(66, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst66() {
        Linkage site = Linkage.cells.get(67);
        if (site == null) {
            try {
                site = Linkage.keep(67, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 1672656757618241606L, 1019738865), null);
            } catch (LinkageError error) {
                site = Linkage.keep(67, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst67() {
        Linkage site = Linkage.cells.get(68);
        if (site == null) {
            try {
                site = Linkage.keep(68, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 1097444070744548882L, 1484665799), null);
            } catch (LinkageError error) {
                site = Linkage.keep(68, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst68() {
        Linkage site = Linkage.cells.get(69);
        if (site == null) {
            try {
                site = Linkage.keep(69, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 2286647318673181173L, -1239032570), null);
            } catch (LinkageError error) {
                site = Linkage.keep(69, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst69() {
        Linkage site = Linkage.cells.get(70);
        if (site == null) {
            try {
                site = Linkage.keep(70, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -6420811325560118589L, 1156373004), null);
            } catch (LinkageError error) {
                site = Linkage.keep(70, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst70() {
        Linkage site = Linkage.cells.get(71);
        if (site == null) {
            try {
                site = Linkage.keep(71, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -5577180379782856718L, 185444105), null);
            } catch (LinkageError error) {
                site = Linkage.keep(71, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst71() {
        Linkage site = Linkage.cells.get(72);
        if (site == null) {
            try {
                site = Linkage.keep(72, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 7485017973817023326L, 1654367589), null);
            } catch (LinkageError error) {
                site = Linkage.keep(72, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst72() {
        Linkage site = Linkage.cells.get(73);
        if (site == null) {
            try {
                site = Linkage.keep(73, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 3241281526809246416L, -1262094769), null);
            } catch (LinkageError error) {
                site = Linkage.keep(73, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst73() {
        Linkage site = Linkage.cells.get(74);
        if (site == null) {
            try {
                site = Linkage.keep(74, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 1889603033614209382L, -242983590), null);
            } catch (LinkageError error) {
                site = Linkage.keep(74, null, error);
            }
        }
        return (Double) site.get();
    }

    private static double doubleConst74() {
        Linkage site = Linkage.cells.get(75);
        if (site == null) {
            try {
                site = Linkage.keep(75, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -8264757413536236657L, 1861577124), null);
            } catch (LinkageError error) {
                site = Linkage.keep(75, null, error);
            }
        }
        return (Double) site.get();
    }

    private static int intConst75() {
        Linkage site = Linkage.cells.get(76);
        if (site == null) {
            try {
                site = Linkage.keep(76, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6203284515585207923L, -1700593341), null);
            } catch (LinkageError error) {
                site = Linkage.keep(76, null, error);
            }
        }
        return (Integer) site.get();
    }
}
