/*
 * Bounds two unknowns, t in [magMinPrev, magMaxPrev] and f in [magDistMin, magDistMax], from
 * interval limits on two linear combinations of them. computeIntervalPair takes exact coefficients
 * dx and dy and forms the ranges of X = t*dx + f*dy and Y = f*dx - t*dy, clipped to the caller's
 * limits. It then solves that 2x2 system back for t and f and tightens each unknown from the
 * other. computeBox does the same forward step and solve when the coefficients are themselves
 * intervals, dividing by squared bounds read from IntervalState.normRange, and hands off to
 * computeIntervalPair when both coefficient intervals are single points. Both return null as soon
 * as a range empties, and endpoints are pushed outward with Math.nextDown or Math.nextUp after
 * each step. The pivots, array sizes, indices and error margins come from accessors that resolve
 * each constant once and cache it, or its LinkageError, in a shared LinkCell slot.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Interval computations that recover the ranges of two unknowns from bounds on
 * their rotated combinations, using outward rounding throughout.
 */
final class IntervalMath {

    /**
     * Resolved during class initialization through slot 0, so a LinkageError from resolving it is
     * thrown out of class initialization before any method can run. It is used only by
     * computeIntervalPair; computeBox reads its own margin constants on each call.
     */
    private static final double epsilonScale = loadEpsilonScale();
    private static final double epsilonOffset = loadEpsilonOffset();

    private IntervalMath() {}

    /**
     * Same as {@link #computeIntervalPair} with both unknowns limited to [-radius, radius].
     */
    static double[] scaledRange(float v, float pitch, double gismin_rounded, double gismax_rounded, double sensMin, double sensMax, double radius) {
        // v and pitch become the exact coefficients dx and dy, and sensMin/sensMax become the
        // limits on the second combination. The same symmetric radius bounds both unknowns, so a
        // negative radius gives lower bounds above the upper ones, and computeIntervalPair returns
        // null at its first range check.
        return computeIntervalPair(v, pitch, gismin_rounded, gismax_rounded, sensMin, sensMax, -radius, radius, -radius, radius);
    }

