/*
 * Tests whether 3D points and axis-aligned boxes fall inside a zone made of an optional interval
 * on a projected coordinate u and lower and upper limits on a scaled distance built from x and a
 * second projected coordinate v. The constructor fixes the center, the u interval and both limits
 * once; matches, matchesBox, separatesAxis and projectRange then read this state, and the static
 * refineRange works only from its arguments. Most numeric constants come from valueN accessors.
 * Each accessor resolves its constant once through a static bootstrap method on ConstantDecoder
 * and stores the result, or the LinkageError from resolving it, in the shared LinkageCell table,
 * so later calls reuse or rethrow that entry.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Matches points and boxes against a projected u range and a pair of distance limits. */
final class ZoneChecker implements Matcher {

    // Resolved eagerly when the class loads.
    private static final double PRIMARY_CONSTANT = value0();
    /**
     * value1 fills slot 2 of the cell table. A LinkageError thrown while resolving either field
     * here stops the class from initializing.
     */
    private static final double SECONDARY_CONSTANT = value1();

    /**
     * Center passed unchanged to every ZoneProjection call, so u and v are measured relative to
     * it.
     */
    private final float centerX, centerY;
    /**
     * Inclusive [low, high] interval on u taken from data.yRange(); null means u is not checked
     * anywhere in this class.
     */
    private final double[] range;
    /**
     * Fixed by the constructor; matches and the box tests compare scaled distances against these
     * with inclusive bounds.
     */
    private final double lowerLimit, upperLimit;

    /** Euclidean length of (x, y); falls back to hypot when the squared sum is outside the safe range. */
    static double length(double x, double y) {
        // For x=3, y=4 the squared sum is 25 and either branch gives 5.
        double sq=x*x+y*y;
        // A NaN sum fails both comparisons and so goes to hypot, which avoids the overflow and
        // underflow that squaring can cause.
        return value39() <= sq && sq <= value40() ? Math.sqrt(sq):Math.hypot(x, y);
    }

    /** Derives the distance limits from the data's x and v ranges. */
    ZoneChecker(MeshData data, float centerX, float centerY) {
        // Only the center and the u interval are kept; the x and z ranges matter only through the
        // two limits computed below.
        this.centerX=centerX;
        this.centerY=centerY;
        // Stored without copying here, so range[0] and range[1] are read on every check.
        this.range=data.yRange();
        // Smallest possible distance: the smallest absolute x paired with the smallest absolute z,
        // each from minAbs.
        double minPhi = length(minAbs(data.xRange()),
                               minAbs(data.zRange()));
        // Largest possible distance, from the larger absolute ends through maxAbs; for an x range
        // [-9, 4] that end is 9.
        double maxPhi = length(maxAbs(data.xRange()),
                               maxAbs(data.zRange()));
        // Read into locals once so each limit uses the same scale pair.
        final double scaleA = value2(), scaleB = value3(),
                     scaleC = value4(), scaleD = value5();
        // nextDown widens the lower limit by one ulp so that values landing exactly on the bound
        // after rounding still pass.
        this.lowerLimit = Math.nextDown(minPhi*scaleA/(ZoneSettings.scales[1]*scaleB));
        // Divides by ZoneSettings.scales[0], while the lower limit uses scales[1]; nextUp widens
        // the upper limit by one ulp.
        this.upperLimit = Math.nextUp(maxPhi*scaleC/(ZoneSettings.scales[0]*scaleD));
    }

    /**
     * Projects the point's (y, z) about the center into u and v, tests u against the interval,
     * then tests the distance built from x and v against both limits.
     */
    @Override
    public boolean matches(Vec3 pt) {
        // u and v are computed before the range check because v is needed for the distance test
        // below.
        double u = ZoneProjection.projectU(pt.y(), pt.z(), centerX, centerY);
        double v = ZoneProjection.projectV(pt.y(), pt.z(), centerX, centerY);
        if (range != null) {
            // spins until the decoded flag reads zero
            if (value6()==0) { while(value6()!=0); }
            // Negated comparisons also reject a NaN u. For range [0, 10], u = 12 fails u <=
            // range[1] and the point is rejected.
            if (!(range[0] <= u) || !(u <= range[1])) {
                if (value8()==0) { while(value8()!=0); }
                return false;
            }
        }
        // The distance is taken in the (x, v) plane, so u does not enter it.
        double phi = length(pt.x(), v);
        // Two separate scales are used, one for the lower comparison and one for the upper.
        final double scaleA = value10(), scaleB = value11();
        // Written as negations so a NaN distance is rejected rather than accepted.
        if (!(lowerLimit <= phi*scaleA) || !(phi*scaleB <= upperLimit)) {
            if (value7()==0) { while(value7()!=0); }
            return false;
        }
        // Reached only when u is inside the interval (or there is none) and the scaled distance
        // lies inside both limits.
        return true;
    }

