/*
 * Arc is an immutable segment anchored at a horizontal origin (originX, originZ), with a start
 * height and an end height. It carries four parallel path arrays, which grow by one entry per
 * continuation step, and a depth that counts those steps. findPaths seeds candidate arcs from two
 * points and an Obstacle, continueTrace extends an arc by one step, and traceTo ends an arc
 * against a target point and wraps the result as a Listing. Every seeded or extended arc is
 * accepted only if isValid finds its polygon within a tolerance built from computeEpsilon. The
 * index helpers run in a fixed order: find ranges, then bound or clip them, then merge. Every
 * numeric and text literal comes from a constantN method, which resolves it once through a
 * bootstrap handle and caches the value, or its LinkageError, in LinkageCell's shared atomic
 * table.
 */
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

public final class Arc
{
	/**
	 * Shared sentinel whose four path arrays are empty. isSentinel tests identity, so an Arc that
	 * equals it by equals is still not the sentinel. continueTrace and traceTo both throw when
	 * called on it.
	 */
	public static final Arc EMPTY;

    /**
     * Horizontal X of the anchor. With originZ and endY it forms endpoint(), and with originZ and
     * startY it forms the center that computeEpsilon measures from.
     */
    private final double originX;

    /**
     * Height reported by endpoint(). isValid, continueTrace and traceTo all use startY - endY as
     * the rise, and a larger rise shrinks their tolerance radius.
     */
    private final double endY;

    private final double originZ;

    /**
     * Height the arc starts at. getPosition returns it unchanged as its Y, and findVerticalRanges
     * measures every step from it.
     */
    private final double startY;

    /**
     * Horizontal offset passed with dz to Polygon.buildPolygon. continueTrace copies both
     * unchanged, so they stay fixed once an arc is seeded.
     */
    private final double dx;

    private final double dz;

    /**
     * Per-step X direction entries, filled in parallel with pathZs, pathAs and pathBs.
     * continueTrace appends exactly one entry to each of the four on every step.
     */
    private final double[] pathXs;

    /**
     * Per-step Z direction entries, kept parallel to pathXs; continueTrace appends the tangent's
     * second component here.
     */
    private final double[] pathZs;

    /**
     * continueTrace appends the lowest float value of the step's ranges here. The seed arrays from
     * buildCandidate also hold fixed leading values and, with a sample, extra slots.
     */
    private final double[] pathAs;

    /**
     * continueTrace appends the highest float value of the step's ranges here. The first two slots
     * from buildCandidate hold the obstacle's X and Z widths instead.
     */
    private final double[] pathBs;

    /**
     * Step count. Seeds from findPaths start at 1 and each continueTrace adds one. computeEpsilon
     * multiplies its tolerance by depth + 1, so deeper arcs accept more error.
     */
    private final int depth;

    /**
     * Runs once at class load. constant0() through constant4() resolve through the bootstrap
     * handle here, so a LinkageError from any of them propagates and makes initialization of Arc
     * fail.
     */
    static
	{
		EMPTY = new Arc(constant0(), constant1(), constant2(), constant3(), constant0(), constant1(), new double[] {}, new double[] {}, new double[] {}, new double[] {}, constant4());
	}

    /**
     * Stores the arrays as given, without copying. Every caller shown passes freshly built arrays,
     * so no two arcs share a path array.
     */
    private Arc(
    double originX,
    double endY,
    double originZ,
    double startY,
    double dx,
    double dz,
    double[] pathXs,
    double[] pathZs,
    double[] pathAs,
    double[] pathBs,
    int depth)
    {
        this.originX = originX;
        this.endY = endY;
        this.originZ = originZ;
        this.startY = startY;
        this.dx = dx;
        this.dz = dz;
        this.pathXs = pathXs;
        this.pathZs = pathZs;
        this.pathAs = pathAs;
        this.pathBs = pathBs;
        this.depth = depth;
    }

    public boolean isSentinel()
    {
        return (this == EMPTY);
    }

    /** Where the arc ends: its horizontal origin at its end height. */
    Point32 endpoint()
    {
        return new Point32(originX, endY, originZ);
    }

    static List findPaths(
    Point32 from,
    Point32 to,
    Obstacle transform,
    MotionParams params,
    FloatSet floats,
    StepCounter counter)
    {
        List<Pair7> pairs = new ArrayList<>(constant5());
        List<LongRange2> ranges = findHorizontalRanges(
        	floats, transform.minY(),
        	transform.maxY(),
        	params.depth(),
        	counter);

        // With no qualifying index range nothing can be paired, so the empty list returns before
        // any geometry is computed.
        if (ranges.isEmpty())
        {
            if (constant6() == 0)
            {
                while (true)
                {
                    if (constant7() == 0)
                    {
                        return pairs;
                    }
                }
            }
            return pairs;
        }

        // bounds[0] and bounds[1] are the lowest and highest float values over the ranges. They
        // become the single pathAs and pathBs entries of the direct arc and a slot of every
        // candidate.
        double[] bounds = getBounds(floats, ranges, counter);
        double[] dir = CurveSolver.tangentDirection(params);
        // These offsets point from to back toward from, because the direct arc is anchored at to.
        double dx = (from.getCoordX() - to.getCoordX());
        double dz = (from.getCoordZ() - to.getCoordZ());
        // A null box means a box-less obstacle. It selects the magnitude tests below instead of
        // containsOrigin and a single null-sample candidate instead of one candidate per sample.
        Bounds5 shape = transform.getBox();
        
        // minMagnitude and maxMagnitude reduce each axis extent to one scalar. minX and minZ feed
        // the direct-arc test, and maxX and maxZ feed the box-less candidate test.
        double minX = CurveSolver.minMagnitude(transform.minX(), transform.maxX());
        double minZ = CurveSolver.minMagnitude(transform.minZ(), transform.maxZ());
        double maxX = CurveSolver.maxMagnitude(transform.minX(), transform.maxX());
        double maxZ = CurveSolver.maxMagnitude(transform.minZ(), transform.maxZ());

        boolean valid;
        // Without a box, the direct arc is tried only when the squared nearest extent lies under
        // constant8(). Comparing squares avoids a square root. With a box, the obstacle's
        // containsOrigin decides instead.
        if (shape == null)
        {
            if (((minX * minX) + (minZ * minZ)) < constant8())
            {
                if (constant6() == 0)
                {
                    while (true)
                    {
                        if (constant9() == 0)
                        {
                            break;
                        }
                    }
                }
                valid = true;
            }
            else
            {
                valid = false;
            }
        }
        else
        {
            valid = transform.containsOrigin();
        }

        if (valid)
        {
            // Single-step direct arc: origin and endY come from to, startY from from, and the
            // one-entry path arrays from dir and bounds. Depth 1 matches the candidates from
            // buildCandidate.
            Arc a = new Arc(
            	to.getCoordX(),
            	to.getCoordY(),
            	to.getCoordZ(),
            	from.getCoordY(),
            	dx,
            	dz,
                new double[] {dir[0]},
                new double[] {dir[1]},
                new double[] {bounds[0]},
                new double[] {bounds[1]},
                1);

            // An arc whose polygon falls outside the tolerance isValid computes is dropped, not
            // returned.
            if (a.isValid())
            {
                if (constant6() == 0)
                {
                    while (true)
                    {
                        if (constant9() == 0)
                        {
                            break;
                        }
                    }
                }
                // Every pair from this call is built with the same ranges list object, not a copy.
                pairs.add(new Pair7(a, ranges));
            }
        }

        // A box-less obstacle gets one candidate only when the squared farthest extent is not
        // below constant10(). Because the comparison is negated, a NaN extent also passes.
        if (shape == null)
        {
            if (!(((maxX * maxX) + (maxZ * maxZ)) < constant10()))
            {
                if (constant7() == 0)
                {
                    while (true)
                    {
                        if (constant7() == 0)
                        {
                            break;
                        }
                    }
                }

                // Arguments go in as (to, from), so buildCandidate's from parameter is this
                // method's to. The candidate is therefore anchored at to, like the direct arc.
                Arc a = buildCandidate(to, 
                		from, 
                		transform, 
                		dir, 
                		bounds, 
                		null);

                if (a.isValid())
                {
                    if (constant11() == 0)
                    {
                        while (true)
                        {
                            if (constant6() == 0)
                            {
                                break;
                            }
                        }
                    }
                    pairs.add(new Pair7(a, ranges));
                    if (constant9() != 0)
                    {
                        return pairs;
                    }
                }
                while (true)
                {
                    if (constant11() == 0)
                    {
                        return pairs;
                    }
                }
            }
        }
        else
        {
        	// Each sample yields its own candidate, and samples whose arc fails isValid are
        	// skipped. The result can hold fewer pairs than there are samples, and an empty sample
        	// list adds none.
        	List<double[]> samples = transform.getSamples();
            
        	for (double[] sample : samples)
            {
            	Arc a = buildCandidate(to, 
            			from, 
            			transform, 
            			dir, 
            			bounds, 
            			sample);
            	
                if (a.isValid())
                {
                    pairs.add(new Pair7(a, ranges));
                }
            }
        }

        // The list can be empty even when ranges existed, if every arc failed its test.
        return pairs;
    }

