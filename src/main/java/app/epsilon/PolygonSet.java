/*
 * Stores convex polygons as contiguous runs in two shared coordinate arrays and answers geometric
 * queries on them by integer index. A polygon is built by setMark, a series of addVertex calls and
 * closePolygon, which compacts the run, checks its area and orients it. clipToHalfPlane and
 * forEachEdgeHit reuse that path to append clipped pieces, so the pool only grows until reset.
 * Containment, bounding-box and inscribed-circle queries only read the arrays. Thresholds,
 * capacities, result codes and many scratch indices come from static accessors that resolve each
 * value once through a looked-up bootstrap method and cache the value, or the LinkageError, in
 * ConstantLinkage.cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Pool of convex polygons. All polygons live in shared {@code xs}/{@code ys} vertex arrays;
 * a polygon is an (offset, length) pair into them, so references stay valid when the arrays
 * grow. Work done is reported to the listener through {@link #tick(long)}.
 *
 * <p>The empty {@code while} loops spin until their linked flag constant reads zero.
 */
final class PolygonSet {
    /**
     * Forces resolution of cell 0 while the class initialises, so a failed bootstrap surfaces when
     * PolygonSet is first loaded rather than on the first reset.
     */
    static final int START = start();

    /**
     * Growth in addVertex tests only xs.length, so ys has to keep at least as many slots as xs.
     */
    private double[] xs = new double[initialXCapacity()];
    private double[] ys = new double[initialYCapacity()];
    /**
     * closePolygon tests only polyStart.length before writing both tables, so polyLength has to
     * keep at least as many slots as polyStart.
     */
    private int[] polyStart = new int[initialPolyCapacity()];
    private int[] polyLength = new int[initialLengthCapacity()];
    /**
     * Count of occupied slots in xs and ys; every stored polygon and any open run lie below it,
     * and reset and rejected closes move it back.
     */
    private int vertexCount;
    /**
     * Number of used entries in polyStart and polyLength; closePolygon returns the value before
     * incrementing it, so indices are handed out in creation order starting at zero.
     */
    private int polyCount;
    /**
     * Start of the run being built: setMark sets it to vertexCount, closePolygon reads it and
     * replaces it with empty(), and it begins as none().
     */
    private int mark = none();

    /**
     * Working space for solveCircle: computeEdgeNormal writes three-entry normals into it at
     * offsets 0, minVertices(), offsetC() and scratchBase(), so its length has to cover the
     * largest of these plus offset2(). Every solveCircle call overwrites it, so nothing in it
     * survives between calls.
     */
    private final double[] scratch = new double[scratchSize()];

    /**
     * May be null, in which case tick drops the counts.
     */
    private final StepCounter listener;

    PolygonSet(StepCounter listener) {
        this.listener = listener;
    }

    /**
     * Forwards a cost count; callers pass the number of vertices they are about to scan, so the
     * total tracks vertex visits rather than method calls.
     */
    void tick(long n) {
        if (listener != null) listener.addSteps(n);
    }

    /**
     * Empties the pool by resetting counters only: array contents and capacities stay, and every
     * polygon index handed out earlier becomes meaningless because new polygons reuse the same
     * slots and indices.
     */
    void reset() {
        vertexCount = 0;
        polyCount = 0;
        // mark is reseeded from start(), not from vertexCount, so a polygon built after reset
        // should still begin with setMark.
        mark = start();
    }

    /**
     * Opens a new run at the current end of the vertex arrays; every addVertex call up to the next
     * closePolygon adds to it.
     */
    void setMark() {
        mark = vertexCount;
    }

    /**
     * Appends one vertex to the open run, growing both coordinate arrays when xs is full.
     */
    void addVertex(double x, double y) {
        // Full when the count reaches xs.length; ys is not checked here, so the two capacities
        // must stay in step.
        if (vertexCount == xs.length) {
            if (flagA() == 0) {
                while (flagB() != 0) { }
            }
            // The new lengths are two() and twoB() times vertexCount, which at this point equals
            // the old xs.length; Arrays.copyOf keeps the existing coordinates, so stored polygons
            // keep their offsets.
            xs = Arrays.copyOf(xs, two() * vertexCount);
            ys = Arrays.copyOf(ys, twoB() * vertexCount);
            // When this branch is taken the vertex is written and the method returns right after
            // growing; otherwise control reaches the same three writes below.
            if (flagOn() != 0) {
                xs[vertexCount] = x;
                ys[vertexCount] = y;
                vertexCount++;
                return;
            }
        }
        while (flagOn() != 0) { }
        // x and y go to the same index before the increment, which keeps xs and ys paired slot by
        // slot.
        xs[vertexCount] = x;
        ys[vertexCount] = y;
        vertexCount++;
    }