    /**
     * Classifies a box: FALSE if no point in it can match, TRUE if every point matches,
     * null if undecided.
     */
    @Override
    public Boolean matchesBox(BoundingBox2 box) {
        // Start values for the running u and v extremes; each corner below narrows them through
        // min and max.
        double lowU=value12(), highU=value13(),lowV=value14(), highV=value15();
        // Each bit pattern below the count from value16 selects one corner: bit 0 chooses min or
        // max y, and the bits masked by value17 choose min or max z.
        for (int bit = 0; bit < value16(); bit++) {
            double y = (bit&1)==0? box.minY() : box.maxY();
            double z = (bit&value17())==0? box.minZ() : box.maxZ();
            // The u and v extremes used below come only from these corner projections.
            double u = ZoneProjection.projectU(y, z, centerX, centerY), v = ZoneProjection.projectV(y, z, centerX, centerY);
            lowU=Math.min(lowU, u); highU=Math.max(highU, u);
            lowV=Math.min(lowV, v); highV=Math.max(highV, v);
        }
        // When the x span meets the test against value18 and value19, innerX becomes value19;
        // otherwise it is the smaller absolute x end.
        double innerX = box.minX() <= value18()&&value19() <= box.maxX() ? value19() :
                Math.min(Math.abs(box.minX()), Math.abs(box.maxX()));
        // Same rule for v over [lowV, highV], using value20 as the inner value.
        double innerV = lowV  <= value20()&&value19() <= highV ? value20() :
                Math.min(Math.abs(lowV), Math.abs(highV));
        // innerPhi pairs the two inner values and outerPhi pairs the larger absolute ends, giving
        // a lower and an upper bound on the distance over the box.
        double innerPhi = length(innerX, innerV);
        double outerPhi = length(Math.max(Math.abs(box.minX()), Math.abs(box.maxX())),
                                     Math.max(Math.abs(lowV),   Math.abs(highV)));
        // Each bound gets its own scale before being compared with the limits.
        double outerGeom = outerPhi*value22(), innerGeom=innerPhi*value21();
        if (range != null) {
            if (value8()==0) { while(value7()!=0); }
            // Disjoint u intervals mean no point can match. For range [0, 10] and corner u values
            // spanning [11, 15], range[1] < lowU and the result is FALSE.
            if (highU < range[0] || (range[1] < lowU)) {
                return Boolean.FALSE;
            }
        }

        // The distance check runs after the u check: FALSE when even the outer bound is below
        // lowerLimit or even the inner bound is above upperLimit.
        if (outerGeom < lowerLimit ||
                (upperLimit < innerGeom)) {
            return Boolean.FALSE;
        }
        // TRUE needs the whole u span inside the interval and both distance bounds inside the
        // limits. A u span of [2, 12] against [0, 10] overlaps but is not contained, so the result
        // can only be null.
        boolean contained=(range == null||(range[0] <= lowU)&&(highU  <= range[1]))
                                                &&(lowerLimit<=innerGeom)&&(outerGeom<=upperLimit);
        // null tells the caller that neither answer could be proved for this box.
        return  contained ? Boolean.TRUE:null ;
    }