    /**
     * Builds an unchecked single-step arc anchored at from, which is findPaths's to, with its end
     * height taken from to. Each array starts at length constant12() with leading values from
     * constants, and the slot at constant14() holds this step's direction and bounds. pathBs
     * instead begins with the obstacle's X and Z widths. When a sample is given, every array is
     * widened and box and sample values are written into new slots. Validity is left to the
     * caller.
     */
    private static Arc buildCandidate(Point32 from,
    Point32 to,
    Obstacle transform,
    double[] dir,
    double[] bounds,
    double[] sample)
    {
        // New double arrays are zero-filled, so any slot this method does not write stays 0.0.
        double[] pathXs = new double[constant12()];
        pathXs[0] = constant13();
        pathXs[1] = constant2();
        pathXs[constant14()] = dir[0];

        double[] pathZs = new double[constant12()];
        pathZs[0] = constant1();
        pathZs[1] = constant15();
        pathZs[constant14()] = dir[1];

        double[] pathAs = new double[constant12()];
        pathAs[0] = constant1();
        pathAs[1] = constant2();
        pathAs[constant14()] = bounds[0];

        double[] pathBs = new double[constant12()];
        // Obstacle widths along X and Z, each max minus min, so they are non-negative whenever an
        // extent is ordered.
        pathBs[0] = (transform.maxX() - transform.minX());
        pathBs[1] = (transform.maxZ() - transform.minZ());
        pathBs[constant5()] = bounds[1];

        extend:
        {
            // Arrays.copyOf keeps the leading entries and zero-fills the new tail, or truncates if
            // a length is smaller. The box's left and top and the sample's two values are then
            // written at constant-chosen indices.
            if (sample != null)
            {
                if (constant6() == 0)
                {
                    while (true)
                    {
                        if (constant7() == 0)
                        {
                            break;
                        }
                    }
                }
                Bounds5 shape = transform.getBox();
                pathXs = Arrays.copyOf(pathXs, constant16());
                pathZs = Arrays.copyOf(pathZs, constant17());
                pathAs = Arrays.copyOf(pathAs, constant18());
                pathBs = Arrays.copyOf(pathBs, constant19());
                pathXs[constant20()] = shape.getLeft();
                pathZs[constant21()] = shape.getTop();
                pathAs[constant22()] = sample[0];
                pathBs[constant12()] = sample[1];
                if (constant11() != 0)
                {
                    break extend;
                }
            }
            while (true)
            {
                if (constant9() == 0)
                {
                    break;
                }
            }
        }

        // dx and dz equal the direct arc's from-minus-to difference, because the parameters are
        // swapped, plus the obstacle's minimum X and Z.
        return new Arc(
        	from.getCoordX(),
        	from.getCoordY(),
        	from.getCoordZ(),
        	to.getCoordY(),
            (to.getCoordX() - from.getCoordX()) + transform.minX(),
            (to.getCoordZ() - from.getCoordZ()) + transform.minZ(),
            pathXs,
            pathZs,
            pathAs,
            pathBs,
            1);
    }

    /**
     * Extends this arc by one step. It returns the new arc with its index ranges, or null when no
     * range survives or the extended arc fails isValid. Ranges come from findHorizontalRanges over
     * a constant Y span, then are clipped by a step limit derived from the rise when the direction
     * is long enough. This arc is left unchanged, because appendValue copies each array. The new
     * arc keeps the origin, heights and offsets, so only the path arrays and depth differ.
     */
    Pair7 continueTrace(MotionParams params,
    FloatSet floats,
    StepCounter counter)
    {
        // The sentinel has empty arrays and no geometry, so extending it is rejected with an
        // exception instead of returning null.
        if (isSentinel())
        {
            throw new IllegalStateException(constant23());
        }

        List<LongRange2> ranges = findHorizontalRanges(
        	floats,
        	constant2(),
            constant3(),
            params.depth(),
            counter);

        // The tangent depends only on params, so every arc continued with the same params gets the
        // same direction.
        double[] dir = CurveSolver.tangentDirection(params);
        // Length of the tangent. The clip divides by it, and it is only used when it exceeds
        // constant0().
        double mag = Math.hypot(dir[0], dir[1]);

        clip:
        {
            if (mag > constant0())
            {
                if (constant11() == 0)
                {
                    while (true)
                    {
                        if (constant9() == 0)
                        {
                            break;
                        }
                    }
                }
                double maxStep = constant24();
                // rise is the height drop and disc = constant25() - rise², so a larger drop
                // shrinks the step allowance. When disc falls below constant3(), the fixed
                // constant26() is used instead of a square root.
                double rise = (startY - endY);
                double disc = constant25() - (rise * rise);
                double end;

                if (disc < constant3())
                {
                    if (constant7() == 0)
                    {
                        while (true)
                        {
                            if (constant11() == 0)
                            {
                                break;
                            }
                        }
                    }
                    end = constant26();
                }
                else
                {
                    // end is sqrt(disc) × constant27() plus computeEpsilon at (originX, startY,
                    // originZ), so the allowance also widens with distance from the axis and with
                    // depth.
                    double root = Math.sqrt(disc);
                    end = (root * constant27());
                    Point32 ori = new Point32(originX, startY, originZ);
                    double eps = computeEpsilon(ori, depth);
                    end += eps;
                }

                // Dividing the distance maxStep × end by mag turns it into a multiple of dir. For
                // instance, a distance of 6 with mag 4 gives an upper bound of 1.5. clipRanges
                // then keeps only indices whose value lies between constant0() and that bound.
                ranges = clipRanges(
                	floats,
                    ranges,
                    constant0(),
                    maxStep * end / mag,
                    counter);
                if (constant6() != 0)
                {
                    break clip;
                }
            }
            while (true)
            {
                if (constant7() == 0)
                {
                    break;
                }
            }
        }

        // An empty range set means no value fits the step, so null is returned. That differs from
        // the sentinel, which only seeds and lookups produce.
        if (ranges.isEmpty())
        {
            if (constant11() == 0)
            {
                while (true)
                {
                    if (constant9() == 0)
                    {
                        return null;
                    }
                }
            }
            return null;
        }

        // Bounds are taken after clipping, so they describe only the surviving indices.
        double[] bounds = getBounds(floats, ranges, counter);

        // The new arc shares every scalar with this one. Each path array gets one appended entry,
        // the direction and the new bounds, and the higher depth also raises computeEpsilon's
        // tolerance.
        Arc a = new Arc(
        	originX, 
        	endY, 
        	originZ, 
        	startY,
            dx,
            dz,
            appendValue(pathXs, dir[0]),
            appendValue(pathZs, dir[1]),
            appendValue(pathAs, bounds[0]),
            appendValue(pathBs, bounds[1]),
            (depth + 1));

        Pair7 pair;
        // The extended arc is tested before pairing, so a non-null result always holds an arc that
        // passed isValid.
        if (a.isValid())
        {
            pair = new Pair7(a, ranges);
        }
        else
        {
            pair = null;
            if (constant11() != 0)
            {
                return pair;
            }
        }
        while (true)
        {
            if (constant7() == 0)
            {
                break;
            }
        }
        return pair;
    }

