/*
 * Builds a convex polygon as the sum of a base point and one segment per input direction, then
 * answers geometric queries against its vertex ring: point containment, nearest boundary point,
 * squared distance, and the parameter range over which a line stays inside. Vertices live in two
 * parallel coordinate arrays filled once by buildPolygon, and every query walks them as
 * consecutive edges, with (ring + 1) % n wrapping back to vertex 0. Numeric and string constants
 * come from private accessors that resolve a value on first use through the nested LinkCell and
 * cache it, or its failure, in a shared slot array. contains, closestPoint and squaredDistance
 * call one another, and their vertex-count checks keep that chain from recursing.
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
 * Convex polygon built as a sum of segments, with its vertices stored counterclockwise.
 */
final class Polygon {
    /**
     * X coordinates of the ring, index-aligned with ys; buildPolygon sizes both to max(1, two() *
     * edge count).
     */
    private final double[] xs;
    private final double[] ys;

    /**
     * Keeps the given arrays without copying; being private, it is reached only through
     * buildPolygon.
     */
    private Polygon(final double[] xs, final double[] ys) {
        this.xs = xs;
        this.ys = ys;
    }

    /**
     * Reads n = dx.length, so dy, min and max must each have at least n entries. Each direction
     * contributes a shift of the base point and one edge vector; the edges are then angle-sorted
     * and walked to produce the ring.
     */
    static Polygon buildPolygon(final double px, final double py,
                                final double[] dx, final double[] dy,
                                final double[] min, final double[] max) {
        final int n = dx.length;
        double startX = px;
        double startY = py;
        final double[] vx = new double[n];
        final double[] vy = new double[n];
        final double[] angle = new double[n];
        int size = 0;
        for (int address = 0; address < n; address++) {
            // mid comes from the sum of the range ends and spread from their difference, scaled by
            // sumScale() and diffScale(); mid moves the base point along the direction and spread
            // scales the edge.
            final double mid = (min[address] + max[address]) * sumScale();
            final double spread = (max[address] - min[address]) * diffScale();
            startX += mid * dx[address];
            startY += mid * dy[address];
            double ex = spread * dx[address];
            double ey = spread * dy[address];
            // A scaled edge that matches the zero() and zeroAlt() values in both coordinates adds
            // no edge, so size counts only stored edges and vx, vy and angle stay packed in [0,
            // size).
            if (ex != zero() || ey != zeroAlt()) {
                // Turn every edge into the same half-plane so they can be sorted by angle.
                if (ey < zeroParam() || ey == zeroEdge() && ex < zeroAlt()) {
                    // Negating keeps the edge on the same line and changes only its orientation
                    // for the angle sort.
                    ex = -ex;
                    ey = -ey;
                }
                vx[size] = ex;
                vy[size] = ey;
                // atan2 gives the sort key; e.g. edges (1, 0) and (0, 1) get 0 and π/2, so (1, 0)
                // is walked first.
                angle[size++] = Math.atan2(ey, ex);
            }
        }
        // Sorting boxed indices instead of the edges keeps vx, vy and angle aligned; Arrays.sort
        // with a comparator needs Integer rather than int.
        Integer[] order = new Integer[size];
        for (int i = 0; i < size; i++) order[i] = i;
        Arrays.sort(order, (left, right) -> Double.compare(
                angle[left.intValue()], angle[right.intValue()]));
        // Math.max(1, ...) keeps one slot when no edge survives, so the write to xRing[0] below
        // still has room and the ring holds just the start point.
        double[] xRing = new double[Math.max(1, two() * size)];
        double[] yRing = new double[xRing.length];
        // The first vertex is the base point minus the sum of every stored edge; a sum does not
        // depend on order, so the unsorted arrays serve here.
        double xAtStart = startX;
        double yAtStart = startY;
        for (int i = 0; i < size; i++) {
            xAtStart -= vx[i];
            yAtStart -= vy[i];
        }
        xRing[0] = xAtStart;
        yRing[0] = yAtStart;
        // Walk the sorted edges once forward, then once more with the backward weight.
        for (int i = 0; i + 1 < two() * size; i++) {
            // i % size reuses the sorted order on the second pass. The loop fills indices 1
            // through two() * size - 1, so with index 0 every slot is written; with size 0 the
            // body never runs, so the modulo never divides by zero.
            final int source = order[i % size];
            final double weight = i < size ? forwardWeight() : backwardWeight();
            xAtStart += weight * vx[source];
            yAtStart += weight * vy[source];
            xRing[i + 1] = xAtStart;
            yRing[i + 1] = yAtStart;
        }
        return new Polygon(xRing, yRing);
    }