    /**
     * Returns null when either input range is empty, when either combination's range is empty
     * after clipping, or when any later narrowing empties a range. Otherwise it returns a new
     * array holding t's bounds at 0 and 1 and f's bounds at filterMinIndex() and filterMaxIndex().
     * gismin_rounded/gismax_rounded limit X, and filterMin/filterMax limit Y.
     */
    static double[] computeIntervalPair(
            float dx, float dy,
            double gismin_rounded,
            double gismax_rounded,
            double filterMin,
            double filterMax,
            double magMinPrev, double magMaxPrev,
            double magDistMin, double magDistMax
    ) {
        // An inverted range for t means nothing is feasible, so the method falls through to the
        // null at the end instead of computing bounds.
        if (magMinPrev <= magMaxPrev) {
            // The guard loops here and below read only cached constants and change no variable
            // used by the computation. They can still throw the LinkageError cached for their
            // slot.
            if (guardEnter() == 0) {
                while (true) {
                    if (guardExit() == 0) {
                        break;
                    }
                }
            }
            // Same emptiness precondition for f's range; an inverted range skips straight to the
            // final null.
            if (magDistMin <= magDistMax) {
                // Bounds of x*dx + y*dy and y*dx - x*dy, clamped to the given limits
                double minX = Math.max(gismin_rounded,
                        Math.min(dx >= floatPivot() ? magMinPrev * dx : magMaxPrev * dx, dx >= floatOrigin() ? magMinPrev * dx : magMaxPrev * dx)
                                + Math.min(dy >= floatBase() ? magDistMin * dy : magDistMax * dy, dy >= floatOrigin() ? magDistMin * dy : magDistMax * dy));
                // Each side of the sum takes the larger of two endpoint products, so the upper
                // bound of X covers whichever endpoint of the range gives the bigger product for
                // the coefficient's sign. Clipping by gismax_rounded can make maxX fall below
                // minX, which is caught later.
                double maxX = Math.min(gismax_rounded,
                        Math.max(dx >= floatBase() ? magMaxPrev * dx : magMinPrev * dx, dx >= floatBase() ? magMaxPrev * dx : magMinPrev * dx)
                                + Math.max(dy >= floatFloor() ? magDistMax * dy : magDistMin * dy, dy >= floatPivot() ? magDistMax * dy : magDistMin * dy));

                // yLoByBase and yLoByPivot are two candidates for the lower bound of f*dx. They
                // are picked by comparing dx against different pivots, and their minimum feeds
                // minY.
                double yLoByBase = dx >= floatBase() ? magDistMin * dx : magDistMax * dx;
                double yLoByPivot;
                if (dx >= floatPivot()) {
                    if (guardEnter() == 0) {
                        while (true) {
                            if (guardExit() == 0) {
                                break;
                            }
                        }
                    }
                    yLoByPivot = magDistMin * dx;
                } else {
                    yLoByPivot = magDistMax * dx;
                }
                // xHiByOrigin is the larger-product candidate for t*dy. minY subtracts the larger
                // of it and the inline candidate, because subtracting an upper bound gives a lower
                // bound.
                double xHiByOrigin;
                if (dy >= floatOrigin()) {
                    if (guardSpin() == 0) {
                        while (true) {
                            if (guardSpin() == 0) {
                                break;
                            }
                        }
                    }
                    xHiByOrigin = magMaxPrev * dy;
                } else {
                    xHiByOrigin = magMinPrev * dy;
                }
                // Lower bound of Y = f*dx - t*dy: the low end of f*dx minus the high end of t*dy,
                // then clipped to filterMin. For example, f*dx in [2,5] and t*dy in [1,3] give 2 -
                // 3 = -1.
                double minY = Math.max(filterMin,
                        Math.min(yLoByBase, yLoByPivot) - Math.max(xHiByOrigin, dy >= floatFloor() ? magMaxPrev * dy : magMinPrev * dy));
                // Upper bound of Y pairs the high end of f*dx with the low end of t*dy; in the
                // same example this gives 5 - 1 = 4, clipped to filterMax.
                double maxY = Math.min(filterMax,
                        Math.max(dx >= floatFloor() ? magDistMax * dx : magDistMin * dx, dx >= floatOrigin() ? magDistMax * dx : magDistMin * dx)
                                - Math.min(dy >= floatPivot() ? magMinPrev * dy : magMaxPrev * dy, dy >= floatPivot() ? magMinPrev * dy : magMaxPrev * dy));

                // If clipping emptied either combination's range, no t and f satisfy the limits,
                // and control reaches the null after this block.
                if (minX <= maxX && minY <= maxY) {
                    // Each float squared is exact in double, because a float has 24 significant
                    // bits and the product needs at most 48 of the 53 available. Only the sum can
                    // round, which is why dxLo and dxHi step one ulp outward from it.
                    double norm = (double) dx * dx + (double) dy * dy;

                    // When the norm equals doublePivot(), the input ranges go back unchanged. t's
                    // bounds go at 0 and 1 and f's at thirdIndex() and fourthIndex(), in a fresh
                    // array sized by resultLength(), and the solve below is skipped.
                    if (norm == doublePivot()) {
                        double[] unchanged = new double[resultLength()];
                        unchanged[0] = magMinPrev;
                        unchanged[1] = magMaxPrev;
                        unchanged[thirdIndex()] = magDistMin;
                        unchanged[fourthIndex()] = magDistMax;
                        return unchanged;
                    }

                    // Largest possible magnitude of X plus that of Y, rounded up. For X in [-2,3]
                    // and Y in [1,4] it is the next double above 3 + 4 = 7, and it scales the
                    // widening margin err.
                    double maxExtentPrev = Math.nextUp(Math.max(Math.abs(minX), Math.abs(maxX)) + Math.max(Math.abs(minY), Math.abs(maxY)));
                    // Widen both ranges by a margin proportional to their magnitude to absorb rounding
                    double err = Math.nextUp(epsilonScale * maxExtentPrev) + epsilonOffset;
                    // All four widened bounds move away from the range by err and then one more
                    // ulp, so X and Y only grow here and later steps stay conservative.
                    double minX_p = Math.nextDown(minX - err);
                    double maxX_p = Math.nextUp(maxX + err);
                    double minY_p = Math.nextDown(minY - err);
                    double maxY_p = Math.nextUp(maxY + err);

                    // Rounded bounds of the norm
                    double dxLo = Math.nextDown(norm);
                    // dxLo and dxHi bracket the exact norm. The divisions below pick whichever of
                    // them gives the outward quotient.
                    double dxHi = Math.nextUp(norm);

                    // computeInterval with equal factor ends returns outward-rounded bounds of a
                    // product. pc is X*dx, pd is Y*dy, pp is X*dy and pq is Y*dx, the four
                    // products the solve for t and f needs.
                    double[] pc = computeInterval(dx, dx, minX_p, maxX_p);
                    double[] pd = computeInterval(dy, dy, minY_p, maxY_p);
                    double[] pp = computeInterval(dy, dy, minX_p, maxX_p);
                    double[] pq = computeInterval(dx, dx, minY_p, maxY_p);

                    // Numerator of t = (X*dx - Y*dy)/norm. Interval subtraction pairs each lower
                    // end with the other's upper end: pc = [1,4] and pd = [2,3] give [1-3, 4-2] =
                    // [-2, 2].
                    double numMin = Math.nextDown(pc[0] - pd[1]);
                    double numMax = Math.nextUp(pc[1] - pd[0]);

                    // The divisor is chosen by the numerator's side of the pivot. For a positive
                    // numerator the larger divisor dxHi gives the smaller quotient, which a lower
                    // bound needs; for a negative one dxLo does. tMax mirrors this.
                    double tMin = Math.nextDown(numMin >= doublePivot() ? numMin / dxHi : numMin / dxLo);
                    double tMax = Math.nextUp(numMax >= doubleOrigin() ? numMax / dxLo : numMax / dxHi);

                    // The solved range for t is intersected with its input range, so it never
                    // widens beyond what the caller passed. An empty intersection means no
                    // solution and leads to the null return.
                    tMin = Math.max(tMin, magMinPrev);
                    tMax = Math.min(tMax, magMaxPrev);
                    double[] polarT;
                    if (tMin <= tMax) {
                        polarT = new double[pairLength()];
                        polarT[0] = tMin;
                        polarT[1] = tMax;
                    } else {
                        polarT = null;
                    }
                    if (polarT == null) {
                        return null;
                    }

                    // Numerator of f = (X*dy + Y*dx)/norm. Interval addition pairs lower with
                    // lower and upper with upper.
                    double numfMin = Math.nextDown(pp[0] + pq[0]);
                    double numfMax = Math.nextUp(pp[1] + pq[1]);
                    double asfMinRaw;
                    if (numfMin >= doubleOrigin()) {
                        if (guardExit() == 0) {
                            while (true) {
                                if (guardEnter() == 0) {
                                    break;
                                }
                            }
                        }
                        asfMinRaw = numfMin / dxHi;
                    } else {
                        asfMinRaw = numfMin / dxLo;
                    }
                    // As with tMin, the branch above picked the divisor that gives the outward
                    // quotient. asfMax follows the same rule for the upper end.
                    double asfMin = Math.nextDown(asfMinRaw);
                    double asfMax = Math.nextUp(numfMax >= doubleOrigin() ? numfMax / dxLo : numfMax / dxHi);

                    // f's solved range is clipped to its input range; an empty result returns null
                    // just after the labeled block.
                    asfMin = Math.max(asfMin, magDistMin);
                    asfMax = Math.min(asfMax, magDistMax);
                    double[] polarFromFilter;
                    // polarFromFilter is assigned on both branches before the block can be left.
                    // The labeled break and the spin loop affect only control flow.
                    filterRange: {
                        if (asfMin <= asfMax) {
                            polarFromFilter = new double[rangeLength()];
                            polarFromFilter[0] = asfMin;
                            polarFromFilter[1] = asfMax;
                        } else {
                            polarFromFilter = null;
                            if (guardSkip() != 0) {
                                break filterRange;
                            }
                        }
                        while (true) {
                            if (guardSpin() == 0) {
                                break;
                            }
                        }
                    }
                    if (polarFromFilter == null) {
                        return null;
                    }

                    // Narrow the second range from the first one
                    double[] xDx = computeInterval(dx, dx, polarT[0], polarT[1]);
                    double[] xDy = computeInterval(dy, dy, polarT[0], polarT[1]);
                    // Rearranging Y = f*dx - t*dy gives f = (Y + t*dy)/dx. The pass is skipped
                    // when dx equals floatBase(), so the divisions run only otherwise.
                    if (dx != floatBase()) {
                        double lo = Math.nextDown(minY_p + xDy[0]);
                        double hi = Math.nextUp(maxY_p + xDy[1]);
                        // Dividing by a negative dx swaps the ends, so the lower and upper bounds
                        // are taken as the min and max of both ratios. With lo = -6, hi = 4 and dx
                        // = -2, the ratios are 3 and -2, giving [-2, 3].
                        double loRatio = lo / dx;
                        double hiRatio = hi / dx;
                        // Intersects with the current f range, so each pass can only shrink it. If
                        // the result is empty, null is returned.
                        double newMin = Math.max(polarFromFilter[0], Math.nextDown(Math.min(loRatio, hiRatio)));
                        double newMax = Math.min(polarFromFilter[1], Math.nextUp(Math.max(loRatio, hiRatio)));
                        double[] narrowed;
                        yFromDx: {
                            if (newMin <= newMax) {
                                narrowed = new double[filterMinIndex()];
                                narrowed[0] = newMin;
                                narrowed[1] = newMax;
                            } else {
                                narrowed = null;
                                if (guardEnter() != 0) {
                                    break yFromDx;
                                }
                            }
                            while (true) {
                                if (guardExit() == 0) {
                                    break;
                                }
                            }
                        }
                        // The narrowed range replaces f's range before the next pass, so the
                        // dy-based pass starts from the already tightened range.
                        polarFromFilter = narrowed;
                        if (polarFromFilter == null) {
                            return null;
                        }
                    }
                    // Rearranging X = t*dx + f*dy gives f = (X - t*dx)/dy. Subtracting the
                    // interval pairs minX_p with the high end of t*dx.
                    if (dy != floatOrigin()) {
                        double lo = Math.nextDown(minX_p - xDx[1]);
                        double hi = Math.nextUp(maxX_p - xDx[0]);
                        double loRatio = lo / dy;
                        double hiRatio = hi / dy;
                        double newMin = Math.max(polarFromFilter[0], Math.nextDown(Math.min(loRatio, hiRatio)));
                        double newMax = Math.min(polarFromFilter[1], Math.nextUp(Math.max(loRatio, hiRatio)));
                        double[] narrowed;
                        if (newMin <= newMax) {
                            narrowed = new double[pairLength()];
                            narrowed[0] = newMin;
                            narrowed[1] = newMax;
                        } else {
                            narrowed = null;
                        }
                        // An empty intersection here also ends the computation with null.
                        // Otherwise f now reflects both passes.
                        polarFromFilter = narrowed;
                        if (polarFromFilter == null) {
                            return null;
                        }
                    }

                    // Narrow the first range back from the second one
                    double[] yDx = computeInterval(dx, dx, polarFromFilter[0], polarFromFilter[1]);
                    double[] yDy = computeInterval(dy, dy, polarFromFilter[0], polarFromFilter[1]);
                    // t = (X - f*dy)/dx from the first combination. This pass is skipped when dx
                    // equals floatFloor().
                    if (dx != floatFloor()) {
                        double lo = Math.nextDown(minX_p - yDy[1]);
                        double hi = Math.nextUp(maxX_p - yDy[0]);
                        double loRatio = lo / dx;
                        double hiRatio = hi / dx;
                        // The new t range is intersected with the solved polarT range, not the
                        // caller's original one, so it is at least as tight as the solve step.
                        double newMin = Math.max(polarT[0], Math.nextDown(Math.min(loRatio, hiRatio)));
                        double newMax = Math.min(polarT[1], Math.nextUp(Math.max(loRatio, hiRatio)));
                        double[] narrowed;
                        if (newMin <= newMax) {
                            narrowed = new double[thirdIndex()];
                            narrowed[0] = newMin;
                            narrowed[1] = newMax;
                        } else {
                            narrowed = null;
                        }
                        polarT = narrowed;
                        if (polarT == null) {
                            return null;
                        }
                    }
                    // From Y = f*dx - t*dy, t = (f*dx - Y)/dy, so the numerator pairs yDx's low
                    // end with maxY_p and its high end with minY_p.
                    if (dy != floatOrigin()) {
                        double lo = Math.nextDown(yDx[0] - maxY_p);
                        double hi = Math.nextUp(yDx[1] - minY_p);
                        double loRatio = lo / dy;
                        double hiRatio = hi / dy;
                        double newMin = Math.max(polarT[0], Math.nextDown(Math.min(loRatio, hiRatio)));
                        double newMax = Math.min(polarT[1], Math.nextUp(Math.max(loRatio, hiRatio)));
                        double[] narrowed;
                        if (newMin <= newMax) {
                            narrowed = new double[thirdIndex()];
                            narrowed[0] = newMin;
                            narrowed[1] = newMax;
                        } else {
                            narrowed = null;
                        }
                        // After this pass polarT reflects both combinations. A null here means the
                        // narrowed ranges no longer overlap.
                        polarT = narrowed;
                        if (polarT == null) {
                            return null;
                        }
                    }

                    // t's bounds go at 0 and 1 and f's at filterMinIndex() and filterMaxIndex(),
                    // in a fresh array sized by boxLength().
                    double[] result = new double[boxLength()];
                    result[0] = polarT[0];
                    result[1] = polarT[1];
                    result[filterMinIndex()] = polarFromFilter[0];
                    result[filterMaxIndex()] = polarFromFilter[1];
                    return result;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Variant of {@link #computeIntervalPair} where the first coefficient lies in [dx0, dy0]
     * and the second in [dx1, dy1].
     *
     * @return {mag0Min, mag0Max, mag2Min, mag2Max} or null if infeasible
     */
    static double[] computeBox(
            float dx0, float dy0, float dx1, float dy1,
            double gamdmin_rounded, double gamdmax_rounded,
            double gimin_rounded, double gimax_rounded,
            double mag0Min, double mag0Max,
            double mag2Min, double mag2Max
    ) {
        // Exact coefficients reduce to the single-direction case
        if (dx0 == dy0) {
            // This guard loop only runs when dx0 equals dy0, before the second coefficient is
            // checked.
            if (guardExit() == 0) {
                while (true) {
                    if (guardSpin() == 0) {
                        break;
                    }
                }
            }
            if (dx1 == dy1) {
                // Both coefficient intervals are single points, so the exact-coefficient routine
                // with its narrowing passes gives the answer. dx0 stands for the first coefficient
                // and dx1 for the second.
                return computeIntervalPair(dx0, dx1, gamdmin_rounded, gamdmax_rounded, gimin_rounded, gimax_rounded, mag0Min, mag0Max, mag2Min, mag2Max);
            }
        }
        // Inverted input ranges make the problem infeasible and fall through to the final null, as
        // in computeIntervalPair.
        if (mag0Min <= mag0Max) {
            if (guardEnter() == 0) {
                while (true) {
                    if (guardEnter() == 0) {
                        break;
                    }
                }
            }
            if (mag2Min <= mag2Max) {
                // Lower bound of X = t*c0 + f*c1 with c0 in [dx0, dy0] and c1 in [dx1, dy1]. For
                // each coefficient end the endpoint of t or f is chosen by comparing it with a
                // pivot, and the smaller of the two products is taken.
                double minX = Math.max(gamdmin_rounded,
                        Math.min(dx0 >= floatOrigin() ? mag0Min * dx0 : mag0Max * dx0, dy0 >= floatBase() ? mag0Min * dy0 : mag0Max * dy0)
                                + Math.min(dx1 >= floatOrigin() ? mag2Min * dx1 : mag2Max * dx1, dy1 >= floatBase() ? mag2Min * dy1 : mag2Max * dy1));

                // xHiByDx0 and xHiByDy0 are the upper-product candidates for t*c0 at the two ends
                // of the first coefficient interval; maxX takes the larger one.
                double xHiByDx0;
                upperByDx0: {
                    if (dx0 >= floatPivot()) {
                        xHiByDx0 = mag0Max * dx0;
                    } else {
                        xHiByDx0 = mag0Min * dx0;
                        if (guardSkip() != 0) {
                            break upperByDx0;
                        }
                    }
                    while (true) {
                        if (guardSkip() == 0) {
                            break;
                        }
                    }
                }
                double xHiByDy0;
                upperByDy0: {
                    if (dy0 >= floatFloor()) {
                        xHiByDy0 = mag0Max * dy0;
                    } else {
                        xHiByDy0 = mag0Min * dy0;
                        if (guardExit() != 0) {
                            break upperByDy0;
                        }
                    }
                    while (true) {
                        if (guardSpin() == 0) {
                            break;
                        }
                    }
                }
                // Upper bound of X adds the largest candidate for t*c0 to the largest for f*c1,
                // then clips by gamdmax_rounded.
                double maxX = Math.min(gamdmax_rounded,
                        Math.max(xHiByDx0, xHiByDy0)
                                + Math.max(dx1 >= floatOrigin() ? mag2Max * dx1 : mag2Min * dx1, dy1 >= floatBase() ? mag2Max * dy1 : mag2Min * dy1));

                // Lower-product candidates for f*c0 at each coefficient end. minY takes their
                // minimum and subtracts the largest candidate for t*c1.
                double yLoByDx0 = dx0 >= floatOrigin() ? mag2Min * dx0 : mag2Max * dx0;
                double yLoByDy0;
                lowerByDy0: {
                    if (dy0 >= floatPivot()) {
                        yLoByDy0 = mag2Min * dy0;
                    } else {
                        yLoByDy0 = mag2Max * dy0;
                        if (guardSpin() != 0) {
                            break lowerByDy0;
                        }
                    }
                    while (true) {
                        if (guardSkip() == 0) {
                            break;
                        }
                    }
                }
                // Lower bound of Y = f*c0 - t*c1 is the low end of f*c0 minus the high end of
                // t*c1, clipped to gimin_rounded.
                double minY = Math.max(gimin_rounded,
                        Math.min(yLoByDx0, yLoByDy0)
                                - Math.max(dx1 >= floatBase() ? mag0Max * dx1 : mag0Min * dx1, dy1 >= floatPivot() ? mag0Max * dy1 : mag0Min * dy1));
                // Upper bound of Y pairs the high end of f*c0 with the low end of t*c1, clipped to
                // gimax_rounded.
                double maxY = Math.min(gimax_rounded,
                        Math.max(dx0 >= floatBase() ? mag2Max * dx0 : mag2Min * dx0, dy0 >= floatPivot() ? mag2Max * dy0 : mag2Min * dy0)
                                - Math.min(dx1 >= floatFloor() ? mag0Min * dx1 : mag0Max * dx1, dy1 >= floatBase() ? mag0Min * dy1 : mag0Max * dy1));

                // Either clipped range being empty means no t and f fit, which returns null.
                if (minX <= maxX && minY <= maxY) {
                    double maxExtentPrev = Math.nextUp(Math.max(Math.abs(minX), Math.abs(maxX)) + Math.max(Math.abs(minY), Math.abs(maxY)));
                    // Widen both ranges by a margin proportional to their magnitude to absorb rounding
                    double err = Math.nextUp(loadBoxEpsilonScale() * maxExtentPrev) + loadBoxEpsilonOffset();
                    double minX_p = Math.nextDown(minX - err);
                    double maxX_p = Math.nextUp(maxX + err);
                    double minY_p = Math.nextDown(minY - err);
                    double maxY_p = Math.nextUp(maxY + err);

                    // The divisor bounds square the two ends of the shared IntervalState.normRange
                    // and round outward, so the result depends on whatever that array holds when
                    // the call is made.
                    double nrmMin = Math.nextDown(IntervalState.normRange[0] * IntervalState.normRange[0]);
                    double nrmMax = Math.nextUp(IntervalState.normRange[1] * IntervalState.normRange[1]);

                    // Product bounds with interval coefficients: pc is X*c0, pd is Y*c1, pp is
                    // X*c1 and pq is Y*c0, each rounded outward by computeInterval.
                    double[] pc = computeInterval(dx0, dy0, minX_p, maxX_p);
                    double[] pd = computeInterval(dx1, dy1, minY_p, maxY_p);
                    double[] pp = computeInterval(dx1, dy1, minX_p, maxX_p);
                    double[] pq = computeInterval(dx0, dy0, minY_p, maxY_p);

                    // Numerator range for t, formed by interval subtraction as in
                    // computeIntervalPair.
                    double numMin = Math.nextDown(pc[0] - pd[1]);
                    double numMax = Math.nextUp(pc[1] - pd[0]);
                    double tMinRaw;
                    // For a numerator on this side of the pivot, dividing by nrmMax gives the
                    // smaller quotient for the lower bound; otherwise nrmMin does.
                    if (numMin >= doubleBase()) {
                        if (guardEnter() == 0) {
                            while (true) {
                                if (guardSkip() == 0) {
                                    break;
                                }
                            }
                        }
                        tMinRaw = numMin / nrmMax;
                    } else {
                        tMinRaw = numMin / nrmMin;
                    }
                    double tMin = Math.nextDown(tMinRaw);
                    double tMax = Math.nextUp(numMax >= doubleOrigin() ? numMax / nrmMin : numMax / nrmMax);

                    // Clipped to the caller's range for t; empty means infeasible and null.
                    tMin = Math.max(tMin, mag0Min);
                    tMax = Math.min(tMax, mag0Max);
                    double[] polarT;
                    if (tMin <= tMax) {
                        polarT = new double[rangeLength()];
                        polarT[0] = tMin;
                        polarT[1] = tMax;
                    } else {
                        polarT = null;
                    }
                    if (polarT == null) {
                        return null;
                    }

                    // Numerator range for f from interval addition, divided by whichever squared
                    // bound gives the outward quotient at each end.
                    double numfMin = Math.nextDown(pp[0] + pq[0]);
                    double numfMax = Math.nextUp(pp[1] + pq[1]);
                    double asfMin = Math.nextDown(numfMin >= doubleOrigin() ? numfMin / nrmMax : numfMin / nrmMin);
                    double asfMax = Math.nextUp(numfMax >= doubleBase() ? numfMax / nrmMin : numfMax / nrmMax);

                    // Clipped to the caller's range for f. No narrowing passes follow here, unlike
                    // computeIntervalPair.
                    asfMin = Math.max(asfMin, mag2Min);
                    asfMax = Math.min(asfMax, mag2Max);
                    double[] polarFromFilter;
                    if (asfMin <= asfMax) {
                        polarFromFilter = new double[pairLength()];
                        polarFromFilter[0] = asfMin;
                        polarFromFilter[1] = asfMax;
                    } else {
                        polarFromFilter = null;
                    }

                    double[] result;
                    if (polarFromFilter == null) {
                        result = null;
                    } else {
                        // t's bounds go at 0 and 1 and f's at filterMinIndex() and
                        // filterMaxIndex(), the same slots computeIntervalPair fills at its end.
                        result = new double[boxLength()];
                        result[0] = polarT[0];
                        result[1] = polarT[1];
                        result[filterMinIndex()] = polarFromFilter[0];
                        result[filterMaxIndex()] = polarFromFilter[1];
                    }
                    return result;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Outward-rounded bounds of [low, high] multiplied by a factor in [dx, dy].
     */
    private static double[] computeInterval(float dx, float dy, double low, double high) {
        // The lower end is the smaller of the products from the two factor ends, and the upper end
        // the larger, each pushed one ulp outward. For a negative factor the opposite endpoint of
        // [low, high] is used: factor -3 on [2,5] gives -15 from high and -6 from low.
        double[] range = new double[pairLength()];
        double lowFromDx;
        lowerByDx: {
            // Chooses which end of [low, high] gives the low product for factor dx by comparing dx
            // with floatPivot(); the else branch uses high.
            if (dx >= floatPivot()) {
                if (guardEnter() == 0) {
                    while (true) {
                        if (guardExit() == 0) {
                            break;
                        }
                    }
                }
                lowFromDx = low * dx;
            } else {
                lowFromDx = high * dx;
                if (guardEnter() != 0) {
                    break lowerByDx;
                }
            }
            while (true) {
                if (guardSkip() == 0) {
                    break;
                }
            }
        }
        double lowFromDy;
        // Same choice for factor dy. The smaller of the two candidates becomes range[0] after
        // Math.nextDown.
        if (dy >= floatFloor()) {
            if (guardExit() == 0) {
                while (true) {
                    if (guardSkip() == 0) {
                        break;
                    }
                }
            }
            lowFromDy = low * dy;
        } else {
            lowFromDy = high * dy;
        }
        range[0] = Math.nextDown(Math.min(lowFromDx, lowFromDy));
        double highFromDx;
        upperByDx: {
            // Upper product for factor dx; the branch choice mirrors the lower-bound case with the
            // endpoints swapped.
            if (dx >= floatFloor()) {
                if (guardExit() == 0) {
                    while (true) {
                        if (guardEnter() == 0) {
                            break;
                        }
                    }
                }
                highFromDx = high * dx;
            } else {
                highFromDx = low * dx;
                if (guardSkip() != 0) {
                    break upperByDx;
                }
            }
            while (true) {
                if (guardEnter() == 0) {
                    break;
                }
            }
        }
        double highFromDy;
        if (dy >= floatOrigin()) {
            highFromDy = high * dy;
        } else {
            highFromDy = low * dy;
            // This early return stores the same upper bound that the normal path stores at the
            // end, so both exits give an identical range.
            if (guardSpin() != 0) {
                range[1] = Math.nextUp(Math.max(highFromDx, highFromDy));
                return range;
            }
        }
        while (true) {
            if (guardSpin() == 0) {
                break;
            }
        }
        range[1] = Math.nextUp(Math.max(highFromDx, highFromDy));
        return range;
    }

    /**
     * Resolves slot 0 through the decoder handle with a name and a requested type of double. A
     * LinkageError is cached in the slot, so later calls rethrow it rather than retrying.
     */
    private static double loadEpsilonScale() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "d", double.class, 6890957307215210583L,
                        -1291512507), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (double) linked.get();
    }

    /** Bootstrap that decodes this class's constants. */
    private static MethodHandle decoderHandle() {
        // Slot 1 holds the static method "a" of ConstantDecoder, which every other accessor passes
        // as its bootstrap. A lookup failure becomes a cached LinkageError via LinkCell.failure.
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter list (Lookup, String, Class, long, int) returning Object. It matches the five
     * arguments each accessor passes to LinkCell.constant.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2: the constant added to err in computeIntervalPair, resolved once at class
     * initialization.
     */
    private static double loadEpsilonOffset() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "a", double.class, 5857788814860329144L,
                        1998164865), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 3: an int used only as a loop-exit test. Each call after the first reads the cached
     * cell and stays cheap.
     */
    private static int guardEnter() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 2648682256741483560L,
                        1028746217), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 4; like the other guards, it returns the cached int or rethrows the cached error.
     */
    private static int guardExit() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, 6576217730855682163L,
                        1421639475), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 5: a float pivot that each coefficient is compared against to pick a range endpoint.
     */
    private static float floatPivot() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "d", float.class, 8920234333321278752L,
                        1028746217), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 6: another comparison pivot for the coefficients, used in both solvers and in
     * computeInterval.
     */
    private static float floatOrigin() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "b", float.class, 361151973018070321L,
                        -1460439283), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 7: pivot used in endpoint choices and as the value of dx that skips the first f
     * narrowing pass.
     */
    private static float floatBase() {
        LinkCell linked = LinkCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCell.keep(7,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "a", float.class, -3731190180925998621L,
                        1707108621), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(7, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 8: pivot used in endpoint choices and as the value of dx that skips the first t
     * narrowing pass.
     */
    private static float floatFloor() {
        LinkCell linked = LinkCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCell.keep(8,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "c", float.class, -6614398760338413240L,
                        -1309226508), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(8, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 9: the spin guard; the cell is created at most once even when threads race.
     */
    private static int guardSpin() {
        LinkCell linked = LinkCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCell.keep(9,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, -6512435465683302144L,
                        31527191), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 10: double compared against the norm and against numerators to choose a divisor.
     */
    private static double doublePivot() {
        LinkCell linked = LinkCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkCell.keep(10,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "b", double.class, -8557842885738877550L,
                        1312405089), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(10, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 11: length of the array returned for the unchanged ranges in computeIntervalPair.
     */
    private static int resultLength() {
        LinkCell linked = LinkCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkCell.keep(11,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 8581053283067978637L,
                        432725101), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 12: index for the second unknown's lower bound in the unchanged result, and a length
     * for narrowed t arrays.
     */
    private static int thirdIndex() {
        LinkCell linked = LinkCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkCell.keep(12,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, 3756907357666078379L,
                        -198809905), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 13: index for the second unknown's upper bound in the unchanged result.
     */
    private static int fourthIndex() {
        LinkCell linked = LinkCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkCell.keep(13,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, 6671211180085973335L,
                        -164876806), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 14: double pivot that picks the divisor for upper quotients and for numfMin.
     */
    private static double doubleOrigin() {
        LinkCell linked = LinkCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkCell.keep(14,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "c", double.class, -6847484481182015395L,
                        1707108621), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(14, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 15: length used for two-element range arrays, including every computeInterval result.
     */
    private static int pairLength() {
        LinkCell linked = LinkCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkCell.keep(15,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, -4481139346730342308L,
                        1787932065), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 16: another array length for range arrays.
     */
    private static int rangeLength() {
        LinkCell linked = LinkCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkCell.keep(16,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, 1409910809235253145L,
                        1505356100), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 17: guard that decides the labeled-block exits.
     */
    private static int guardSkip() {
        LinkCell linked = LinkCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkCell.keep(17,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, -4182689398462086685L,
                        -529585418), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 18: index of the second unknown's lower bound in the four-value results.
     */
    private static int filterMinIndex() {
        LinkCell linked = LinkCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkCell.keep(18,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 5736538456900292079L,
                        1767571856), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 19: length of the final four-value result arrays.
     */
    private static int boxLength() {
        LinkCell linked = LinkCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkCell.keep(19,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, 1188544274888965084L,
                        -1869921425), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 20: index of the second unknown's upper bound in the final results.
     */
    private static int filterMaxIndex() {
        LinkCell linked = LinkCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkCell.keep(20,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, 3918903099604222011L,
                        -248352574), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 21: scale factor for computeBox's widening margin.
     */
    private static double loadBoxEpsilonScale() {
        LinkCell linked = LinkCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkCell.keep(21,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "b", double.class, -1505290112397367351L,
                        502236448), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(21, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 22: offset added to computeBox's widening margin.
     */
    private static double loadBoxEpsilonOffset() {
        LinkCell linked = LinkCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkCell.keep(22,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "c", double.class, 6703860129883629315L,
                        2078138449), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(22, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 23: the divisor-choice pivot for numMin in computeBox. It is the last slot, and the
     * cell array holds exactly 24.
     */
    private static double doubleBase() {
        LinkCell linked = LinkCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkCell.keep(23,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "d", double.class, 8083203154727765904L,
                        -1460439283), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(23, null, error);
            }
        }
        return (double) linked.get();
    }

    /** Caches each resolved constant, or the linkage error it failed with. */
    private static final class LinkCell {
        /**
         * One slot per accessor, indexed 0 to 23. A new constant needs its own unused index, and
         * the length must grow to hold it.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored for an index. A thread that loses a race
         * drops its own cell and returns the winner, so all callers see one value or one error.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cell holds either a value or an error. A cached error is rethrown on every read, so
         * one failed resolution fails all later uses of that constant.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments and requires a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged, and any other throwable becomes a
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
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not MethodHandles.Lookup, before invoking it.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the requested Class. Passing the bootstrap's result through an
                // identity handle of that type converts it, so a result that cannot be converted
                // to that type makes invoke throw, which is then wrapped.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is; otherwise the error type follows the exception: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and IncompatibleClassChangeError for anything else.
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
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to the type variable is erased at runtime, so any Throwable, checked
         * ones included, is rethrown without a throws clause. The RuntimeException return type
         * lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