    /**
     * Ends this arc at target. It selects index ranges whose step reaches the target height,
     * intersects the arc's hit interval toward the target with a tolerance circle, and clips the
     * ranges to that parameter span. The surviving ranges and a new Obstacle are wrapped in a
     * Listing. It returns Listing.EMPTY when no vertical range exists, when hitInterval misses, or
     * when the intervals do not meet, and it throws on the sentinel. scale multiplies the
     * direction in the obstacle's box and is passed to SegmentShape.
     */
    Listing traceTo(MotionParams params,
    FloatSet floats,
    Point32 target,
    float scale,
    StepCounter counter)
    {
    	List<LongRange2> mins;
    	
        if (isSentinel())
        {
            if (constant6() == 0)
            {
                while (true)
                {
                    if (constant6() == 0)
                    {
                        break;
                    }
                }
            }
            throw new IllegalStateException(constant28());
        }

        double[] dir = CurveSolver.tangentDirection(params);
        // limits is the clamped span between startY and the target height; createResult scales it
        // into the new obstacle's Y extent.
        double[] limits = CurveSolver.clampRange(startY, target.getCoordY());
        // Ranges are chosen against target's height rather than an obstacle's Y span, so only
        // indices whose step reaches that height remain.
        mins = findVerticalRanges(floats, params.depth(), target.getCoordY(), counter);

        if (mins.isEmpty())
        {
            if (constant11() == 0)
            {
                while (true)
                {
                    if (constant9() == 0)
                    {
                        break;
                    }
                }
            }
            // No vertical range means no step can end at the target height, so the shared empty
            // Listing is returned.
            return Listing.EMPTY;
        }

        // These bounds serve as the parameter limits handed to hitInterval.
        double[] bounds = getBounds(floats, mins, counter);
        // Target expressed relative to the arc's horizontal origin, the frame that the polygon
        // from buildSolver and intersectRay both use.
        double dx = (target.getCoordX() - originX);
        double dz = (target.getCoordZ() - originZ);
        // hitInterval runs on a freshly built polygon and gives an interval of the parameter along
        // dir. A null result means the direction misses, and end then stays null.
        double[] pathHit = buildSolver().hitInterval(dx, dz, dir[0], dir[1], bounds[0], bounds[1]);
        
        double[] end;
        if (pathHit == null)
        {
            end = null;
        }
        else
        {
            // Same radius rule as isValid and continueTrace, built here from constant29(),
            // constant30() and constant31(). The result is the tolerance around the target that
            // intersectRay uses.
            double rise = (startY - endY);
            double disc = constant29() - (rise * rise);
            double radius;
            if (disc < constant0())
            {
                if (constant11() == 0)
                {
                    while (true)
                    {
                        if (constant9() == 0)
                        {
                            break;
                        }
                    }
                }
                radius = constant30();
            }
            else
            {
                radius = (Math.sqrt(disc) * constant31())
                		+ computeEpsilon(new Point32(originX, startY, originZ), depth);
            }
            // end is the parameter span, end[0] ≤ end[1], in which t × dir lies within radius of
            // the target and also inside pathHit. It is null when the two do not overlap.
            end = intersectRay(dx, dz, dir, radius, pathHit[0], pathHit[1]);
        }

        // A miss at either stage ends the trace with the empty Listing and builds no obstacle.
        if (end == null)
        {
            if (constant11() == 0)
            {
                while (true)
                {
                    if (constant6() == 0)
                    {
                        break;
                    }
                }
            }
            return Listing.EMPTY;
        }
        
        // Keeps only indices whose float value lies inside end's parameter span.
        List<LongRange2> maxs = clipRanges(
        	floats,
            mins,
            end[0],
            end[1],
            counter);

        fallback:
        {
            // When no value falls inside the span, the nearest value on each side is used instead.
            // These are the highest index whose value lies between constant32() and end[0], and
            // the lowest index whose value lies between end[1] and constant33(), each as a
            // one-index range. If both sides are empty, maxs stays empty and the obstacle is built
            // from no indices.
            if (maxs.isEmpty())
            {
                List<LongRange2> mins1 = clipRanges(
                	floats,
                	mins,
                    constant32(),
                    end[0],
                    counter);
                
                List<LongRange2> maxs1 = clipRanges(
                	floats,
                	mins,
                	end[1],
                    constant33(),
                    counter);

                List<LongRange2> ranges = new ArrayList<>(constant5());

                if (!mins1.isEmpty())
                {
                    // clipRanges returns merged ranges sorted by start, so the last range's max is
                    // the highest qualifying index below the span.
                    LongRange2 ne = mins1.getLast();
                    ranges.add(new LongRange2(ne.max(), ne.max()));
                }
                if (!maxs1.isEmpty())
                {
                    if (constant6() == 0)
                    {
                        while (true)
                        {
                            if (constant11() == 0)
                            {
                                break;
                            }
                        }
                    }
                    // Likewise the first range's min is the lowest qualifying index above the
                    // span.
                    LongRange2 se = maxs1.getFirst();
                    ranges.add(new LongRange2(se.min(), se.min()));
                }

                // Merging sorts the zero, one or two single-index ranges and joins them when they
                // touch.
                maxs = mergeRanges(ranges);
                if (constant6() != 0)
                {
                    break fallback;
                }
            }
            while (true)
            {
                if (constant7() == 0)
                {
                    break;
                }
            }
        }

        // The Series is built from the float values at the chosen indices and becomes the new
        // obstacle's shape.
        Series shape = new SegmentShape(floats.fromRangeList(maxs, counter), params, scale);
        // The box spans the scaled direction and the parameter span end[0] to end[1], and the Y
        // extent comes from limits.
        Obstacle transform = createResult(dir, scale, end[0], end[1], limits, shape);
        Listing listing = new Listing(maxs, transform);

        return listing;
    }

    /**
     * Builds the Obstacle for traceTo. Its X and Z extents are fixed constants and its Y extent is
     * limits scaled by constant34() and constant35(). Its box holds the direction scaled by scale
     * and the span start to end, with series attached as the shape.
     */
    private static Obstacle
    createResult(
    	double[] values,
        float scale,
        double start,
        double end,
        double[] limits,
        Series series)
    {
        return new Obstacle(
        	constant2(),
            constant3(),
            (limits[0] * constant34()),
            (limits[1] * constant35()),
            constant2(),
            constant3(),
            new Bounds5(
            	(values[0] * scale),
            	(values[1] * scale),
            	start,
            	end), series);
    }

    /**
     * Returns the point of the arc's polygon closest to (constant0(), constant1()) in the origin
     * frame, shifted back by originX and originZ. The height is always startY. A new polygon is
     * built on every call.
     */
    public Point32 getPosition()
    {
        Polygon solver = buildSolver();
        double[] location = solver.closestPoint(constant0(), constant1());
        double newX = (originX + location[0]);
        double newY = (startY);
        double newZ = (originZ + location[1]);

        return new Point32(newX, newY, newZ);
    }