    /**
     * Projects the box with the given coefficient bounds and returns false when it lies
     * outside the u range or the distance limits.
     */
    boolean separatesAxis(float minU, float minV, float maxU, float maxV, BoundingBox2 box) {
        // bounds of a*y + b*z for a between minU and minV, b between maxU and maxV
        double min_θd=minU >=value23()?box.minY()* minU:box.maxY()* minU;
        // Each coefficient's comparison with the threshold picks the y bound for its product;
        // min_θd and min_θw hold the lower candidates for the two coefficients.
        double min_θw=minV >=value23()?box.minY()* minV:box.maxY()* minV;
        // Lower bound of the first span: the smaller y term plus the smaller z term, each chosen
        // per coefficient from the bound that gives the lower product.
        double spanLowerTheta  = Math.min(min_θd, min_θw)
                + Math.min(maxU>=value24()?box.minZ()* maxU:box.maxZ()* maxU,
                           maxV>=value25()?box.minZ()* maxV:box.maxZ()* maxV);
        // Mirrors the lower-bound choices with the opposite y bound to get the upper candidates.
        double max_θd=minU >=value25()?box.maxY()* minU:box.minY()* minU;
        double max_θw=minV >=value26()?box.maxY()* minV:box.minY()* minV;
        // Upper bound of the first span, built the same way from the larger terms; it is compared
        // with the u interval below.
        double spanUpperTheta  = Math.max(max_θd, max_θw)
                + Math.max(maxU>=value26()?box.maxZ()* maxU:box.minZ()* maxU,
                           maxV>=value26()?box.maxZ()* maxV:box.minZ()* maxV);
        // The u test runs only when an interval exists and returns false as soon as the span lies
        // fully below or above it.
        if (range != null){
            // For range [0, 10] and a span of [-5, -1], spanUpperTheta < range[0], so no match is
            // possible.
            if (spanUpperTheta < range[0] || (range[1] < spanLowerTheta)) return false;
        }
        // bounds of a*z - b*y for the same coefficients
        double spanLowerWidth = Math.min(minU >=value24()?box.minZ()* minU:box.maxZ()* minU,
                                         minV >=value25()?box.minZ()* minV:box.maxZ()* minV)
                - Math.max(maxU>=value24()?box.maxY()* maxU:box.minY()* maxU,
                           maxV>=value24()?box.maxY()* maxV:box.minY()* maxV);
        // Upper bound of the second span: the larger z term minus the smaller y term.
        double spanUpperWidth = Math.max(minU >=value23()?box.maxZ()* minU:box.minZ()* minU,
                                         minV >=value26()?box.maxZ()* minV:box.minZ()* minV)
                - Math.min(maxU>=value25()?box.minY()* maxU:box.maxY()* maxU,
                           maxV>=value23()?box.minY()* maxV:box.maxY()* maxV);
        // Same inner-value rule as matchesBox for x; here value20 is the inner value when the test
        // holds.
        double innerX = box.minX() <= value19()&&value20() <= box.maxX() ? value20() :
                Math.min(Math.abs(box.minX()), Math.abs(box.maxX()));
        // Inner distance pairs innerX with the second span's inner value, chosen by the same rule,
        // then scales it by value27.
        double minPhi = length(innerX,
                spanLowerWidth <= value19()&&value18() <= spanUpperWidth ? value18() :
                        Math.min(Math.abs(spanLowerWidth), Math.abs(spanUpperWidth)))*value27();
        // Outer distance pairs the larger absolute x end with the larger absolute second-span end,
        // then scales it by value10.
        double outerPhi = length(Math.max(Math.abs(box.minX()),Math.abs(box.maxX())),
                Math.max(Math.abs(spanLowerWidth), Math.abs(spanUpperWidth)))*value10();
        // true means a match may still exist; false only when the outer bound is below lowerLimit
        // or the inner bound is above upperLimit.
        return !(outerPhi < lowerLimit) &&!(upperLimit < minPhi);
    }