    /**
     * Rings with at least smallCount() vertices use the edge-side test below; smaller rings fall
     * back to an exact distance test.
     */
    boolean contains(final double rx, final double ry) {
        final int n = xs.length;
        if (n < smallCount()) {
            // Guard loops: each one exits as soon as its guard value is zero.
            if (outerGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) break;
                }
            }
            final boolean inside;
            // A small ring counts as containing the point only when the squared distance to its
            // nearest boundary point equals zeroEdge().
            if (squaredDistance(rx, ry) == zeroEdge()) {
                if (innerGuard() == 0) {
                    while (true) {
                        if (spinGuard() == 0) break;
                    }
                }
                inside = true;
            } else {
                inside = false;
                // When exitGuard() is non-zero, the false result returns here without reaching the
                // trailing loop.
                if (exitGuard() != 0) return inside;
            }
            while (true) {
                if (innerGuard() == 0) break;
            }
            return inside;
        }
        // Each edge's cross product with the vector to the point tells which side the point is on;
        // for a counterclockwise ring, interior points lie to the left. For the square
        // (0,0),(1,0),(1,1),(0,1) and point (0.5, 0.5), the first edge gives 1 * 0.5 - 0 * 0.5 =
        // 0.5.
        for (int ring = 0; ring < n; ring++) {
            final int after = (ring + 1) % n;
            final double side = (xs[after] - xs[ring]) * (ry - ys[ring])
                    - (ys[after] - ys[ring]) * (rx - xs[ring]);
            // One edge with a side value below zeroAlt() is enough to reject the point.
            if (side < zeroAlt()) return false;
        }
        return true;
    }

    /**
     * Returns the point itself when the edge test finds it inside; otherwise projects the point
     * onto each edge and keeps the candidate with the smallest squared distance.
     */
    double[] closestPoint(final double rx, final double ry) {
        // contains tests a ring of fewer than smallCount() vertices through this method, so such a
        // ring is searched along its edges directly.
        if (xs.length >= smallCount() && contains(rx, ry)) {
            if (outerGuard() == 0) {
                while (true) {
                    if (outerGuard() == 0) break;
                }
            }
            // A new array each call, so the caller owns the result.
            final double[] point = new double[two()];
            point[0] = rx;
            point[1] = ry;
            return point;
        }
        final int n = xs.length;
        // Vertex 0 is the answer when no edge beats startDistance(); reading xs[0] requires a
        // non-empty ring.
        double bestX = xs[0];
        double bestY = ys[0];
        double bestDistance = startDistance();
        for (int ring = 0; ring < n; ring++) {
            final int after = (ring + 1) % n;
            final double edgeX = xs[after] - xs[ring];
            final double edgeY = ys[after] - ys[ring];
            final double denominator = edgeX * edgeX + edgeY * edgeY;
            // fraction is the projection parameter along the edge, clamped between zero() and
            // one(); a zero-length edge takes zeroParam() so nothing is divided by zero. E.g. edge
            // (0,0) to (2,0) and point (1,3): denominator 4, raw projection (1*2 + 3*0) / 4 = 0.5,
            // candidate (1,0), squared distance 9.
            final double fraction = denominator == zeroEdge() ? zeroParam()
                    : Math.max(zero(),
                    Math.min(one(),
                            ((rx - xs[ring]) * edgeX
                                    + (ry - ys[ring]) * edgeY) / denominator));
            final double candidateX = xs[ring] + fraction * edgeX;
            final double candidateY = ys[ring] + fraction * edgeY;
            final double distance = (rx - candidateX) * (rx - candidateX)
                    + (ry - candidateY) * (ry - candidateY);
            // Strict less-than keeps the earliest edge when two edges tie.
            if (distance < bestDistance) {
                bestDistance = distance;
                bestX = candidateX;
                bestY = candidateY;
            }
        }
        // Indices 0 and 1 are written, so resultSize() must be at least two.
        final double[] closest = new double[resultSize()];
        closest[0] = bestX;
        closest[1] = bestY;
        return closest;
    }

    /**
     * The part [start, end] of [low, high] over which the point (ox - t * dx, oy - t * dy) lies in
     * the polygon, or null if it never does. Each edge keeps the side that contains admits.
     */
    double[] hitInterval(final double ox, final double oy, final double dx, final double dy,
                         final double low, final double high) {
        double start = low;
        double end = high;
        boolean degenerate = true;
        for (int ring = 0; ring < xs.length; ring++) {
            final int after = (ring + 1) % xs.length;
            final double edgeX = xs[after] - xs[ring];
            final double edgeY = ys[after] - ys[ring];
            // Zero-length edges impose no constraint; when every edge has zero length the ring is
            // a single point, handled after the loop.
            if (edgeX == 0 && edgeY == 0) continue;
            degenerate = false;
            // side(t) = base - t * rate must stay non-negative.
            final double base = edgeX * (oy - ys[ring]) - edgeY * (ox - xs[ring]);
            // Solving base - t * rate >= 0: a positive rate caps t from above at base / rate and a
            // negative rate raises the lower bound; e.g. base 6 and rate 2 cap end at 3.
            final double rate = edgeX * dy - edgeY * dx;
            if (rate == 0) {
                // A line parallel to the edge never changes side, so it is inside for every t or
                // for none.
                if (base < 0) return null;
            } else if (rate > 0) {
                end = Math.min(end, base / rate);
            } else {
                start = Math.max(start, base / rate);
            }
        }
        if (degenerate) {
            // A single point: the line must pass through it.
            final double lengthSquared = dx * dx + dy * dy;
            // t is the parameter where the line passes nearest the vertex; with a zero direction
            // the point cannot move, so low is used and the origin must already be the vertex. The
            // check below needs exact floating-point equality.
            final double t = lengthSquared == 0 ? low : ((ox - xs[0]) * dx + (oy - ys[0]) * dy) / lengthSquared;
            if (ox - t * dx != xs[0] || oy - t * dy != ys[0]) return null;
            // Both bounds collapse to t, and the final test drops it when t falls outside [low,
            // high].
            start = Math.max(start, t);
            end = Math.min(end, t);
        }
        // Null when the constraints leave no t, including once start has passed end.
        return start <= end ? new double[] {start, end} : null;
    }

    /**
     * Squared Euclidean distance to closestPoint's answer; points that closestPoint returns
     * unchanged give zero.
     */
    double squaredDistance(final double rx, final double ry) {
        final double[] closest = closestPoint(rx, ry);
        final double dx = rx - closest[0];
        final double dy = ry - closest[1];
        return dx * dx + dy * dy;
    }

    /**
     * Clips the line (x - t * dx, y - t * dy) to the ring, starting from the bounds earlier and
     * later, and returns {enter, leave} or null. A ring with fewer than minVertices() vertices
     * throws IllegalStateException with minVerticesMessage().
     */
    double[] clipRay(final double x, final double y, final double dx,
                     final double dy, final double earlier, final double later) {
        final int n = xs.length;
        if (n < minVertices()) {
            if (exitGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) break;
                }
            }
            throw new IllegalStateException(minVerticesMessage());
        }
        double enter = earlier;
        double leave = later;
        // The loop stops as soon as enter exceeds leave, because further edges can only narrow the
        // interval.
        for (int ring = 0; ring < n && enter <= leave; ring++) {
            final int after = (ring + 1) % n;
            final double edgeX = xs[after] - xs[ring];
            final double edgeY = ys[after] - ys[ring];
            final double numerator = edgeX * (y - ys[ring]) - edgeY * (x - xs[ring]);
            final double slope = edgeX * dy - edgeY * dx;
            // Per edge: a slope above zeroEdge() lowers leave, a slope below zero() raises enter,
            // and an edge in neither case rejects the line when its numerator is below zeroEdge().
            if (slope > zeroEdge()) leave = Math.min(leave, numerator / slope);
            else if (slope < zero()) enter = Math.max(enter, numerator / slope);
            else if (numerator < zeroEdge()) return null;
        }
        final double[] interval;
        if (enter <= leave) {
            if (outerGuard() == 0) {
                while (true) {
                    if (innerGuard() == 0) break;
                }
            }
            // Indices 0 and 1 are written, so intervalSize() must be at least two.
            interval = new double[intervalSize()];
            interval[0] = enter;
            interval[1] = leave;
        } else {
            interval = null;
            // A non-zero spinGuard() returns the null result before the trailing loop.
            if (spinGuard() != 0) return interval;
        }
        while (true) {
            if (spinGuard() == 0) break;
        }
        return interval;
    }

    /**
     * Resolves its constant on the first call through LinkCell.constant with the shared bootstrap
     * handle and caches it in slot 0; later calls reuse the cell, and a LinkageError from
     * resolution is cached too and thrown again on every call.
     */
    private static double sumScale() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(0,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                double.class, -7107458076480855646L, 914900124), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(0, null, failed);
            }
        }
        return (double) linked.get();
    }

    /**
     * Uses slot 2 because slot 1 holds the bootstrap handle itself; the long and int arguments go
     * unchanged to the bootstrap method.
     */
    private static double diffScale() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(2,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                double.class, -2258791471989365535L, 229211391), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(2, null, failed);
            }
        }
        return (double) linked.get();
    }

    private static double zero() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(3,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                double.class, 6283026165710728791L, -2056036487), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(3, null, failed);
            }
        }
        return (double) linked.get();
    }

    private static double zeroAlt() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(4,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                double.class, -1613553227030308437L, -1013077828), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(4, null, failed);
            }
        }
        return (double) linked.get();
    }

    private static double zeroParam() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(5,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                double.class, 6166596554679581836L, 346408087), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(5, null, failed);
            }
        }
        return (double) linked.get();
    }

    private static double zeroEdge() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(6,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                double.class, 4923277110370504563L, -78032994), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(6, null, failed);
            }
        }
        return (double) linked.get();
    }

    /**
     * Requested as int.class, so constant hands back a boxed Integer that the cast unboxes.
     */
    private static int two() {
        LinkCell linked = LinkCell.cells.get(7);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(7,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                int.class, 5806711515480029064L, 1196228730), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(7, null, failed);
            }
        }
        return (int) linked.get();
    }

    private static double forwardWeight() {
        LinkCell linked = LinkCell.cells.get(8);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(8,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                double.class, -5464033195984228149L, -1654772396), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(8, null, failed);
            }
        }
        return (double) linked.get();
    }

    private static double backwardWeight() {
        LinkCell linked = LinkCell.cells.get(9);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(9,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                double.class, 5224231927151848157L, 1234598479), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(9, null, failed);
            }
        }
        return (double) linked.get();
    }

    /**
     * Threshold read by both contains and closestPoint; they must see the same value so a small
     * ring takes the distance path in one and the edge search in the other.
     */
    private static int smallCount() {
        LinkCell linked = LinkCell.cells.get(10);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(10,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                int.class, 775595727915441819L, -195663638), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(10, null, failed);
            }
        }
        return (int) linked.get();
    }

    private static int outerGuard() {
        LinkCell linked = LinkCell.cells.get(11);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(11,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                int.class, 1801656431838727373L, 2091317879), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(11, null, failed);
            }
        }
        return (int) linked.get();
    }

    private static int spinGuard() {
        LinkCell linked = LinkCell.cells.get(12);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(12,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                int.class, 8621380078930662246L, 1767571856), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(12, null, failed);
            }
        }
        return (int) linked.get();
    }

    private static int innerGuard() {
        LinkCell linked = LinkCell.cells.get(13);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(13,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                int.class, 1496381615659745658L, 1715882715), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(13, null, failed);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        LinkCell linked = LinkCell.cells.get(14);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(14,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                int.class, 1405686568874696850L, -815129381), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(14, null, failed);
            }
        }
        return (int) linked.get();
    }

    /**
     * Starting bound for closestPoint's search; an edge replaces vertex 0 only when its squared
     * distance is below this.
     */
    private static double startDistance() {
        LinkCell linked = LinkCell.cells.get(15);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(15,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                double.class, 8713621810531655308L, 1821868369), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(15, null, failed);
            }
        }
        return (double) linked.get();
    }

    private static double one() {
        LinkCell linked = LinkCell.cells.get(16);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(16,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                double.class, -8430636386069071668L, -129426527), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(16, null, failed);
            }
        }
        return (double) linked.get();
    }

    private static int resultSize() {
        LinkCell linked = LinkCell.cells.get(17);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(17,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                int.class, -5876926225331256576L, 432725101), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(17, null, failed);
            }
        }
        return (int) linked.get();
    }

    private static int minVertices() {
        LinkCell linked = LinkCell.cells.get(18);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(18,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                int.class, 5635499729262661212L, -1078353263), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(18, null, failed);
            }
        }
        return (int) linked.get();
    }

    /**
     * Uses the String-typed bootstrap handle from slot 20 and passes a String where the numeric
     * accessors pass a long.
     */
    private static String minVerticesMessage() {
        LinkCell linked = LinkCell.cells.get(19);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.stringBootstrapHandle();
                linked = LinkCell.keep(19,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                String.class, "", -284540187), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(19, null, failed);
            }
        }
        return (String) linked.get();
    }

    /**
     * Takes slot 21, after the string bootstrap handle; each slot must belong to one accessor, or
     * accessors would read each other's cached value.
     */
    private static int intervalSize() {
        LinkCell linked = LinkCell.cells.get(21);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(21,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                int.class, -2318234686918230980L, 1228080902), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(21, null, failed);
            }
        }
        return (int) linked.get();
    }

    /**
     * Holds one lazily resolved value or the LinkageError raised while resolving it; all accessors
     * share the static cells array, each at its own fixed slot.
     */
    private static final class LinkCell {
        /**
         * Twenty-two slots: 0, 2 to 19 and 21 for constants, 1 for the numeric bootstrap handle
         * and 20 for the string one.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        LinkCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(final int site, final Object value,
                             final LinkageError error) {
            // compareAndSet stores only the first cell for a slot, so racing threads all return
            // the same cell and a later value or error is dropped.
            cells.compareAndSet(site, null, new LinkCell(value, error));
            return cells.get(site);
        }

        Object get() {
            // A cached failure is thrown again on every call, so resolution is never retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Shape (Lookup, String, Class, long, int) returning Object, matching the arguments the
         * numeric accessors pass to constant.
         */
        private static MethodType bootstrapType() {
            final Class[] parameters = new Class[5];
            parameters[0] = MethodHandles.Lookup.class;
            parameters[1] = String.class;
            parameters[2] = Class.class;
            parameters[3] = long.class;
            parameters[4] = int.class;
            return MethodType.methodType(Object.class, parameters);
        }

        private static MethodHandle bootstrapHandle() {
            LinkCell linked = cells.get(1);
            if (linked == null) {
                try {
                    // Looks up the static method a on ConstantDecoder from this class with the
                    // type above; a reflective failure becomes a LinkageError cached in slot 1.
                    linked = keep(1, MethodHandles.lookup().findStatic(
                            ConstantDecoder.class, "a", bootstrapType()), null);
                } catch (final ReflectiveOperationException failed) {
                    linked = keep(1, null, failure(failed));
                } catch (final LinkageError failed) {
                    linked = keep(1, null, failed);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType stringBootstrapType() {
            final Class[] parameters = new Class[5];
            parameters[0] = MethodHandles.Lookup.class;
            parameters[1] = String.class;
            parameters[2] = Class.class;
            parameters[3] = String.class;
            parameters[4] = int.class;
            return MethodType.methodType(String.class, parameters);
        }

        private static MethodHandle stringBootstrapHandle() {
            LinkCell linked = cells.get(20);
            if (linked == null) {
                try {
                    linked = keep(20, MethodHandles.lookup().findStatic(
                            ConstantDecoder.class, "a", stringBootstrapType()), null);
                } catch (final ReflectiveOperationException failed) {
                    linked = keep(20, null, failure(failed));
                } catch (final LinkageError failed) {
                    linked = keep(20, null, failed);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Maps a reflective exception to a LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError; a cause that is already
         * a LinkageError is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException failed) {
            if (failed.getCause() instanceof LinkageError failure) return failure;
            LinkageError failure
                    = new IncompatibleClassChangeError(failed.getMessage());
            if (failed instanceof IllegalAccessException) {
                failure = new IllegalAccessError(failed.getMessage());
            }
            if (failed instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(failed.getMessage());
            }
            if (failed instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(failed.getMessage());
            }
            // The new error's cause is the original exception's cause when it has one, else the
            // exception itself.
            failure.initCause(
                    failed.getCause() == null ? failed : failed.getCause());
            return failure;
        }

        static Object constant(final MethodHandle bootstrap,
                               final Object... arguments) {
            try {
                // Rejects a handle that cannot take a Lookup as its first argument.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invokeWithArguments passes the arguments in order (lookup, name, requested type,
                // key values); the identity handle for arguments[2] converts the result to that
                // type, e.g. unboxing to double for double.class, before it is boxed again as
                // Object.
                return MethodHandles.identity(
                        (Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error failed) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw failed;
            } catch (final Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2]; the exceptions thrown for
         * a mismatch are not Errors, so they leave wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap,
                           final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error failed) {
                throw failed;
            } catch (final Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        /**
         * Throws any Throwable without declaring it: the cast to T is unchecked, so the object is
         * thrown as is and no RuntimeException is ever returned.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