    /**
     * Accepts the arc when its polygon comes within a tolerance of the point (constant3(),
     * constant0()) in the origin frame. The tolerance is sqrt(constant25() - rise²) × constant36()
     * plus computeEpsilon, or constant30() when that difference is below constant3(). A tolerance
     * below constant3() rejects outright, and a NaN tolerance fails the >= test and also rejects.
     */
    private boolean isValid()
    {
        double rise = (startY - endY);
        double dy = (constant25() - (rise * rise));
        double epsilon;
        if (dy < constant3())
        {
            epsilon = constant30();
        }
        else
        {
            double root = Math.sqrt(dy);
            epsilon = (root * constant36()) + computeEpsilon(
            	new Point32(originX, startY, originZ),
                depth);
        }

        boolean valid;
        check:
        {
            if (epsilon >= constant3())
            {
                if (constant7() == 0)
                {
                    while (true)
                    {
                        if (constant6() == 0)
                        {
                            break;
                        }
                    }
                }
                // Squared distance is compared with epsilon², so no square root is taken. The
                // boundary counts as inside because of the <=.
                if (buildSolver().squaredDistance(constant3(), constant0()) <= (epsilon * epsilon))
                {
                    if (constant11() == 0)
                    {
                        while (true)
                        {
                            if (constant11() == 0)
                            {
                                break;
                            }
                        }
                    }
                    valid = true;
                    break check;
                }
            }
            valid = false;
            if (constant6() != 0)
            {
                return valid;
            }
        }
        while (true)
        {
            if (constant6() == 0)
            {
                break;
            }
        }
        return valid;
    }

    /**
     * Tolerance that grows with coordinate size and with depth. It is the ulp of the larger
     * horizontal magnitude (after adding constant37()) times (depth + 1) × constant38(), plus the
     * floor constant39(). For example, if maxCoord becomes 1024.0, Math.ulp gives 2^-42, and at
     * depth 2 the result is 3 × constant38() × 2^-42 + constant39(). The Y coordinate plays no
     * part.
     */
    static double computeEpsilon(Point32 center, int depth)
    {
        double maxCoord = Math.max(Math.abs(center.getCoordX()), Math.abs(center.getCoordZ()));
        maxCoord += constant37();
        // Math.ulp is the spacing between adjacent doubles at maxCoord, so the tolerance tracks
        // the rounding error of coordinates that large. An infinite coordinate gives an infinite
        // ulp, and a NaN gives NaN.
        double ulp = Math.ulp(maxCoord);
        double scale = ((depth + 1) * constant38() * ulp);

        return (scale + constant39());
    }

    /**
     * Builds the polygon used by isValid, getPosition and traceTo from the path arrays plus two
     * tolerance rows. Each array is copied and lengthened by a constant, so the stored fields stay
     * untouched. Slots not written below keep the zero that Arrays.copyOf pads with.
     */
    private Polygon buildSolver()
    {
        Point32 ori = new Point32(originX, startY, originZ);
        double eps = computeEpsilon(ori, depth);
        // The extra rows go at oldLen and oldLen + 1, right after the existing path entries.
        int oldLen = pathXs.length;

        double[] ptXs = Arrays.copyOf(pathXs, oldLen + constant40());
        double[] ptZs = Arrays.copyOf(pathZs, oldLen + constant14());
        double[] ptAs = Arrays.copyOf(pathAs, oldLen + constant41());
        double[] ptBs = Arrays.copyOf(pathBs, oldLen + constant5());

        // Two extra slots: tolerance bounds in X and Z
        ptXs[oldLen] = eps;
        ptZs[oldLen + 1] = eps;

        // Both tolerance rows share the pathAs value constant26() and the pathBs value
        // constant37(); only their X and Z slots differ.
        double varB = (constant26());
        ptAs[oldLen + 1] = varB;
        ptAs[oldLen] = varB;

        double varA = (constant37());
        ptBs[oldLen + 1] = varA;
        ptBs[oldLen] = varA;

        // dx and dz are the arc's fixed offsets, so every polygon from this arc has the same
        // offset and differs only by its arrays.
        return Polygon.buildPolygon(
        	dx,
            dz,
            ptXs,
            ptZs,
            ptAs,
            ptBs);
    }

    /**
     * Solves |(ox, oz) − t·dir|² = eps² for t and intersects the root interval with [low, high].
     * With dir2 = |dir|², cross = (ox, oz)·dir and c = |(ox, oz)|² − eps², the roots are (cross ±
     * sqrt(cross² − dir2·c)) / dir2. For example, origin (3, 0), dir (1, 0) and eps 1 give dir2 1,
     * cross 3, c 8, disc 1 and roots 2 and 4. With low 0 and high 10 that clamps to [2, 4],
     * provided disc passes the constant3() check. The result is null when disc is below
     * constant3() or the clamped span is empty.
     */
    private static double[] intersectRay(double ox,
    double oz,
    double[] dir,
    double eps,
    double low,
    double high)
    {
        double dir2 = ((dir[0] * dir[0]) + (dir[1] * dir[1]));
        double cross = ((ox * dir[0]) + (oz * dir[1]));
        double c = ((ox * ox) + (oz * oz) - (eps * eps));

        // A zero-length direction makes the equation constant in t. The whole [low, high] span is
        // then kept when c is not above constant2(), and null is returned otherwise.
        if (dir2 == constant0())
        {
            if (constant11() == 0)
            {
                while (true)
                {
                    if (constant11() == 0)
                    {
                        break;
                    }
                }
            }
            double[] span;
            if (c <= constant2())
            {
                if (constant9() == 0)
                {
                    while (true)
                    {
                        if (constant11() == 0)
                        {
                            break;
                        }
                    }
                }
                span = new double[constant40()];
                span[0] = low;
                span[1] = high;
            }
            else
            {
                span = null;
                if (constant9() != 0)
                {
                    return span;
                }
            }
            while (true)
            {
                if (constant6() == 0)
                {
                    break;
                }
            }
            return span;
        }

        double disc = ((cross * cross) - (dir2 * c));
        if (disc < constant3())
        {
            if (constant7() == 0)
            {
                while (true)
                {
                    if (constant11() == 0)
                    {
                        return null;
                    }
                }
            }
            return null;
        }

        // The lower root is raised to low and the upper root lowered to high, so the span never
        // leaves the caller's interval.
        double root = Math.sqrt(disc);
        double startT = Math.max(low, ((cross - root) / dir2));
        double endT = Math.min(high, ((cross + root) / dir2));

        double[] span;
        // startT > endT means the circle's parameter range lies entirely outside [low, high].
        if (startT <= endT)
        {
            if (constant6() == 0)
            {
                while (true)
                {
                    if (constant9() == 0)
                    {
                        break;
                    }
                }
            }
            span = new double[constant41()];
            span[0] = startT;
            span[1] = endT;
        }
        else
        {
            span = null;
            if (constant7() != 0)
            {
                return span;
            }
        }
        while (true)
        {
            if (constant7() == 0)
            {
                break;
            }
        }
        return span;
    }