    /**
     * Finishes the polygon beginning at the mark: drops repeated vertices, orients it
     * positively and returns its index, or none() if it is degenerate.
     */
    int closePolygon() {
        // The raw run is [start, vertexCount); everything below start belongs to earlier polygons
        // and is not touched.
        int start = mark;
        // The mark is consumed here, so building another polygon needs a fresh setMark.
        mark = empty();

        // Charged for the raw vertices, before duplicates are removed.
        tick(vertexCount - start);

        // In-place compaction: writeHead never passes read, so each copy only overwrites a slot
        // already read. For the raw run A, A', B with A' within tolerance of A, the kept run is A,
        // B and writeHead ends at start + 2.
        int writeHead = start;
        for (int read = start; read < vertexCount; read++) {
            if (writeHead > start) {
                int last = writeHead - 1;
                // The window is relative: epsBase() plus the larger absolute coordinate of the
                // last kept vertex, so points far from the origin may differ by more and still
                // merge.
                double eps = epsBase() + Math.max(Math.abs(xs[last]), Math.abs(ys[last]));
                // Both axes must be within tolerance, and the comparison is with the last kept
                // vertex rather than the previous raw one, so a run of near-equal points collapses
                // to its first point.
                boolean duplicate =
                    Math.abs(xs[last] - xs[read]) <= tolerance() * eps
                    && Math.abs(ys[last] - ys[read]) <= toleranceY() * eps;
                if (duplicate) continue;
            }
            xs[writeHead] = xs[read];
            ys[writeHead] = ys[read];
            writeHead++;
        }
        // A closed outline may repeat its first vertex at the end; trailing vertices matching the
        // first one are dropped one by one, and the loop stops once a single vertex remains.
        while (writeHead - start > 1) {
            int last = writeHead - 1;
            double eps = epsBaseB() + Math.max(Math.abs(xs[last]), Math.abs(ys[last]));
            boolean duplicate =
                Math.abs(xs[last] - xs[start]) <= toleranceB() * eps
                && Math.abs(ys[last] - ys[start]) <= tolerance() * eps;
            if (!duplicate) break;
            writeHead--;
        }
        // Truncating vertexCount frees the dropped slots for the next run.
        vertexCount = writeHead;

        // Shoelace sum over all edges, the last one wrapping back to start, added onto zeroArea().
        // For the square (0,0), (1,0), (1,1), (0,1) the four terms are 0, 1, 1 and 0, adding 2,
        // twice its area; listing it clockwise adds -2 instead.
        int vertexNumber = vertexCount - start;
        double orientedArea = zeroArea();
        for (int i = 0; i < vertexNumber; i++) {
            int j = start + (i + 1) % vertexNumber;
            int iCur = start + i;
            orientedArea += xs[iCur] * ys[j] - xs[j] * ys[iCur];
        }
        // Fewer than minVertices() kept vertices, or an area sum exactly equal to zero(), falls
        // through to the discard at the end.
        if (vertexNumber >= minVertices()) {
            if (orientedArea != zero()) {
                orient:
                {
                    // A sum below degenerate() means the run winds the other way; reversing it in
                    // place flips the sign of the area without moving the run.
                    if (orientedArea < degenerate()) {
                        if (flagB() == 0) {
                            while (flagA() != 0) { }
                        }
                        reverseRange(start, vertexNumber);
                        if (flagOn() != 0) break orient;
                    }
                    while (flagOff() != 0) { }
                }

                // The polygon table grows the same way as the vertex arrays, with the fullness
                // test on polyStart only.
                if (polyCount == polyStart.length) {
                    if (flagA() == 0) {
                        while (flagB() != 0) { }
                    }
                    polyStart = Arrays.copyOf(polyStart, two() * polyCount);
                    polyLength = Arrays.copyOf(polyLength, twoB() * polyCount);
                    if (flagOn() != 0) {
                        polyStart[polyCount] = start;
                        polyLength[polyCount] = vertexNumber;
                        return polyCount++;
                    }
                }
                while (flagOff() != 0) { }
                // Record offset and length, then return the index that the post-increment leaves
                // behind.
                polyStart[polyCount] = start;
                polyLength[polyCount] = vertexNumber;
                return polyCount++;
            }
            // Zero-area polygon: moving vertexCount back to start discards its vertices, and
            // none() tells the caller that no index was made.
            if (flagOn() != 0) {
                vertexCount = start;
                return none();
            }
        }
        while (flagA() != 0) { }
        // Also reached when fewer than minVertices() vertices were kept, with the same discard.
        vertexCount = start;
        return none();
    }

    /**
     * poly must be an index returned by closePolygon since the last reset; it is used without a
     * range check.
     */
    int getLength(int poly) {
        return polyLength[poly];
    }

    /**
     * i counts from the polygon's first vertex and is expected in [0, getLength(poly)); it is
     * added to the stored offset without checking.
     */
    double getX(int poly, int i) {
        return xs[polyStart[poly] + i];
    }

    double getY(int poly, int i) {
        return ys[polyStart[poly] + i];
    }