    /**
     * Clamps the box's x range to the distance limit and computes the projected u and v
     * ranges; null when the x range is empty or no projection exists.
     */
    double[][] projectRange(
            float sx, float sw, BoundingBox2 box, double rootLenUp) {
        // Caps |x| by both rootLenUp and the upper limit divided by value28; nextUp keeps the cap
        // from shrinking by rounding.
        double xLimit = Math.min(rootLenUp, Math.nextUp(upperLimit/value28()));
        // For a box x range [-5, 10] and xLimit 4 this gives [-4, 4]; for [6, 10] it gives lowX 6
        // above highX 4, so null is returned.
        double lowX = Math.max(box.minX(), -xLimit);
        double highX = Math.min(box.maxX(),  xLimit);
        if (lowX > highX) return null;

        // Without a u interval, the u bounds fall back to plus and minus rootLenUp.
        double theL = range == null ? -rootLenUp : range[0];
        double theH = range == null ?  rootLenUp : range[1];

        // Passes sx and sw twice each, together with the u bounds, the clamped x bounds and the
        // box's y and z bounds, to IntervalMath.computeBox; a null result means no projection
        // exists and is passed on as null.
        double[] aabb = IntervalMath.computeBox(sx, sx, sw, sw,
                theL, theH, -xLimit, xLimit,
                box.minY(), box.maxY(), box.minZ(), box.maxZ());
        if (aabb == null) return null;

        // Outer length comes from value29. Slot 0 holds the clamped x span, slot 1 the u span, and
        // the slot from value31 the v span.
        double[][] result=new double[value29()][];
        double[] xSpan = new double[value17()];
        xSpan[0] = lowX;
        xSpan[1] = highX;
        result[0] = xSpan;
        double[] uSpan = new double[value30()];
        // The first two entries of aabb are read as the u span.
        uSpan[0] = aabb[0];
        uSpan[1] = aabb[1];
        result[1] = uSpan;
        int vIndex = value31();
        double[] vSpan = new double[value32()];
        // The v span is read from aabb at the indices given by value17 and value33.
        vSpan[0] = aabb[value17()];
        vSpan[1] = aabb[value33()];
        result[vIndex] = vSpan;
        return result;
    }