    /**
     * Collects index ranges of floats whose depth-scaled step keeps minY and maxY within constant
     * thresholds, with the test direction set by the sign of depth. Below getSize(), two
     * firstIndexWhere searches give a start and an exclusive end, added as one range [start, end −
     * constant48()]. Indices from getSize() up to getEnd() are tested one by one and added as
     * single-index ranges. The list is returned unmerged, in search-then-scan order.
     */
    private static List findHorizontalRanges(FloatSet floats,
    double minY,
    double maxY,
    int depth,
    StepCounter counter)
    {
    	long start;
    	long end;
    	List<LongRange2> ranges = new ArrayList<>(constant5());
    	
        // At depth 0 the step plays no part. Either every index from constant43() to getEnd() −
        // constant44() qualifies, when the smaller Y magnitude is under constant42(), or none
        // does.
        if (depth == 0)
        {
            if (constant6() == 0)
            {
                while (true)
                {
                    if (constant9() == 0)
                    {
                        break;
                    }
                }
            }
            if (CurveSolver.minMagnitude(minY, maxY) < constant42())
            {
                if (constant11() == 0)
                {
                    while (true)
                    {
                        if (constant7() == 0)
                        {
                            break;
                        }
                    }
                }
                ranges.add(new LongRange2(constant43(), floats.getEnd() - constant44()));
                if (constant9() != 0)
                {
                    return ranges;
                }
            }
            while (true)
            {
                if (constant6() == 0)
                {
                    break;
                }
            }
            return ranges;
        }

        search:
        {
            // For positive depth, start is where maxY plus the step first exceeds constant45(),
            // and end is where minY plus the step first reaches constant42(). Negative depth
            // instead tests minY against constant46() for the start and maxY against constant47()
            // for the end.
            if (depth > 0)
            {
                if (constant9() == 0)
                {
                    while (true)
                    {
                        if (constant11() == 0)
                        {
                            break;
                        }
                    }
                }
                start = floats.firstIndexWhere(t ->
                {
                    boolean hit;
                    if ((maxY + CurveSolver.scaleStep(depth, t)) > constant45())
                    {
                        if (constant6() == 0)
                        {
                            while (true)
                            {
                                if (constant9() == 0)
                                {
                                    break;
                                }
                            }
                        }
                        hit = true;
                    }
                    else
                    {
                        hit = false;
                    }
                    return hit;
                }, counter);
                end = floats.firstIndexWhere(t ->
                {
                    boolean hit;
                    if ((minY + CurveSolver.scaleStep(depth, t)) >= constant42())
                    {
                        if (constant11() == 0)
                        {
                            while (true)
                            {
                                if (constant7() == 0)
                                {
                                    break;
                                }
                            }
                        }
                        hit = true;
                    }
                    else
                    {
                        hit = false;
                        if (constant9() != 0)
                        {
                            return hit;
                        }
                    }
                    while (true)
                    {
                        if (constant6() == 0)
                        {
                            break;
                        }
                    }
                    return hit;
                }, counter);
            }
            else
            {
                start = floats.firstIndexWhere(t ->
                {
                    boolean hit;
                    if ((minY + CurveSolver.scaleStep(depth, t)) < constant46())
                    {
                        hit = true;
                    }
                    else
                    {
                        hit = false;
                        if (constant9() != 0)
                        {
                            return hit;
                        }
                    }
                    while (true)
                    {
                        if (constant6() == 0)
                        {
                            break;
                        }
                    }
                    return hit;
                }, counter);
                end = floats.firstIndexWhere(t ->
                {
                    boolean hit;
                    if ((maxY + CurveSolver.scaleStep(depth, t)) <= constant47())
                    {
                        if (constant11() == 0)
                        {
                            while (true)
                            {
                                if (constant9() == 0)
                                {
                                    break;
                                }
                            }
                        }
                        hit = true;
                    }
                    else
                    {
                        hit = false;
                        if (constant6() != 0)
                        {
                            return hit;
                        }
                    }
                    while (true)
                    {
                        if (constant7() == 0)
                        {
                            break;
                        }
                    }
                    return hit;
                }, counter);
                if (constant6() != 0)
                {
                    break search;
                }
            }
            while (true)
            {
                if (constant7() == 0)
                {
                    break;
                }
            }
        }

        collect:
        {
            // When start is not below end, the searched part adds nothing; the tail scan below
            // still runs.
            if (start < end)
            {
                ranges.add(new LongRange2(start, (end - constant48())));
                if (constant7() != 0)
                {
                    break collect;
                }
            }
            while (true)
            {
                if (constant7() == 0)
                {
                    break;
                }
            }
        }

        // Tail indices from getSize() to getEnd(), stepping by constant44(), are each judged on
        // their own value. A match needs minY + delta below constant46() and maxY + delta above
        // constant49().
        for (long cursor = floats.getSize(); cursor < floats.getEnd(); cursor += constant44())
        {
            float t = floats.floatAt(cursor, counter);
            float delta = CurveSolver.scaleStep(depth, t);

            if (((minY + delta) < constant46()) && ((maxY + delta) > constant49()))
            {
                ranges.add(new LongRange2(cursor, cursor));
            }
        }

        return ranges;
    }

    /**
     * Selects indices by whether a step from startY reaches targetY. Positive depth counts as
     * upward. Steps whose magnitude is under a threshold are snapped to a fixed value before the
     * comparison. Below getSize(), a start and an exclusive end from two searches form one range.
     * From getSize() on, indices are tested singly, and there only exact equality with targetY
     * counts.
     */
    private List findVerticalRanges(
    FloatSet floats,
    int depth,
    double targetY,
    StepCounter counter)
    {
        List<LongRange2> ranges = new ArrayList<>(constant5());
        long start;
        long end;

        // At depth 0 the whole index span is returned only when startY + constant2() equals
        // targetY exactly; any other height gives an empty list.
        if (depth == 0)
        {
            if (constant6() == 0)
            {
                while (true)
                {
                    if (constant11() == 0)
                    {
                        break;
                    }
                }
            }
            if ((startY + constant2()) == targetY)
            {
                if (constant9() == 0)
                {
                    while (true)
                    {
                        if (constant9() == 0)
                        {
                            break;
                        }
                    }
                }
                ranges.add(new LongRange2(constant50(), (floats.getEnd() - constant51())));
                if (constant6() != 0)
                {
                    return ranges;
                }
            }
            while (true)
            {
                if (constant7() == 0)
                {
                    break;
                }
            }
            return ranges;
        }

        // upward is assigned exactly once on each path, so it is effectively final and both
        // lambdas can capture it. Both searches then take the same branch.
        boolean upward;
        if (depth > 0)
        {
            if (constant6() == 0)
            {
                while (true)
                {
                    if (constant9() == 0)
                    {
                        break;
                    }
                }
            }
            upward = true;
        }
        else
        {
            upward = false;
        }

        start = floats.firstIndexWhere(t ->
        {
            boolean hit;
            if (upward)
            {
                if (constant7() == 0)
                {
                    while (true)
                    {
                        if (constant9() == 0)
                        {
                            break;
                        }
                    }
                }
                // Upward start: steps under constant46() in magnitude are replaced by constant1().
                // An index qualifies when startY + offset + constant3() is at least targetY.
                double step = constant0() + CurveSolver.scaleStep(depth, t);
                double offset;
                snap:
                {
                    if (Math.abs(step) < constant46())
                    {
                        if (constant6() == 0)
                        {
                            while (true)
                            {
                                if (constant7() == 0)
                                {
                                    break;
                                }
                            }
                        }
                        offset = constant1();
                    }
                    else
                    {
                        offset = step;
                        if (constant6() != 0)
                        {
                            break snap;
                        }
                    }
                    while (true)
                    {
                        if (constant6() == 0)
                        {
                            break;
                        }
                    }
                }
                if (startY + (offset + constant3()) >= targetY)
                {
                    if (constant7() == 0)
                    {
                        while (true)
                        {
                            if (constant9() == 0)
                            {
                                break;
                            }
                        }
                    }
                    hit = true;
                }
                else
                {
                    hit = false;
                }
            }
            else
            {
                // Downward start: the step is built on constant1() and snapped to constant0()
                // under constant52(). An index qualifies when startY + offset + constant2() is at
                // most targetY.
                double step = constant1() + CurveSolver.scaleStep(depth, t);
                double offset;
                if (Math.abs(step) < constant52())
                {
                    if (constant9() == 0)
                    {
                        while (true)
                        {
                            if (constant9() == 0)
                            {
                                break;
                            }
                        }
                    }
                    offset = constant0();
                }
                else
                {
                    offset = step;
                }
                if (startY + (offset + constant2()) <= targetY)
                {
                    hit = true;
                }
                else
                {
                    hit = false;
                    if (constant11() != 0)
                    {
                        return hit;
                    }
                }
            }
            while (true)
            {
                if (constant11() == 0)
                {
                    break;
                }
            }
            return hit;
        }, 
        		counter);
            
        // The end search uses strict > and < where the start search used >= and <=, and its own
        // offsets. The collected range is [start, end − constant51()].
        end = floats.firstIndexWhere(t ->
        {
            boolean hit;
            if (upward)
            {
                if (constant7() == 0)
                {
                    while (true)
                    {
                        if (constant7() == 0)
                        {
                            break;
                        }
                    }
                }
                double step = constant1() + CurveSolver.scaleStep(depth, t);
                double offset;
                if (Math.abs(step) < constant52())
                {
                    if (constant9() == 0)
                    {
                        while (true)
                        {
                            if (constant9() == 0)
                            {
                                break;
                            }
                        }
                    }
                    offset = constant0();
                }
                else
                {
                    offset = step;
                }
                if (startY + (offset + constant0()) > targetY)
                {
                    if (constant11() == 0)
                    {
                        while (true)
                        {
                            if (constant7() == 0)
                            {
                                break;
                            }
                        }
                    }
                    hit = true;
                }
                else
                {
                    hit = false;
                }
            }
            else
            {
                double step = constant1() + CurveSolver.scaleStep(depth, t);
                double offset;
                snap:
                {
                    if (Math.abs(step) < constant52())
                    {
                        if (constant9() == 0)
                        {
                            while (true)
                            {
                                if (constant11() == 0)
                                {
                                    break;
                                }
                            }
                        }
                        offset = constant2();
                    }
                    else
                    {
                        offset = step;
                        if (constant9() != 0)
                        {
                            break snap;
                        }
                    }
                    while (true)
                    {
                        if (constant6() == 0)
                        {
                            break;
                        }
                    }
                }
                if (startY + (offset + constant3()) < targetY)
                {
                    hit = true;
                }
                else
                {
                    hit = false;
                    if (constant6() != 0)
                    {
                        return hit;
                    }
                }
            }
            while (true)
            {
                if (constant11() == 0)
                {
                    break;
                }
            }
            return hit;
        }, 
            counter);

        collect:
        {
            if (start < end)
            {
                if (constant9() == 0)
                {
                    while (true)
                    {
                        if (constant7() == 0)
                        {
                            break;
                        }
                    }
                }
                ranges.add(new LongRange2(start, (end - constant51())));
                if (constant6() != 0)
                {
                    break collect;
                }
            }
            while (true)
            {
                if (constant9() == 0)
                {
                    break;
                }
            }
        }

        // The tail loop applies the same small-step snapping, then keeps an index only when startY
        // + adjusted + constant1() equals targetY exactly.
        for (long cursor = floats.getSize(); cursor < floats.getEnd(); cursor += constant53())
        {
            float t = floats.floatAt(cursor, counter);
            double step = constant1() + CurveSolver.scaleStep(depth, t);
            double adjusted = (Math.abs(step) < constant52() ? constant0() : step);

            if ((startY + (adjusted + constant1())) == targetY)
            {
                ranges.add(new LongRange2(cursor, cursor));
            }
        }

        return ranges;
    }