    /**
     * Clips {@code poly} to the half-plane {@code n·p + c >= 0}. Returns {@code poly} itself when
     * every vertex has {@code n·p + c >= insideEps}, empty() when none has, and otherwise the
     * clipped polygon appended to the pool by {@link #closePolygon()}.
     */
    int clipToHalfPlane(int poly, double nx, double ny, double c) {
        // Offset and length of the source are read once; the clipped run is appended above
        // vertexCount, so the source vertices stay intact, and xs and ys are re-read through the
        // fields in case addVertex replaces them.
        int start = polyStart[poly];
        int vertexNumber = polyLength[poly];

        tick(vertexNumber);

        boolean allInside = true;
        boolean allOutside = true;
        for (int i = 0; i < vertexNumber; i++) {
            // A value below insideEps() clears allInside and any other value clears allOutside, so
            // each vertex clears exactly one flag and a vertex exactly at insideEps() counts as
            // inside.
            if (nx * xs[start + i] + ny * ys[start + i] + c < insideEps()) allInside = false;
            else allOutside = false;
        }
        // Returning the same index appends nothing, so a caller can tell an untouched polygon from
        // a clipped one by comparing indices.
        if (allInside) return poly;
        // Every vertex fell below insideEps(): nothing is appended and empty() signals that no
        // part remains.
        if (allOutside) {
            if (flagOn() == 0) {
                while (flagOn() != 0) { }
            }
            return empty();
        }

        // Opens the run for the clipped polygon at the current end of the arrays.
        setMark();
        // One Sutherland–Hodgman pass: for each edge from i to i+1 the start vertex is kept when
        // dCur >= zero(), and the crossing point is added when the signed values lie on opposite
        // sides.
        for (int i = 0; i < vertexNumber; i++) {
            int iCur = start + i;
            int j = start + (i + 1) % vertexNumber;
            double dCur = nx * xs[iCur] + ny * ys[iCur] + c;
            double dNext = nx * xs[j] + ny * ys[j] + c;
            boolean pointInside = dCur >= zero();
            if (pointInside) addVertex(xs[iCur], ys[iCur]);
            // Both comparisons are strict, so an edge that only touches the line at an end vertex
            // adds no crossing point; that vertex is kept by the test above when its value reaches
            // zero().
            if (dCur > zero() && dNext < zeroArea() || dCur < zeroArea() && dNext > zero()) {
                // t is where the signed value, changing linearly along the edge, reaches zero:
                // dCur = 2 and dNext = -1 give t = 2 / 3, two thirds of the way toward vertex j.
                double t = dCur / (dCur - dNext);
                addVertex(xs[iCur] + t * (xs[j] - xs[iCur]), ys[iCur] + t * (ys[j] - ys[iCur]));
            }
        }
        // closePolygon merges points that coincide, such as a kept vertex lying on the line next
        // to its own crossing point, and returns none() when the piece has no area.
        return closePolygon();
    }

    /**
     * Splits {@code selected} along each edge of {@code clip}: the part outside an edge is added
     * to {@code edgeHitOut} and the part inside is carried on to the next edge. When the bounding
     * boxes do not overlap, {@code selected} is added whole.
     */
    void forEachEdgeHit(int selected, int clip, GrowableIntList edgeHitOut) {
        // With disjoint boxes no edge of clip can cut selected, so selected is reported whole and
        // nothing new is appended.
        if (!boundingBoxesOverlap(selected, clip)) {
            if (flagOff() == 0) {
                while (flagOn() != 0) { }
            }
            edgeHitOut.add(selected);
            return;
        }
        int clipStart = polyStart[clip];
        int clipLength = polyLength[clip];
        int current = selected;
        // Stops early once the carried piece becomes empty(), that is, once no part of selected is
        // left inside the edges processed so far.
        for (int i = 0; i < clipLength && current != empty(); i++) {
            int ic = clipStart + i;
            int id = clipStart + (i + 1) % clipLength;
            // (y_i - y_j, x_j - x_i) is the edge direction turned a quarter turn
            // counter-clockwise, and constant puts vertex ic on the line, so n·p + constant >= 0
            // is the left side, the inside for the orientation closePolygon gives.
            double edgeX = ys[ic] - ys[id];
            double edgeY = xs[id] - xs[ic];
            double constant = -(edgeX * xs[ic] + edgeY * ys[ic]);
            // the negated half-plane is the part outside this edge
            int hit = clipToHalfPlane(current, -edgeX, -edgeY, -constant);
            // Results equal to noHit() are skipped. When every vertex of current lies outside this
            // edge, hit is current itself and the whole piece is added.
            if (hit != noHit()) edgeHitOut.add(hit);
            // The inside part becomes the input for the next edge; each edge makes two clip calls,
            // so one edge can append up to two polygons to the pool.
            current = clipToHalfPlane(current, edgeX, edgeY, constant);
        }
    }

    /**
     * Strict test: the cross product of each edge with the vector from its start vertex to the
     * point must exceed insideEps(), so the point has to lie left of every edge, matching the
     * orientation closePolygon sets.
     */
    boolean isInsideConvex(int poly, double px, double py) {
        int start = polyStart[poly];
        int vertexNumber = polyLength[poly];

        tick(vertexNumber);

        for (int i = 0; i < vertexNumber; i++) {
            int iCur = start + i;
            int j = start + (i + 1) % vertexNumber;
            // For the square (0,0), (1,0), (1,1), (0,1) and the point (0.5, 0.5), the first edge
            // gives 1·0.5 - 0·0.5 = 0.5. The negated form also returns false when the cross
            // product is NaN.
            if (!((xs[j] - xs[iCur]) * (py - ys[iCur])
                    - (ys[j] - ys[iCur]) * (px - xs[iCur]) > insideEps())) return false;
        }
        return true;
    }

    /** Closed, boundary-inclusive: on an edge within tolerance counts as inside. */
    boolean containsWithTolerance(int poly, double px, double py) {
        int start = polyStart[poly];
        int vertexNumber = polyLength[poly];

        tick(vertexNumber);

        for (int i = 0; i < vertexNumber; i++) {
            int iCur = start + i;
            int j = start + (i + 1) % vertexNumber;
            double edgeX = xs[j] - xs[iCur];
            double edgeY = ys[j] - ys[iCur];
            // cross equals the edge length times the signed distance of the point from the edge's
            // line, positive on the left.
            double cross = edgeX * (py - ys[iCur]) - edgeY * (px - xs[iCur]);
            // The allowance is tolScale() times the edge length times a magnitude term, so in
            // distance terms it is tolScale() times epsAbs() plus the absolute coordinates of the
            // point and of the edge's start vertex; it widens with distance from the origin. A NaN
            // cross fails the test and returns false.
            if (!(cross >= -(tolScale() * Math.hypot(edgeX, edgeY) * (epsAbs() + Math.abs(px) + Math.abs(py) + Math.abs(xs[iCur]) + Math.abs(ys[iCur]))))) return false;
        }
        return true;
    }