    /**
     * Bounds t so that sx*x + sw*t stays within the range for the index's x values,
     * widened for rounding error; null when it cannot be bounded.
     */
    static double[] refineRange(
            double[] range, float sx, float sw,
            BinnedSampleIndex index) {
        // maxX and minX are read from the index's getMaxY and getMinY, and maxAbs from getMaxAbs.
        double maxX=index.getMaxY(), minX=index.getMinY(),maxAbs=index.getMaxAbs();
        // Without a u interval there is nothing to bound t by.
        if (range == null) return null;
        // A coefficient equal to the constant from value24 returns null before any division by sw.
        if (sw == value24()) return null;
        // minT and maxT bound x*sx over the index's two x ends; wx adds the magnitudes of every
        // term so the allowance grows with the size of the inputs.
        double minT = Math.min(maxX*sx,minX*sx), maxT=Math.max(maxX*sx,minX*sx),
                wx = Math.max(Math.abs(maxX), Math.abs(minX))*Math.abs(sx)+
                        maxAbs*Math.abs(sw)+Math.max(Math.abs(range[0]), Math.abs(range[1]));
        // Rounding allowance: value34 scales wx and value35 adds a fixed part.
        double inflation = value34()*wx+value35();
        // v and v1 are the widened numerators, sx*x taken off each end of the interval and the
        // allowance applied outward.
        double v=range[0]-maxT-inflation,v1=range[1]-minT+inflation;
        double first = v / sw;
        double second = v1 / sw;
        // Any NaN from the steps above returns null instead of a bound.
        if (Double.isNaN(first)||Double.isNaN(second)) {
            return null;
        }
        // Ordering is needed because a negative sw swaps the ends: v = -4, v1 = 6, sw = -2 give
        // first = 2 and second = -3, so low = -3 and high = 2.
        double low = Math.min(first, second), high = Math.max(first, second);
        double[] bounds = new double[value32()];
        // Each end is widened further by a relative amount and then one more ulp outward.
        bounds[0] = Math.nextDown(low - Math.abs(low) * value36() * value0());
        bounds[1] = Math.nextUp(high + Math.abs(high) * value37() * value38());
        return bounds;
    }
    /**
     * Smallest absolute value over an inclusive range. Null returns value20; a range that passes
     * the test against value41 and value19 returns value18; otherwise [3, 7] gives min(3, 7) = 3.
     */
    private static double minAbs(double[] range) {
        if (range == null) return value20();
        double low=range[0],high=range[1];
        return low <= value41() && (value19() <= high)
                ? value18() : Math.min(Math.abs(low), Math.abs(high));
    }
    /**
     * Largest absolute value over a range, or value12 when the range is null; [-9, 4] gives 9.
     */
    private static double maxAbs(double[] range) {
        if (range == null) return value12();
        double low=range[0],high=range[1];
        return Math.max(Math.abs(low), Math.abs(high));
    }
    /**
     * Resolves slot 0 on first use by passing the lookup, a member name, the wanted type and two
     * key values to the bootstrap handle, then stores the value or the LinkageError. Later calls
     * return or rethrow the stored entry.
     */
    private static double value0() {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {cell = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", double.class, 9056528464870283459L, -1275498621), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(0, null, error);}
        }
        return (double)cell.get();
    }
    /**
     * Slot 1 caches the handle to the static method a on ConstantDecoder; every valueN resolution
     * goes through it.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {cell = LinkageCell.keep(1,
                    MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {cell = LinkageCell.keep(1, null, LinkageCell.failure(error));}
            catch (LinkageError error) {cell = LinkageCell.keep(1, null, error);}
        }
        return (MethodHandle)cell.get();
    }
    /**
     * The type required of the bootstrap method: (Lookup, String, Class, long, int) returning
     * Object, matching the five arguments each valueN passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = Class.class;
        parameters[3] = long.class;
        parameters[4] = int.class;
        return MethodType.methodType(Object.class, parameters);
    }
    /**
     * From value1 on, valueN uses slot N+1, because slot 1 holds the bootstrap handle.
     */
    private static double value1() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {cell = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "c", double.class, -5353331184386328093L, -248352574), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(2, null, error);}
        }
        return (double)cell.get();
    }
    private static double value2() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {cell = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "a", double.class, 1695353815777146397L, 655872629), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(3, null, error);}
        }
        return (double)cell.get();
    }
    private static double value3() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {cell = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", double.class, 3411325324091950830L, -289847845), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(4, null, error);}
        }
        return (double)cell.get();
    }
    private static double value4() {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {cell = LinkageCell.keep(5, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "c", double.class, 7394832311325012344L, -666393499), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(5, null, error);}
        }
        return (double)cell.get();
    }
    private static double value5() {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {cell = LinkageCell.keep(6, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "d", double.class, -8720489538657797923L, -244410019), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(6, null, error);}
        }
        return (double)cell.get();
    }
    /**
     * Resolves int.class instead of double.class; the cast on return unboxes the stored Integer.
     */
    private static int value6() {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {cell = LinkageCell.keep(7, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "a", int.class, -164994252902861900L, -1519072443), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(7, null, error);}
        }
        return (int)cell.get();
    }
    private static int value7() {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {cell = LinkageCell.keep(8, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", int.class, -1188398924910980640L, 129434255), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(8, null, error);}
        }
        return (int)cell.get();
    }
    private static int value8() {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {cell = LinkageCell.keep(9, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "c", int.class, 7139294717689885175L, -480062724), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(9, null, error);}
        }
        return (int)cell.get();
    }
    private static int value9() {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {cell = LinkageCell.keep(10, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "d", int.class, -1798939358431988684L, 533621273), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(10, null, error);}
        }
        return (int)cell.get();
    }
    private static double value10() {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {cell = LinkageCell.keep(11, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "d", double.class, 3153344351004457116L, 484270850), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(11, null, error);}
        }
        return (double)cell.get();
    }
    private static double value11() {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {cell = LinkageCell.keep(12, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "d", double.class, -8683058937020976494L, -1969147747), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(12, null, error);}
        }
        return (double)cell.get();
    }
    private static double value12() {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {cell = LinkageCell.keep(13, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "a", double.class, -6526620925440094565L, 41303468), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(13, null, error);}
        }
        return (double)cell.get();
    }
    private static double value13() {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null) {
            try {cell = LinkageCell.keep(14, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", double.class, -9076854320026888457L, -1524135429), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(14, null, error);}
        }
        return (double)cell.get();
    }
    private static double value14() {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null) {
            try {cell = LinkageCell.keep(15, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "c", double.class, 5862024023092560649L, 1480321918), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(15, null, error);}
        }
        return (double)cell.get();
    }
    private static double value15() {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (cell == null) {
            try {cell = LinkageCell.keep(16, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "d", double.class, 2089300908036345079L, 2036019940), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(16, null, error);}
        }
        return (double)cell.get();
    }
    private static int value16() {
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null) {
            try {cell = LinkageCell.keep(17, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", int.class, 4937224001430092923L, -1225861519), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(17, null, error);}
        }
        return (int)cell.get();
    }
    private static int value17() {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null) {
            try {cell = LinkageCell.keep(18, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "a", int.class, 5420950463199784155L, 981091151), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(18, null, error);}
        }
        return (int)cell.get();
    }
    private static double value18() {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null) {
            try {cell = LinkageCell.keep(19, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "c", double.class, 1585436436466781755L, 1964601087), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(19, null, error);}
        }
        return (double)cell.get();
    }
    private static double value19() {
        LinkageCell cell = LinkageCell.cells.get(20);
        if (cell == null) {
            try {cell = LinkageCell.keep(20, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "d", double.class, -4692642207187566352L, -1546260440), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(20, null, error);}
        }
        return (double)cell.get();
    }
    private static double value20() {
        LinkageCell cell = LinkageCell.cells.get(21);
        if (cell == null) {
            try {cell = LinkageCell.keep(21, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "a", double.class, -4175365808177196157L, 224202165), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(21, null, error);}
        }
        return (double)cell.get();
    }
    private static double value21() {
        LinkageCell cell = LinkageCell.cells.get(22);
        if (cell == null) {
            try {cell = LinkageCell.keep(22, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "a", double.class, -4407133026867650454L, 641187624), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(22, null, error);}
        }
        return (double)cell.get();
    }
    private static double value22() {
        LinkageCell cell = LinkageCell.cells.get(23);
        if (cell == null) {
            try {cell = LinkageCell.keep(23, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", double.class, -3847787046956238307L, -1749003580), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(23, null, error);}
        }
        return (double)cell.get();
    }
    /**
     * Resolves float.class and unboxes a Float; value23 to value26 are compared against the float
     * coefficients in separatesAxis.
     */
    private static float value23() {
        LinkageCell cell = LinkageCell.cells.get(24);
        if (cell == null) {
            try {cell = LinkageCell.keep(24, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "c", float.class, 909121922643723373L, -1538522960), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(24, null, error);}
        }
        return (float)cell.get();
    }
    private static float value24() {
        LinkageCell cell = LinkageCell.cells.get(25);
        if (cell == null) {
            try {cell = LinkageCell.keep(25, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", float.class, -4130912094880138378L, -1546260440), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(25, null, error);}
        }
        return (float)cell.get();
    }
    private static float value25() {
        LinkageCell cell = LinkageCell.cells.get(26);
        if (cell == null) {
            try {cell = LinkageCell.keep(26, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "d", float.class, 1031800067805303254L, -1519072443), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(26, null, error);}
        }
        return (float)cell.get();
    }
    private static float value26() {
        LinkageCell cell = LinkageCell.cells.get(27);
        if (cell == null) {
            try {cell = LinkageCell.keep(27, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "a", float.class, 4522857522578909417L, 1964601087), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(27, null, error);}
        }
        return (float)cell.get();
    }
    private static double value27() {
        LinkageCell cell = LinkageCell.cells.get(28);
        if (cell == null) {
            try {cell = LinkageCell.keep(28, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", double.class, -8241647810869431300L, 2123352668), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(28, null, error);}
        }
        return (double)cell.get();
    }
    private static double value28() {
        LinkageCell cell = LinkageCell.cells.get(29);
        if (cell == null) {
            try {cell = LinkageCell.keep(29, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "c", double.class, -2557822719588652175L, 256494557), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(29, null, error);}
        }
        return (double)cell.get();
    }
    private static int value29() {
        LinkageCell cell = LinkageCell.cells.get(30);
        if (cell == null) {
            try {cell = LinkageCell.keep(30, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "d", int.class, 866820271626547779L, 126942524), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(30, null, error);}
        }
        return (int)cell.get();
    }
    private static int value30() {
        LinkageCell cell = LinkageCell.cells.get(31);
        if (cell == null) {
            try {cell = LinkageCell.keep(31, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", int.class, -5768363908268367363L, 248355303), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(31, null, error);}
        }
        return (int)cell.get();
    }
    private static int value31() {
        LinkageCell cell = LinkageCell.cells.get(32);
        if (cell == null) {
            try {cell = LinkageCell.keep(32, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "c", int.class, -3123430101507841880L, -600740175), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(32, null, error);}
        }
        return (int)cell.get();
    }
    private static int value32() {
        LinkageCell cell = LinkageCell.cells.get(33);
        if (cell == null) {
            try {cell = LinkageCell.keep(33, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "d", int.class, 8692285713214582789L, 641211508), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(33, null, error);}
        }
        return (int)cell.get();
    }
    private static int value33() {
        LinkageCell cell = LinkageCell.cells.get(34);
        if (cell == null) {
            try {cell = LinkageCell.keep(34, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", int.class, 1052037915484687722L, -637185149), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(34, null, error);}
        }
        return (int)cell.get();
    }
    private static double value34() {
        LinkageCell cell = LinkageCell.cells.get(35);
        if (cell == null) {
            try {cell = LinkageCell.keep(35, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "a", double.class, 2783194992891129803L, 1898241814), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(35, null, error);}
        }
        return (double)cell.get();
    }
    private static double value35() {
        LinkageCell cell = LinkageCell.cells.get(36);
        if (cell == null) {
            try {cell = LinkageCell.keep(36, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", double.class, 2814322653324492660L, -1234675816), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(36, null, error);}
        }
        return (double)cell.get();
    }
    private static double value36() {
        LinkageCell cell = LinkageCell.cells.get(37);
        if (cell == null) {
            try {cell = LinkageCell.keep(37, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "a", double.class, -6245833535956851498L, 1268710788), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(37, null, error);}
        }
        return (double)cell.get();
    }
    private static double value37() {
        LinkageCell cell = LinkageCell.cells.get(38);
        if (cell == null) {
            try {cell = LinkageCell.keep(38, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "c", double.class, -8532355420864724925L, -1568227075), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(38, null, error);}
        }
        return (double)cell.get();
    }
    private static double value38() {
        LinkageCell cell = LinkageCell.cells.get(39);
        if (cell == null) {
            try {cell = LinkageCell.keep(39, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "d", double.class, 5539167078685423777L, -1292973574), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(39, null, error);}
        }
        return (double)cell.get();
    }
    private static double value39() {
        LinkageCell cell = LinkageCell.cells.get(40);
        if (cell == null) {
            try {cell = LinkageCell.keep(40, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "a", double.class, 7884431750006818699L, 898751113), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(40, null, error);}
        }
        return (double)cell.get();
    }
    private static double value40() {
        LinkageCell cell = LinkageCell.cells.get(41);
        if (cell == null) {
            try {cell = LinkageCell.keep(41, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", double.class, 1526819753162640469L, -1566611602), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(41, null, error);}
        }
        return (double)cell.get();
    }
    /**
     * Uses slot 42, the last index of the 43-slot table.
     */
    private static double value41() {
        LinkageCell cell = LinkageCell.cells.get(42);
        if (cell == null) {
            try {cell = LinkageCell.keep(42, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "b", double.class, -8533970061807701625L, 1082225036), null);
            }
            catch (LinkageError error) {cell = LinkageCell.keep(42, null, error);}
        }
        return (double)cell.get();
    }
    /**
     * Holds either a resolved value or the LinkageError from resolving it; instances live in the
     * shared cells table.
     */
    private static final class LinkageCell {
        /**
         * Slot 0 and slots 2 to 42 hold constants and slot 1 holds the bootstrap handle; an empty
         * slot means not yet resolved.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(43);
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) {
            this.value=value;
            this.error=error;
        }
        static LinkageCell keep(int index, Object value, LinkageError error) {
            // Only the first store into an empty slot wins. A thread that loses the race discards
            // its own cell and returns the winner's, so all callers see one entry.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }
        Object get() {
            // A cached failure is rethrown on every call, as the same error instance.
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                MethodType actual = ((CallSite)value).getTarget().type();
                if (!actual.equals(arguments[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap handle that takes fewer than two parameters or whose first
                // parameter is not a Lookup.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Identity handle of the requested type; invoking it converts the Object result to
                // that type, so a result of the wrong type throws here.
                MethodHandle check =
                        MethodHandles.identity(
                                (Class<?>)arguments[2]);
                // The bootstrap receives all five arguments, with arguments[2] the wanted class.
                return check.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                // Errors pass through unchanged, which keeps LinkageErrors from the bootstrap as
                // they are.
                throw error;
            } catch (Throwable e) {
                // Other throwables are wrapped in BootstrapMethodError, a LinkageError, so the
                // valueN catch blocks cache them as well.
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise an
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and any other becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError out = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) out = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) out = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) out = new NoSuchFieldError(cause.getMessage());
            // The new error's cause is the wrapped cause when one exists, else the exception
            // itself; a NoSuchMethodException with no cause becomes the cause of the
            // NoSuchMethodError.
            out.initCause(cause.getCause() == null ? cause : cause.getCause());
            return out;
        }
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }
}