    /**
     * Returns {lowest, highest} float value over all indices in ranges. The running values start
     * from constant54() and constant55(), which is exactly what an empty range list returns. Below
     * getSize(), only a range's first value and its value at min(max, size − constant48()) are
     * read, as its minimum and maximum, so that region is treated as ascending. From size on,
     * every index is read.
     */
    static double[] getBounds(
    FloatSet floats,
    List ranges,
    StepCounter counter)
    {
        double minVal = constant54();
        double maxVal = constant55();

        long size = floats.getSize();

        for (LongRange2 range : (List<LongRange2>) ranges)
        {
            // A range that starts at or past size skips this shortcut and is handled wholly by the
            // loop below.
            if (range.min() < size)
            {
                minVal = Math.min(minVal, floats.floatAt(range.min(), counter));
                maxVal = Math.max(maxVal, floats.floatAt(Math.min(range.max(), (size - constant48())), counter));
            }

            // The loop starts at the later of range.min() and size, so no index is read twice by
            // both parts.
            for (long idx = Math.max(range.min(), size); idx <= range.max(); idx += constant51())
            {
                minVal = Math.min(minVal, floats.floatAt(idx, counter));
                maxVal = Math.max(maxVal, floats.floatAt(idx, counter));
            }
        }

        double[] result = new double[constant40()];
        result[0] = minVal;
        result[1] = maxVal;
        return result;
    }

    /**
     * Narrows each input range to indices whose value lies in [lowerBound, upperBound]. Below
     * getSize() this is done by index. lowerIdx is the first value at or above lowerBound and
     * upperIdx the first value above upperBound. Each range is intersected with [lowerIdx,
     * upperIdx − constant44()] and capped at floorCount − constant51(). At or above getSize()
     * every value is tested. The two searches run once per call, however many ranges there are,
     * and the pieces are merged before return.
     */
    static List clipRanges(
    FloatSet floats,
    List inputRanges,
    double lowerBound,
    double upperBound,
    StepCounter counter)
    {
        long floorCount = floats.getSize();

        long lowerIdx = floats.firstIndexWhere(v -> 
        {
            boolean hit;
            if (v >= lowerBound)
            {
                hit = true;
            }
            else
            {
                hit = false;
                if (constant9() != 0)
                {
                    return hit;
                }
            }
            while (true)
            {
                if (constant6() == 0)
                {
                    break;
                }
            }
            return hit;
        }, counter);
        
        long upperIdx = floats.firstIndexWhere(v -> 
        {
            boolean hit;
            if (v > upperBound)
            {
                if (constant6() == 0)
                {
                    while (true)
                    {
                        if (constant7() == 0)
                        {
                            break;
                        }
                    }
                }
                hit = true;
            }
            else
            {
                hit = false;
                if (constant9() != 0)
                {
                    return hit;
                }
            }
            while (true)
            {
                if (constant11() == 0)
                {
                    break;
                }
            }
            return hit;
        }, counter);

        List<LongRange2> resultRanges = new ArrayList<>(inputRanges.size());

        for (LongRange2 range : (List<LongRange2>) inputRanges)
        {
            if (range.min() < floorCount)
            {
                long rangeStart = Math.max(range.min(), lowerIdx);
                long rangeEnd = Math.min(Math.min(range.max(), (floorCount - constant51())), (upperIdx - constant44()));

                // An empty intersection, where the range lies entirely outside the bounds, adds
                // nothing instead of an inverted range.
                if (rangeStart <= rangeEnd)
                {
                    resultRanges.add(new LongRange2(rangeStart, rangeEnd));
                }
            }

            // Values here are not assumed ordered, so each is compared with both bounds directly.
            for (long cursor = Math.max(range.min(), floorCount); cursor <= range.max(); cursor += constant53())
            {
                float val = floats.floatAt(cursor, counter);
                if ((val >= lowerBound) && (val <= upperBound))
                {
                    resultRanges.add(new LongRange2(cursor, cursor));
                }
            }

        }

        // Per-index tail ranges and clipped pieces are joined into sorted, merged ranges.
        return mergeRanges(resultRanges);
    }

    /**
     * Sorts a copy by start, leaving the input list untouched. Each range is then folded into the
     * previous one unless it starts beyond the previous end plus constant48(). A merge keeps the
     * earlier start and the larger end, so a range inside another does not shrink it. For example,
     * [7,9], [2,5] and [4,6] sort to [2,5], [4,6], [7,9]. Since 4 is not past 5 + constant48() for
     * a non-negative constant48(), the first two merge to [2,6]. [7,9] joins only if 6 +
     * constant48() is at least 7. An empty input gives an empty list.
     */
    static List mergeRanges(List ranges)
    {
        List<LongRange2> sorted = new ArrayList<>(ranges);
        sorted.sort((a, b) -> Long.compare(a.min(), b.min()));

        List<LongRange2> merged = new ArrayList<>(sorted.size());

        for (LongRange2 current : sorted)
        {
            if (merged.isEmpty() || (merged.getLast().max() + constant48() < current.min()))
            {
                merged.add(current);
            }
            else
            {
                LongRange2 last = merged.removeLast();
                long newMin = last.min();
                long newMax = (Math.max(last.max(), current.max()));
                merged.add(new LongRange2(newMin, newMax));
            }
        }

        return merged;
    }

    /**
     * Returns a new array one longer with value at the end; for example {a, b} and v give {a, b,
     * v}. The input is not modified, which is what keeps earlier arcs unchanged when continueTrace
     * extends them.
     */
    private static double[] appendValue(
    double[] array,
    double value)
    {
        double[] copy = Arrays.copyOf(array, array.length + 1);
        copy[array.length] = value;
        
        return copy;
    }