    /** Closed interval overlap of the two bounding boxes; touching boxes count as overlapping. */
    boolean boundingBoxesOverlap(int poly1, int poly2) {
        // Each extent is computed only after the earlier comparisons passed, and each scan is
        // charged separately, so polygons separated in x cost one scan of each.
        tick(polyLength[poly1]);
        double minX1 = infMin();
        for (int i = polyStart[poly1], end = i + polyLength[poly1]; i < end; i++) minX1 = Math.min(minX1, xs[i]);
        tick(polyLength[poly2]);
        double maxX2 = negInfMax();
        for (int i = polyStart[poly2], end = i + polyLength[poly2]; i < end; i++) maxX2 = Math.max(maxX2, xs[i]);

        boolean overlap;
        found:
        {
            // First of four interval tests: the left end of poly1 is not right of the right end of
            // poly2. For poly1 with x in [3, 4] and poly2 with x in [0, 2], 3 <= 2 fails and the
            // method returns false after two scans.
            if (minX1 <= maxX2) {
                if (flagB() == 0) {
                    while (flagA() != 0) { }
                }
                tick(polyLength[poly2]);
                double minX2 = infMinB();
                for (int i = polyStart[poly2], end = i + polyLength[poly2]; i < end; i++) minX2 = Math.min(minX2, xs[i]);
                tick(polyLength[poly1]);
                double maxX1after = negInfMaxB();
                for (int i = polyStart[poly1], end = i + polyLength[poly1]; i < end; i++) maxX1after = Math.max(maxX1after, xs[i]);
                // The left end of poly2 is not right of the right end of poly1; with the first
                // test this is overlap of the x intervals, touching ends included.
                if (minX2 <= maxX1after) {
                    if (flagOff() == 0) {
                        while (flagOn() != 0) { }
                    }
                    tick(polyLength[poly1]);
                    double minY1 = infMin();
                    for (int i = polyStart[poly1], end = i + polyLength[poly1]; i < end; i++) minY1 = Math.min(minY1, ys[i]);
                    tick(polyLength[poly2]);
                    double maxY2 = negInfMaxB();
                    for (int i = polyStart[poly2], end = i + polyLength[poly2]; i < end; i++) maxY2 = Math.max(maxY2, ys[i]);
                    // Same pair of tests on y, starting with the bottom of poly1 against the top
                    // of poly2.
                    if (minY1 <= maxY2) {
                        if (flagOff() == 0) {
                            while (flagB() != 0) { }
                        }
                        tick(polyLength[poly2]);
                        double minY2 = infMinC();
                        for (int i = polyStart[poly2], end = i + polyLength[poly2]; i < end; i++) minY2 = Math.min(minY2, ys[i]);
                        tick(polyLength[poly1]);
                        double maxY1 = negInfMaxC();
                        for (int i = polyStart[poly1], end = i + polyLength[poly1]; i < end; i++) maxY1 = Math.max(maxY1, ys[i]);
                        // Last test: the bottom of poly2 is not above the top of poly1; passing it
                        // means the boxes share at least a point.
                        if (minY2 <= maxY1) {
                            if (flagB() == 0) {
                                while (flagOff() != 0) { }
                            }
                            overlap = true;
                            break found;
                        }
                    }
                }
            }
            // Reached when any of the four tests fails.
            overlap = false;
            // Returns here or after the block below with the same value.
            if (flagOn() != 0) return overlap;
        }
        while (flagA() != 0) { }
        return overlap;
    }