    /**
     * Compares every field. Scalars use ==, so 0.0 equals −0.0 and a NaN scalar never matches.
     * Arrays use Arrays.equals, which compares doubles by bit pattern, so NaN entries match and
     * 0.0 differs from −0.0. A null or non-Arc argument returns false.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Arc)
        {
            if (constant7() == 0)
            {
                while (true)
                {
                    if (constant7() == 0)
                    {
                        break;
                    }
                }
            }
            Arc other = (Arc) obj;
            if (originX == other.originX)
            {
                if (constant11() == 0)
                {
                    while (true)
                    {
                        if (constant6() == 0)
                        {
                            break;
                        }
                    }
                }
                if (endY == other.endY && originZ == other.originZ && startY == other.startY && dx == other.dx)
                {
                    if (constant7() == 0)
                    {
                        while (true)
                        {
                            if (constant11() == 0)
                            {
                                break;
                            }
                        }
                    }
                    if (dz == other.dz && depth == other.depth)
                    {
                        if (constant9() == 0)
                        {
                            while (true)
                            {
                                if (constant11() == 0)
                                {
                                    break;
                                }
                            }
                        }
                        if (Arrays.equals(pathXs, other.pathXs))
                        {
                            if (constant6() == 0)
                            {
                                while (true)
                                {
                                    if (constant6() == 0)
                                    {
                                        break;
                                    }
                                }
                            }
                            if (Arrays.equals(pathZs, other.pathZs))
                            {
                                if (constant9() == 0)
                                {
                                    while (true)
                                    {
                                        if (constant9() == 0)
                                        {
                                            break;
                                        }
                                    }
                                }
                                if (Arrays.equals(pathAs, other.pathAs) && Arrays.equals(pathBs, other.pathBs))
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Puts the seven scalars, with depth widened to double, into one array for Arrays.hashCode.
     * The four path-array hashes are then folded in by nested multiply-adds with constant59() to
     * constant62(). Int overflow in the products wraps silently.
     */
    @Override
    public int hashCode()
    {
        double[] baseVals = new double[constant56()];
        baseVals[0] = originX;
        baseVals[1] = endY;
        baseVals[constant5()] = originZ;
        baseVals[constant21()] = startY;
        baseVals[constant18()] = dx;
        baseVals[constant57()] = dz;
        baseVals[constant58()] = depth;

        return Arrays.hashCode(baseVals) + constant59() * (Arrays.hashCode(pathXs) + constant60()
                * (Arrays.hashCode(pathZs) + constant61() * (Arrays.hashCode(pathAs) + constant62() * Arrays.hashCode(pathBs))));
    }

    /**
     * Resolves a double through the bootstrap handle on first use and caches it in slot 0; later
     * calls only read the cell. A LinkageError is cached as well, so every later call rethrows
     * that same error.
     */
    private static double constant0() {
        LinkageCell cell = LinkageCell.cells.get(0);
        // Two threads may both resolve a constant. keep stores only the first cell and returns
        // whichever cell won, so all callers see one value.
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 533031992403284981L,
                        -2020150307), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        return (double) cell.get();
    }

    /**
     * Looks up the static method a on Bootstraps with type0()'s signature and caches the handle in
     * slot 1. A reflective failure is turned into a LinkageError by failure, so the cell only ever
     * holds a handle or an Error.
     */
    private static MethodHandle handle0() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", type0()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Bootstrap signature for numeric constants: (Lookup, String, Class, long, int) returning
     * Object. The long and int are the key pair each constantN passes.
     */
    private static MethodType type0() {
        Class<?>[] parameterTypes = {
            MethodHandles.Lookup.class,
            String.class,
            Class.class,
            long.class,
            int.class
        };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Same lazy pattern as constant0(), cached in slot 2.
     */
    private static double constant1() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 5131786889689140689L,
                        -133228415), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant2() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 1940324936183412464L,
                        2125911468), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant3() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -4141029992408867561L,
                        -1559801421), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        return (double) cell.get();
    }

    /**
     * Int variant of the pattern; the cached boxed value is unboxed by the (int) cast.
     */
    private static int constant4() {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, -2748333847884809957L,
                        -585014136), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant5() {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, -8387168894821742805L,
                        -1620482645), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant6() {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, -7325399171814040544L,
                        -1334228316), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant7() {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 6899058816292283942L,
                        1250075839), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        return (int) cell.get();
    }

    private static double constant8() {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -4172212422199403814L,
                        -1519802694), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(9, null, error);
            }
        }
        return (double) cell.get();
    }

    private static int constant9() {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 6051995868530742203L,
                        235374388), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(10, null, error);
            }
        }
        return (int) cell.get();
    }

    private static double constant10() {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(11,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -8231694899189961983L,
                        86810600), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(11, null, error);
            }
        }
        return (double) cell.get();
    }

    private static int constant11() {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(12,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 1779328736493125055L,
                        1394164491), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(12, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant12() {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(13,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 8892640167309817901L,
                        -1234895780), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(13, null, error);
            }
        }
        return (int) cell.get();
    }

    private static double constant13() {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(14,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 3136037036865351946L,
                        -730924990), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(14, null, error);
            }
        }
        return (double) cell.get();
    }

    private static int constant14() {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(15,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 4120019124920050398L,
                        -851118083), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(15, null, error);
            }
        }
        return (int) cell.get();
    }

    private static double constant15() {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(16,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -284528803367543387L,
                        1073505359), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(16, null, error);
            }
        }
        return (double) cell.get();
    }

    private static int constant16() {
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(17,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 3209662987209272872L,
                        469521841), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(17, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant17() {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(18,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, -589790696968929412L,
                        -2050697858), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(18, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant18() {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(19,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 7786614875380294169L,
                        -1847589025), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(19, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant19() {
        LinkageCell cell = LinkageCell.cells.get(20);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(20,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, -6163672898097665512L,
                        -937709825), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(20, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant20() {
        LinkageCell cell = LinkageCell.cells.get(21);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(21,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 1977560665801892531L,
                        1535028522), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(21, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant21() {
        LinkageCell cell = LinkageCell.cells.get(22);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(22,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 5971039651775863395L,
                        1191527133), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(22, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant22() {
        LinkageCell cell = LinkageCell.cells.get(23);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(23,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, -1919199113781473745L,
                        -613488269), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(23, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Message for continueTrace's sentinel check, resolved through handle1() with a String
     * argument in place of the long key.
     */
    private static String constant23() {
        LinkageCell cell = LinkageCell.cells.get(24);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(24,
                        LinkageCell.constant(handle1(), MethodHandles.lookup(), "", String.class,
                        "",
                        153122830), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(24, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Same lookup as handle0() but with type1(), cached in slot 25.
     */
    private static MethodHandle handle1() {
        LinkageCell cell = LinkageCell.cells.get(25);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(25, MethodHandles.lookup().findStatic(Bootstraps.class, "a", type1()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(25, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(25, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Bootstrap signature for text constants: (Lookup, String, Class, String, int) returning
     * String.
     */
    private static MethodType type1() {
        Class<?>[] parameterTypes = {
            MethodHandles.Lookup.class,
            String.class,
            Class.class,
            String.class,
            int.class
        };
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static double constant24() {
        LinkageCell cell = LinkageCell.cells.get(26);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(26,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -8716298754134382969L,
                        1519874275), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(26, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant25() {
        LinkageCell cell = LinkageCell.cells.get(27);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(27,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -1312728882033941504L,
                        1431784453), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(27, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant26() {
        LinkageCell cell = LinkageCell.cells.get(28);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(28,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 3403836984192284097L,
                        1116634319), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(28, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant27() {
        LinkageCell cell = LinkageCell.cells.get(29);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(29,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 7420584305123016976L,
                        796494625), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(29, null, error);
            }
        }
        return (double) cell.get();
    }

    private static String constant28() {
        LinkageCell cell = LinkageCell.cells.get(30);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(30,
                        LinkageCell.constant(handle1(), MethodHandles.lookup(), "", String.class,
                        "", -102593975), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(30, null, error);
            }
        }
        return (String) cell.get();
    }

    private static double constant29() {
        LinkageCell cell = LinkageCell.cells.get(31);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(31,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -4751146299968868895L,
                        1796317134), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(31, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant30() {
        LinkageCell cell = LinkageCell.cells.get(32);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(32,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 8712271549524147391L,
                        778912369), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(32, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant31() {
        LinkageCell cell = LinkageCell.cells.get(33);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(33,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 6736140165769393482L,
                        -919179657), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(33, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant32() {
        LinkageCell cell = LinkageCell.cells.get(34);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(34,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 6872389418605749247L,
                        387457385), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(34, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant33() {
        LinkageCell cell = LinkageCell.cells.get(35);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(35,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 3054714115331591999L,
                        -537266656), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(35, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant34() {
        LinkageCell cell = LinkageCell.cells.get(36);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(36,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -3351876529509442380L,
                        1902381447), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(36, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant35() {
        LinkageCell cell = LinkageCell.cells.get(37);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(37,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 6441222021807323396L,
                        -2085485730), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(37, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant36() {
        LinkageCell cell = LinkageCell.cells.get(38);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(38,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -5594463239235736745L,
                        1456301859), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(38, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant37() {
        LinkageCell cell = LinkageCell.cells.get(39);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(39,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 7970600976280281864L,
                        1469357681), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(39, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant38() {
        LinkageCell cell = LinkageCell.cells.get(40);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(40,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -8142508533541803076L,
                        1281036468), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(40, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant39() {
        LinkageCell cell = LinkageCell.cells.get(41);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(41,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -9000280228129264971L,
                        -721342158), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(41, null, error);
            }
        }
        return (double) cell.get();
    }

    private static int constant40() {
        LinkageCell cell = LinkageCell.cells.get(42);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(42,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, -8177042638311335447L,
                        -452653618), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(42, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant41() {
        LinkageCell cell = LinkageCell.cells.get(43);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(43,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, -6622030254402009913L,
                        -2006922591), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(43, null, error);
            }
        }
        return (int) cell.get();
    }

    private static double constant42() {
        LinkageCell cell = LinkageCell.cells.get(44);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(44,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -2439890673852883044L,
                        -904315396), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(44, null, error);
            }
        }
        return (double) cell.get();
    }

    /**
     * Long variant of the pattern, cached in slot 45; range helpers use these as index bounds and
     * steps.
     */
    private static long constant43() {
        LinkageCell cell = LinkageCell.cells.get(45);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(45,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", long.class, -231694811500481049L,
                        -1334228316), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(45, null, error);
            }
        }
        return (long) cell.get();
    }

    private static long constant44() {
        LinkageCell cell = LinkageCell.cells.get(46);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(46,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", long.class, -7631612246382534388L,
                        576417170), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(46, null, error);
            }
        }
        return (long) cell.get();
    }

    private static double constant45() {
        LinkageCell cell = LinkageCell.cells.get(47);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(47,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 3137605536904193311L,
                        629145676), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(47, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant46() {
        LinkageCell cell = LinkageCell.cells.get(48);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(48,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 5853081929962081301L,
                        597332879), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(48, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant47() {
        LinkageCell cell = LinkageCell.cells.get(49);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(49,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, -6131593792041009553L,
                        -405860022), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(49, null, error);
            }
        }
        return (double) cell.get();
    }

    private static long constant48() {
        LinkageCell cell = LinkageCell.cells.get(50);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(50,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", long.class, -8652718984863553356L,
                        -552398968), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(50, null, error);
            }
        }
        return (long) cell.get();
    }

    private static double constant49() {
        LinkageCell cell = LinkageCell.cells.get(51);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(51,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 9171463939703735693L,
                        1323114906), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(51, null, error);
            }
        }
        return (double) cell.get();
    }

    private static long constant50() {
        LinkageCell cell = LinkageCell.cells.get(52);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(52,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", long.class, -552717110715840870L,
                        1788630113), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(52, null, error);
            }
        }
        return (long) cell.get();
    }

    private static long constant51() {
        LinkageCell cell = LinkageCell.cells.get(53);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(53,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", long.class, 4522703975871138010L,
                        824940873), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(53, null, error);
            }
        }
        return (long) cell.get();
    }

    private static double constant52() {
        LinkageCell cell = LinkageCell.cells.get(54);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(54,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 1275853692098009288L,
                        -975559307), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(54, null, error);
            }
        }
        return (double) cell.get();
    }

    private static long constant53() {
        LinkageCell cell = LinkageCell.cells.get(55);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(55,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", long.class, 5990294666550762301L,
                        -1725983136), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(55, null, error);
            }
        }
        return (long) cell.get();
    }

    private static double constant54() {
        LinkageCell cell = LinkageCell.cells.get(56);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(56,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 2807434006500484407L,
                        907534859), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(56, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double constant55() {
        LinkageCell cell = LinkageCell.cells.get(57);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(57,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", double.class, 9162222703214587254L,
                        943539179), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(57, null, error);
            }
        }
        return (double) cell.get();
    }

    private static int constant56() {
        LinkageCell cell = LinkageCell.cells.get(58);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(58,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 3174264733757067738L,
                        -1304028841), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(58, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant57() {
        LinkageCell cell = LinkageCell.cells.get(59);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(59,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 7258010877614827696L,
                        -1450804259), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(59, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant58() {
        LinkageCell cell = LinkageCell.cells.get(60);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(60,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, -3767800615379984054L,
                        1991863451), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(60, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant59() {
        LinkageCell cell = LinkageCell.cells.get(61);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(61,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 5536861782139179604L,
                        1363328067), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(61, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant60() {
        LinkageCell cell = LinkageCell.cells.get(62);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(62,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, 3762427072969834710L,
                        -1972484205), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(62, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant61() {
        LinkageCell cell = LinkageCell.cells.get(63);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(63,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, -2884853905851443360L,
                        -1014367851), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(63, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int constant62() {
        LinkageCell cell = LinkageCell.cells.get(64);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(64,
                        LinkageCell.constant(handle0(), MethodHandles.lookup(), "", int.class, -7222273303226075187L,
                        -1655706736), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(64, null, error);
            }
        }
        return (int) cell.get();
    }

    // Lazily resolved, cached results of the bootstrap calls above
    private static final class LinkageCell {

        /**
         * 65 slots cover every index used above, 0 through 64. A null slot marks a constant or
         * handle not yet resolved.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(65);

        /**
         * Each caller sets either value or error; get() throws error when it is present and
         * otherwise returns value.
         */
        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a cell only if the slot is still empty, then returns whatever the slot holds.
         * A thread that loses the race discards its own cell and uses the winner's.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            LinkageCell created = new LinkageCell(value, error);
            cells.compareAndSet(index, null, created);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap and accepts only a CallSite whose target type equals args[2], the
         * requested MethodType. Errors pass through unchanged, and any other throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap,
                Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget()
                    .type()
                    .equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Calls a bootstrap whose first parameter is a Lookup, then passes its result through an
         * identity handle for the class in args[2]. A result of the wrong type therefore fails
         * here rather than at the caller's cast. Errors propagate as they are; other throwables
         * become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap,
                Object... args) {
            try {
                // Rejects a handle with fewer than two parameters or a non-Lookup first parameter
                // before invoking it.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned
         * directly. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become IllegalAccessError, NoSuchMethodError and NoSuchFieldError,
         * and anything else becomes IncompatibleClassChangeError. The exception's cause, or the
         * exception itself when it has none, is attached as the cause.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null
                ? error
                : error.getCause());
            return result;
        }

        /**
         * Throws error unchanged. The unchecked cast to T lets a checked exception leave without a
         * throws clause, and the RuntimeException return type lets a caller write throw pass(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