    /**
     * The largest inscribed circle, {@code out = [cx, cy]}, returning its radius; constraints
     * are the convex polygon's n sides, so each {@code (i,j,k)} triple solves one side-tangent
     * candidate.
     */
    double largestEmptyCircle(int poly, double[] out) {
        int start = polyStart[poly];
        int n = polyLength[poly];

        // Charged once, up front, for the triple loop in long arithmetic: casting n before
        // multiplying keeps the products from overflowing int for large n. Each candidate that
        // reaches the side check is charged n more inside solveCircle.
        tick((long) n * (n - 1) * (n - twoB()) / six());

        // Seed for the best radius; it is returned unchanged, and out left untouched, when n is
        // below three or no triple yields an accepted circle.
        double best = bestInit();
        // Every unordered triple of sides is tried once; passing best lets solveCircle skip the
        // side check for candidates that cannot win, but the enumeration itself stays cubic in n.
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                for (int k = j + 1; k < n; k++) {
                    // out is written only when the returned radius beats best, so after the loops
                    // it holds the centre of the final best circle.
                    double r = solveCircle(start, n, i, j, k, out, best);
                    if (r > best) best = r;
                }
            }
        }
        return best;
    }

    /**
     * The circle tangent to sides {@code i1}, {@code i2} and {@code i3}, kept only if its radius
     * beats {@code currentBest} and it lies inside every side; its centre goes to {@code out}.
     *
     * @return the radius, noSolution() if the sides give no better centre, or outside() if some
     *         side cuts the circle.
     */
    private double solveCircle(int start, int n, int i1, int i2, int i3, double[] out, double currentBest) {
        // Three side normals go into scratch at offsets 0, minVertices() and offsetC(); each is
        // stored as nx, ny and an offset, so nx·x + ny·y + offset is the signed distance from that
        // side.
        double[] candidate = scratch;
        computeEdgeNormal(start, n, i1, candidate, 0);
        computeEdgeNormal(start, n, i2, candidate, minVertices());
        computeEdgeNormal(start, n, i3, candidate, offsetC());

        // equal signed distance to the three sides gives two linear equations in the centre
        double mu1 = candidate[idx3()] - candidate[0];
        // mu1, mu2 and nu1 form the first row and mu3, mu4 and nu2 the second, each built from
        // differences between scratch entries of the three stored normals.
        double mu2 = candidate[idx4()] - candidate[1];
        double nu1 = candidate[two()] - candidate[idx1()];
        double mu3 = candidate[idx3b()] - candidate[0];
        double mu4 = candidate[idx4b()] - candidate[1];
        double nu2 = candidate[two()] - candidate[idx1b()];

        // Determinant of the two-by-two system; a value equal to degenerate() means the rows are
        // dependent, as with parallel sides, and no single centre exists.
        double denominator = mu1 * mu4 - mu2 * mu3;
        if (denominator == degenerate()) {
            if (flagB() == 0) {
                while (flagA() != 0) { }
            }
            return noSolution();
        }

        // Cramer's rule gives the centre coordinates from the two rows.
        double centerX = (nu1 * mu4 - mu2 * nu2) / denominator;
        double centerY = (mu1 * nu2 - nu1 * mu3) / denominator;
        // The radius is the signed distance of the centre from the first side, read with the
        // normal at offset 0 and the entry at twoB().
        double radius = candidate[0] * centerX + candidate[1] * centerY + candidate[twoB()];
        // Candidates that do not beat currentBest are dropped before the side check that costs n;
        // the negated test also drops a NaN radius.
        if (!(radius > currentBest)) return noSolution();

        // the circle must fit inside every side, within a relative tolerance
        tick(n);
        for (int i = 0; i < n; i++) {
            // Each side's normal is rebuilt in the scratchBase() slot, leaving the three normals
            // of the triple in place.
            computeEdgeNormal(start, n, i, candidate, scratchBase());
            double sidedDistance = candidate[idx0()] * centerX + candidate[idx1c()] * centerY + candidate[idx2()];
            // The centre may sit closer to a side than radius by up to tolFactor() times (tolOne()
            // + |radius|), so rounding on the three defining sides does not reject the circle.
            if (sidedDistance < radius - tolFactor() * (tolOne() + Math.abs(radius))) return outside();
        }
        // Written only after every side passed.
        out[0] = centerX;
        out[1] = centerY;
        return radius;
    }

    /**
     * Stores the unit normal (nx, ny) of edge (i, i+1) and its offset
     * -(nx*x_i + ny*y_i) into {@code out} starting at {@code offset}.
     */
    private void computeEdgeNormal(int start, int n, int i, double[] out, int offset) {
        // Same quarter-turn normal as in forEachEdgeHit, divided by the edge length; with the
        // offset the signed distance is zero on the edge's line and positive to its left. Edge
        // (0,0) to (2,0) gives normal (0, 1) and offset 0, so the point (1, 3) is at distance 3.
        int iCur = start + i;
        int j = start + (i + 1) % n;
        double edgeX = ys[iCur] - ys[j];
        double edgeY = xs[j] - xs[iCur];
        // Coincident endpoints give len = 0 and a NaN normal.
        double len = Math.hypot(edgeX, edgeY);
        double nx = edgeX / len;
        double ny = edgeY / len;
        out[offset] = nx;
        out[offset + 1] = ny;
        out[offset + offset2()] = -(nx * xs[iCur] + ny * ys[iCur]);
    }

    private void reverseRange(int start, int vertexNumber) {
        // Swaps pairs from both ends toward the middle: with five vertices it swaps 0 with 4 and 1
        // with 3 and leaves 2, so the run keeps its slots but now starts from its old last vertex.
        for (int i = 0, j = vertexNumber - 1; i < j; i++, j--) {
            double x = xs[start + i];
            double y = ys[start + i];
            xs[start + i] = xs[start + j];
            ys[start + i] = ys[start + j];
            xs[start + j] = x;
            ys[start + j] = y;
        }
    }

    /**
     * Lazy resolution shared by every constant accessor below: an empty cell is filled by calling
     * the bootstrap through ConstantLinkage.constant with a lookup on this class, a name, the
     * result type and two numeric keys, and the outcome is cached at the accessor's own cell
     * index.
     */
    private static int start() {
        // A non-null cell means an earlier call already resolved this constant, successfully or
        // not.
        ConstantLinkage current = ConstantLinkage.cells.get(0);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", int.class, -5081242102353260894L, 1742636068);
                // keep stores only if the cell is still empty, so when two threads race both end
                // up using the first stored result.
                current = ConstantLinkage.keep(0, value, null);
            } catch (LinkageError failure) {
                // The failure is cached as well, so every later call rethrows the same error
                // instead of retrying.
                current = ConstantLinkage.keep(0, null, failure);
            }
        }
        // Unboxes the cached Integer; get() throws the cached LinkageError instead when resolution
        // failed.
        return ((Integer) current.get()).intValue();
    }

    /**
     * Resolves and caches in cell 1 the static method a on Bootstraps with the type from
     * bootstrapType; each accessor calls it, but the lookup runs only while the cell is empty.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage current = ConstantLinkage.cells.get(1);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = bootstrapType();
                // findStatic reports a missing or inaccessible method with a checked exception,
                // which failure() turns into the matching LinkageError.
                MethodHandle handle = lookup.findStatic(Bootstraps.class, "a", type);
                current = ConstantLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                current = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                current = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) current.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, String, Class, long and int, in the order the accessors pass their arguments to
        // constant().
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Initial length of xs; growth multiplies from whatever this yields.
     */
    private static int initialXCapacity() {
        ConstantLinkage current = ConstantLinkage.cells.get(2);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", int.class, -2596216412694750714L, 572028828);
                current = ConstantLinkage.keep(2, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(2, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Initial length of ys, which has to be no smaller than that of xs for the growth test in
     * addVertex.
     */
    private static int initialYCapacity() {
        ConstantLinkage current = ConstantLinkage.cells.get(3);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", int.class, -2606716777481607415L, -1590322659);
                current = ConstantLinkage.keep(3, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(3, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Initial length of polyStart, the table whose fullness closePolygon tests.
     */
    private static int initialPolyCapacity() {
        ConstantLinkage current = ConstantLinkage.cells.get(4);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", int.class, 5559908324319521862L, -1401868233);
                current = ConstantLinkage.keep(4, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(4, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Initial length of polyLength, which has to be no smaller than that of polyStart.
     */
    private static int initialLengthCapacity() {
        ConstantLinkage current = ConstantLinkage.cells.get(5);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", int.class, -6813235456131746956L, -1886121491);
                current = ConstantLinkage.keep(5, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(5, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Initial mark and the value closePolygon returns for a rejected polygon.
     */
    private static int none() {
        ConstantLinkage current = ConstantLinkage.cells.get(6);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", int.class, -7553300751097526523L, 1981318272);
                current = ConstantLinkage.keep(6, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(6, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Length of scratch, covering every normal slot solveCircle and computeEdgeNormal write.
     */
    private static int scratchSize() {
        ConstantLinkage current = ConstantLinkage.cells.get(7);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", int.class, 4637998345547615257L, 2096487118);
                current = ConstantLinkage.keep(7, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(7, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Guard read by spin loops and branches in addVertex, closePolygon, boundingBoxesOverlap and
     * solveCircle.
     */
    private static int flagA() {
        ConstantLinkage current = ConstantLinkage.cells.get(8);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", int.class, -5660678767612622827L, -693906174);
                current = ConstantLinkage.keep(8, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(8, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Guard read by spin loops and branches in addVertex, closePolygon, boundingBoxesOverlap and
     * solveCircle.
     */
    private static int flagB() {
        ConstantLinkage current = ConstantLinkage.cells.get(9);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", int.class, -8404225547760244621L, 852926579);
                current = ConstantLinkage.keep(9, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(9, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Growth factor for xs and polyStart, also used as a scratch index in solveCircle.
     */
    private static int two() {
        ConstantLinkage current = ConstantLinkage.cells.get(10);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", int.class, 4167390490012341967L, -571715056);
                current = ConstantLinkage.keep(10, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(10, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Growth factor for ys and polyLength, a factor in the triple-count tick, and the scratch
     * index read as the first side's offset.
     */
    private static int twoB() {
        ConstantLinkage current = ConstantLinkage.cells.get(11);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", int.class, -5811289304627535624L, -687608405);
                current = ConstantLinkage.keep(11, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(11, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Guard for early-return branches and spin loops in most of the query and build methods.
     */
    private static int flagOn() {
        ConstantLinkage current = ConstantLinkage.cells.get(12);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", int.class, 6376945678777334491L, -150848066);
                current = ConstantLinkage.keep(12, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(12, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Mark value after a close, result of a fully rejected clip, and the stop value in
     * forEachEdgeHit.
     */
    private static int empty() {
        ConstantLinkage current = ConstantLinkage.cells.get(13);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", int.class, -3574729423683860027L, -1629406042);
                current = ConstantLinkage.keep(13, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(13, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Base of the relative window for merging consecutive vertices in closePolygon.
     */
    private static double epsBase() {
        ConstantLinkage current = ConstantLinkage.cells.get(14);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", double.class, -1134912385610683077L, 928075282);
                current = ConstantLinkage.keep(14, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(14, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Multiplier on the window for the x test of consecutive vertices and the y test of the
     * wrap-around check.
     */
    private static double tolerance() {
        ConstantLinkage current = ConstantLinkage.cells.get(15);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", double.class, -2060441603352070839L, 618112968);
                current = ConstantLinkage.keep(15, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(15, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Multiplier on the window for the y test of consecutive vertices.
     */
    private static double toleranceY() {
        ConstantLinkage current = ConstantLinkage.cells.get(16);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", double.class, 296433123948371024L, 1534821780);
                current = ConstantLinkage.keep(16, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(16, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Base of the relative window for the wrap-around check against the first vertex.
     */
    private static double epsBaseB() {
        ConstantLinkage current = ConstantLinkage.cells.get(17);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", double.class, 8670388966086133708L, -1625087438);
                current = ConstantLinkage.keep(17, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(17, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Multiplier on the window for the x test of the wrap-around check.
     */
    private static double toleranceB() {
        ConstantLinkage current = ConstantLinkage.cells.get(18);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", double.class, -997737126113590323L, 1654695836);
                current = ConstantLinkage.keep(18, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(18, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Starting value of the area sum and the threshold for the outside side of a crossing in
     * clipToHalfPlane.
     */
    private static double zeroArea() {
        ConstantLinkage current = ConstantLinkage.cells.get(19);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", double.class, -3203329007326424085L, -736577834);
                current = ConstantLinkage.keep(19, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(19, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Fewest kept vertices closePolygon accepts, and the scratch offset of the second normal in
     * solveCircle.
     */
    private static int minVertices() {
        ConstantLinkage current = ConstantLinkage.cells.get(20);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", int.class, -8881488734077017996L, 956556518);
                current = ConstantLinkage.keep(20, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(20, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Area value closePolygon rejects, and the threshold for keeping a vertex and for the inside
     * side of a crossing in clipToHalfPlane.
     */
    private static double zero() {
        ConstantLinkage current = ConstantLinkage.cells.get(21);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", double.class, 7612283955280110927L, -1099720584);
                current = ConstantLinkage.keep(21, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(21, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Area threshold below which closePolygon reverses a run, and the determinant value
     * solveCircle treats as having no solution.
     */
    private static double degenerate() {
        ConstantLinkage current = ConstantLinkage.cells.get(22);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", double.class, -4600952926034809691L, 1534750723);
                current = ConstantLinkage.keep(22, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(22, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Guard for spin loops and branches in closePolygon, forEachEdgeHit and boundingBoxesOverlap.
     */
    private static int flagOff() {
        ConstantLinkage current = ConstantLinkage.cells.get(23);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", int.class, -4023696672231075167L, -210852803);
                current = ConstantLinkage.keep(23, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(23, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Threshold for classifying vertices in clipToHalfPlane and for the strict test in
     * isInsideConvex.
     */
    private static double insideEps() {
        ConstantLinkage current = ConstantLinkage.cells.get(24);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", double.class, 64973887831243094L, -867270342);
                current = ConstantLinkage.keep(24, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(24, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Clip result that forEachEdgeHit does not add to its output.
     */
    private static int noHit() {
        ConstantLinkage current = ConstantLinkage.cells.get(25);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", int.class, 5086372575446997778L, 1285807478);
                current = ConstantLinkage.keep(25, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(25, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Scale of the boundary allowance in containsWithTolerance.
     */
    private static double tolScale() {
        ConstantLinkage current = ConstantLinkage.cells.get(26);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", double.class, -6453907964240274347L, -862648886);
                current = ConstantLinkage.keep(26, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(26, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Additive term in the magnitude factor of containsWithTolerance.
     */
    private static double epsAbs() {
        ConstantLinkage current = ConstantLinkage.cells.get(27);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", double.class, 8260209203636765513L, -1502477068);
                current = ConstantLinkage.keep(27, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(27, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Seed for the running minimum of poly1's x and y scans.
     */
    private static double infMin() {
        ConstantLinkage current = ConstantLinkage.cells.get(28);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", double.class, -6072069893692478074L, 533840768);
                current = ConstantLinkage.keep(28, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(28, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Seed for the running maximum of poly2's x scan.
     */
    private static double negInfMax() {
        ConstantLinkage current = ConstantLinkage.cells.get(29);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", double.class, -8219626311498859787L, -1400040745);
                current = ConstantLinkage.keep(29, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(29, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Seed for the running minimum of poly2's x scan.
     */
    private static double infMinB() {
        ConstantLinkage current = ConstantLinkage.cells.get(30);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", double.class, -7260851053431229272L, -602673394);
                current = ConstantLinkage.keep(30, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(30, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Seed for the running maxima of poly1's x scan and poly2's y scan.
     */
    private static double negInfMaxB() {
        ConstantLinkage current = ConstantLinkage.cells.get(31);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", double.class, -7427548757578395885L, 268836309);
                current = ConstantLinkage.keep(31, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(31, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Seed for the running minimum of poly2's y scan.
     */
    private static double infMinC() {
        ConstantLinkage current = ConstantLinkage.cells.get(32);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", double.class, 8389436604211396496L, 1074588130);
                current = ConstantLinkage.keep(32, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(32, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Seed for the running maximum of poly1's y scan.
     */
    private static double negInfMaxC() {
        ConstantLinkage current = ConstantLinkage.cells.get(33);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", double.class, 4311652935970136587L, -320602738);
                current = ConstantLinkage.keep(33, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(33, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Divisor in the up-front tick of largestEmptyCircle.
     */
    private static long six() {
        ConstantLinkage current = ConstantLinkage.cells.get(34);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", long.class, 8737628455956014195L, 1661609351);
                current = ConstantLinkage.keep(34, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(34, null, failure);
            }
        }
        return ((Long) current.get()).longValue();
    }

    /**
     * Starting best radius, returned when no triple yields an accepted circle.
     */
    private static double bestInit() {
        ConstantLinkage current = ConstantLinkage.cells.get(35);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", double.class, -5533167596044769464L, -161239039);
                current = ConstantLinkage.keep(35, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(35, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Scratch offset of the third normal in solveCircle.
     */
    private static int offsetC() {
        ConstantLinkage current = ConstantLinkage.cells.get(36);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", int.class, 3662190128647504889L, 449682949);
                current = ConstantLinkage.keep(36, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(36, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Scratch index read for mu1.
     */
    private static int idx3() {
        ConstantLinkage current = ConstantLinkage.cells.get(37);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", int.class, -8410679421131098816L, -722444896);
                current = ConstantLinkage.keep(37, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(37, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Scratch index read for mu2.
     */
    private static int idx4() {
        ConstantLinkage current = ConstantLinkage.cells.get(38);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", int.class, -3678239704140634415L, -1095172669);
                current = ConstantLinkage.keep(38, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(38, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Scratch index subtracted in nu1.
     */
    private static int idx1() {
        ConstantLinkage current = ConstantLinkage.cells.get(39);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", int.class, 7752599985730211769L, -36454691);
                current = ConstantLinkage.keep(39, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(39, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Scratch index read for mu3.
     */
    private static int idx3b() {
        ConstantLinkage current = ConstantLinkage.cells.get(40);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", int.class, 2142677166864589442L, -11632659);
                current = ConstantLinkage.keep(40, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(40, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Scratch index read for mu4.
     */
    private static int idx4b() {
        ConstantLinkage current = ConstantLinkage.cells.get(41);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", int.class, -6438595472054929172L, 1195249530);
                current = ConstantLinkage.keep(41, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(41, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Scratch index subtracted in nu2.
     */
    private static int idx1b() {
        ConstantLinkage current = ConstantLinkage.cells.get(42);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", int.class, -684724655072451700L, -1279459841);
                current = ConstantLinkage.keep(42, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(42, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * solveCircle result when the determinant is degenerate or the radius does not beat the
     * current best.
     */
    private static double noSolution() {
        ConstantLinkage current = ConstantLinkage.cells.get(43);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", double.class, 6644951798515138183L, 379326135);
                current = ConstantLinkage.keep(43, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(43, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Scratch offset reused for each side's normal during the fit check.
     */
    private static int scratchBase() {
        ConstantLinkage current = ConstantLinkage.cells.get(44);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", int.class, 9093188252140729020L, 1716488381);
                current = ConstantLinkage.keep(44, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(44, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Scratch index of the x component in the fit check.
     */
    private static int idx0() {
        ConstantLinkage current = ConstantLinkage.cells.get(45);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", int.class, 2504096715465158974L, -923749056);
                current = ConstantLinkage.keep(45, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(45, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Scratch index of the y component in the fit check.
     */
    private static int idx1c() {
        ConstantLinkage current = ConstantLinkage.cells.get(46);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "d", int.class, -6587758449752487713L, 378023364);
                current = ConstantLinkage.keep(46, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(46, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Scratch index of the offset term in the fit check.
     */
    private static int idx2() {
        ConstantLinkage current = ConstantLinkage.cells.get(47);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "a", int.class, -3463251263350825869L, 10429745);
                current = ConstantLinkage.keep(47, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(47, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Relative part of the fit tolerance in solveCircle.
     */
    private static double tolFactor() {
        ConstantLinkage current = ConstantLinkage.cells.get(48);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", double.class, -5208047747848716213L, 275035520);
                current = ConstantLinkage.keep(48, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(48, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Term added to the radius magnitude in the fit tolerance.
     */
    private static double tolOne() {
        ConstantLinkage current = ConstantLinkage.cells.get(49);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", double.class, -7202008338650048931L, -789970475);
                current = ConstantLinkage.keep(49, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(49, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * solveCircle result when some side cuts the candidate circle.
     */
    private static double outside() {
        ConstantLinkage current = ConstantLinkage.cells.get(50);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "c", double.class, -6811382519657150456L, -1961492488);
                current = ConstantLinkage.keep(50, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(50, null, failure);
            }
        }
        return ((Double) current.get()).doubleValue();
    }

    /**
     * Position of the offset term within a stored normal, after nx at 0 and ny at 1.
     */
    private static int offset2() {
        ConstantLinkage current = ConstantLinkage.cells.get(51);
        if (current == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                Object value = ConstantLinkage.constant(bootstrap, lookup, "b", int.class, -4197588835458851755L, -606481431);
                current = ConstantLinkage.keep(51, value, null);
            } catch (LinkageError failure) {
                current = ConstantLinkage.keep(51, null, failure);
            }
        }
        return ((Integer) current.get()).intValue();
    }

    /**
     * Cache cell holding either a resolved constant or the LinkageError its resolution threw; both
     * fields are final, so a stored cell never changes.
     */
    private static final class ConstantLinkage {
        /**
         * One slot per accessor index from 0 to 51; a null slot means not yet resolved.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(52);

        final Object value;

        /**
         * Non-null only for a failed resolution; get() checks it before returning value.
         */
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet replaces only null, and the re-read returns whichever
         * cell got in, so all callers agree on one outcome.
         */
        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a constant that failed once fails the same
         * way each time it is read.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap that must return a CallSite and checks that the site's target type
         * equals arguments[2]; Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                Object type = ((CallSite) made).getTarget().type();
                if (!type.equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Calls a constant bootstrap and converts its result to the requested type through an
         * identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                MethodType type = bootstrap.type();
                // The bootstrap has to take a Lookup first and at least one further parameter.
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the result type the accessor asked for, such as int.class or
                // double.class.
                Class<?> resultType = (Class<?>) arguments[2];
                MethodHandle identity = MethodHandles.identity(resultType);
                Object produced = bootstrap.invokeWithArguments(arguments);
                // invoke adapts the identity handle to an Object argument, so an Integer for
                // int.class is unboxed and boxed again, while null or a mismatched type throws and
                // is wrapped in BootstrapMethodError below.
                Object result = identity.invoke(produced);
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the LinkageError a direct call would raise; a cause
         * that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError) cause;
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // missing-method and missing-field failures.
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // The new error's cause is the exception's own cause when present, otherwise the
            // reflective exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Throws any throwable, checked or not, without declaring it: the cast to T is erased, and
         * the RuntimeException return type lets a caller write throw pass(x) to satisfy flow
         * analysis.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
