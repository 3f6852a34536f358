/*
 * Tests points and axis-aligned boxes against a MeshData region turned by two chained plane
 * rotations, and computes the boxes and intervals such a region can occupy. A point is first
 * rotated in its y/z plane by (cosAngle, sinAngle), then in the plane of x and the second rotated
 * coordinate by (scaleU, scaleV). The results are checked against the surface's x, y and z ranges
 * and then mapped back through the Palette for each Constraint. Box methods do the same with
 * corner extremes or interval products, returning false as soon as a range or constraint rules the
 * region out. Numeric constants come from static accessors that resolve each value once through a
 * bootstrap method handle and cache it, or its linkage error, in a shared LinkageCell array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Every field is final and set only in the constructor, so an instance keeps one pair of rotations
 * for its whole life; the StepCounter is the one mutable object it touches.
 */
final class Translator implements Matcher {

    /**
     * Package-visible Palette used three ways: apply() for single points, point() to map local
     * coordinates back into world space, and displacers() to widen bounding boxes.
     */
    final Palette transform;
    private final MeshData surface;
    /**
     * First rotation pair, always applied to the (y, z) components of a point or box.
     */
    private final float cosAngle, sinAngle;
    /**
     * Used as the cosine/sine pair of the second rotation, applied to x and the first rotation's
     * second component in matches, matchesBox and boundingBox, and also handed to Palette.apply.
     */
    private final float scaleU, scaleV;
    /**
     * May be null; matches and matchesBox check for null and, when present, add one step for every
     * constraint they evaluate.
     */
    private final StepCounter progress;

    /**
     * Stores each argument as given, with no validation of the angle pairs or of null values other
     * than progress.
     */
    Translator(Palette transform, MeshData surface,
               float cosAngle, float sinAngle,
               float scaleU, float scaleV,
               StepCounter progress) {
        this.transform = transform;
        this.surface = surface;
        this.cosAngle = cosAngle;
        this.sinAngle = sinAngle;
        this.scaleU = scaleU;
        this.scaleV = scaleV;
        this.progress = progress;
    }

    /** Rotates (x, z) by the given cosine and sine and returns the first component. */
    static double projectU(double x, double z, float cosAngle, float sinAngle) {
        // With cosAngle 0 and sinAngle 1, the point (x 2, z 3) gives 2*0 + 3*1 = 3.
        return x * cosAngle + z * sinAngle;
    }

    /** Rotates (x, z) by the given cosine and sine and returns the second component. */
    static double projectV(double x, double z, float cosAngle, float sinAngle) {
        // With the same inputs, (x 2, z 3) gives 3*0 - 2*1 = -2, so together with projectU the
        // point (2, 3) maps to (3, -2).
        return z * cosAngle - x * sinAngle;
    }

    /** Apply the palette transform with this translator's angles to a point. */
    Vec3 transformPoint(Vec3 p) {
        // The result comes entirely from Palette.apply; this method only supplies the stored angle
        // and scale values.
        return transform.apply(p, cosAngle, sinAngle, scaleU, scaleV);
    }

    /** Wrap a grid so each sampled point passes through transformPoint. */
    ShapeFunction wrapSampler(ShapeFunction base) {
        // The lambda calls base.member on every sample rather than caching, so each lookup pays
        // for both the base grid and the transform.
        return (i, j, k, t) -> transformPoint(base.member(i, j, k, t));
    }

    /** Wrap a strip in a DelegatingSeries bound to this translator. */
    Sampler wrapFilter(Sampler filter) {
        // Builds a fresh DelegatingSeries on each call, bound to this translator and the given
        // filter.
        return new DelegatingSeries(this, filter);
    }

    /**
     * Rotates the box's y/z corners with the first pair, rotates the x extent against the second
     * rotated extremes with the second pair, then maps the low and high triples back through the
     * Palette and widens the result by every displacer.
     */
    final BoundingBox2 boundingBox(BoundingBox2 bounds) {
        // Rotate the box's y/z corners and track the extremes
        double uLow = doubleConstant0(), uHigh = doubleConstant1();
        double vLow = doubleConstant2(), vHigh = doubleConstant3();

        // The loop bound comes from intConstant4; bit 0 of the index picks the y end and the bit
        // tested by the intConstant5 mask picks the z end.
        for (int i = 0; i < intConstant4(); i++) {
            double x = (i & 1) == 0 ? bounds.minY() : bounds.maxY();
            double z = (i & intConstant5()) == 0 ? bounds.minZ() : bounds.maxZ();
            // Both rotated components are computed from the same corner so their extremes stay
            // paired.
            double uValue = projectU(x, z, cosAngle, sinAngle);
            double vValue = projectV(x, z, cosAngle, sinAngle);
            uLow = Math.min(uLow, uValue);
            uHigh = Math.max(uHigh, uValue);
            vLow = Math.min(vLow, vValue);
            vHigh = Math.max(vHigh, vValue);
        }

        // Rotate the x extent against the second rotated extremes
        double rLow = doubleConstant6(), rHigh = doubleConstant7();
        double gLow = doubleConstant8(), gHigh = doubleConstant9();
        for (int i = 0; i < intConstant10(); i++) {
            double uValue = (i & 1) == 0 ? bounds.minX() : bounds.maxX();
            // Only the v extremes feed this rotation, because the first rotation's u component is
            // not part of the second plane.
            double vValue = (i & intConstant11())    == 0 ? vLow : vHigh;
            double rValue = projectU(uValue, vValue, scaleU, scaleV);
            double gValue = projectV(uValue, vValue, scaleU, scaleV);
            rLow = Math.min(rLow, rValue);
            rHigh = Math.max(rHigh, rValue);
            gLow = Math.min(gLow, gValue);
            gHigh = Math.max(gHigh, gValue);
        }

        // Map the extremes back through the palette to get a box
        Vec3 result1 = transform.point(rLow,  uLow, gLow);
        Vec3 result2 = transform.point(rHigh, uHigh, gHigh);
        BoundingBox2 resultBox = new BoundingBox2(
                Math.min(result1.x(), result2.x()), Math.max(result1.x(), result2.x()),
                Math.min(result1.y(), result2.y()), Math.max(result1.y(), result2.y()),
                Math.min(result1.z(), result2.z()), Math.max(result1.z(), result2.z()));

        // Expand by each displacer's bounds
        for (Transform displacer : transform.displacers()) {
            resultBox = Palette.expand(resultBox, displacer);
        }
        return resultBox;
    }

    /**
     * Rotates the sample into local coordinates, tests the three axis ranges inclusively, then
     * maps the local point back through the Palette and asks each constraint in turn.
     */
    @Override
    public boolean matches(Vec3 sample) {
        // Rotate the sample into local coordinates so ranges and constraints can be tested
        double uValue = projectU(sample.y(), sample.z(), cosAngle, sinAngle);
        double vValue = projectV(sample.y(), sample.z(), cosAngle, sinAngle);
        // Second rotation takes sample x and the first rotation's v value, giving wValue and
        // heightValue.
        double wValue = projectU(sample.x(), vValue, scaleU, scaleV);
        double heightValue = projectV(sample.x(), vValue, scaleU, scaleV);

        // Reject points outside the axis ranges before going down to the constraints
        double[] uRange = surface.xRange();
        // A null range means that axis is unbounded. xRange is tested against wValue, yRange
        // against uValue and zRange against heightValue, matching the argument order later passed
        // to transform.point.
        boolean uInside = uRange == null || (uRange[0] <= wValue && wValue <= uRange[1]);
        double[] wRange = surface.yRange();
        boolean wInside = wRange == null || (wRange[0] <= uValue && uValue <= wRange[1]);
        double[] vRange = surface.zRange();
        boolean vInside = vRange == null || (vRange[0] <= heightValue && heightValue <= vRange[1]);
        // Range checks come first, so a point outside a range returns false without adding to
        // progress or calling any constraint.
        if (!uInside || !wInside || !vInside) {
            return false;
        }

        // Let each constraint reject the point
        Vec3 original = transform.point(wValue, uValue, heightValue);
        for (Constraint constraint : surface.constraints()) {
            // The step is counted before the test, so a rejecting constraint is still counted;
            // evaluation stops at the first rejection.
            if (progress != null) {
                progress.add(1);
            }
            if (!constraint.accepts(original)) {
                return false;
            }
        }
        // With no constraints, passing the range checks alone gives true.
        return true;
    }

    /**
     * Returns FALSE when the box cannot meet a range or a constraint, TRUE when its bounds lie
     * inside every range and every constraint returns TRUE, and null for a partial or undecided
     * overlap.
     */
    @Override
    public Boolean matchesBox(BoundingBox2 bounds) {
        double uLow = doubleConstant0(), uHigh = doubleConstant1();
        double vLow = doubleConstant2(), vHigh = doubleConstant3();
        for (int i = 0; i < intConstant4(); i++) {
            double x = (i & 1) == 0 ? bounds.minY() : bounds.maxY();
            double z = (i & intConstant5()) == 0 ? bounds.minZ() : bounds.maxZ();
            double uValue = projectU(x, z, cosAngle, sinAngle);
            double vValue = projectV(x, z, cosAngle, sinAngle);
            uLow = Math.min(uLow, uValue);
            uHigh = Math.max(uHigh, uValue);
            vLow = Math.min(vLow, vValue);
            vHigh = Math.max(vHigh, vValue);
        }
        // Same corner passes as boundingBox, but the second loop's bound comes from intConstant16.
        double rLow = doubleConstant6(), rHigh = doubleConstant7();
        double gLow = doubleConstant8(), gHigh = doubleConstant9();
        for (int i = 0; i < intConstant16(); i++) {
            double uValue = (i & 1) == 0 ? bounds.minX() : bounds.maxX();
            double vValue = (i & intConstant11())    == 0 ? vLow : vHigh;
            double rValue = projectU(uValue, vValue, scaleU, scaleV);
            double gValue = projectV(uValue, vValue, scaleU, scaleV);
            rLow = Math.min(rLow, rValue);
            rHigh = Math.max(rHigh, rValue);
            gLow = Math.min(gLow, gValue);
            gHigh = Math.max(gHigh, gValue);
        }

        // A range rejects only when the whole interval lies past one end; with xRange [0, 5] and
        // rLow 6, the test 5 < 6 returns false.
        double[] uRange = surface.xRange();
        if (uRange != null && (rHigh < uRange[0] || uRange[1] < rLow)) {
            return false;
        }
        double[] wRange = surface.yRange();
        if (wRange != null && (uHigh < wRange[0] || wRange[1] < uLow)) {
            return false;
        }
        double[] vRange = surface.zRange();
        if (vRange != null && (gHigh < vRange[0] || vRange[1] < gLow)) {
            return false;
        }

        // Only a box inside every range can be reported as a full match
        double[] aRange = surface.xRange();
        boolean allMatch = aRange == null || (aRange[0] <= rLow && rHigh <= aRange[1]);
        if (allMatch) {
            double[] bRange = surface.yRange();
            allMatch = bRange == null || (bRange[0] <= uLow && uHigh <= bRange[1]);
        }
        if (allMatch) {
            double[] cRange = surface.zRange();
            allMatch = cRange == null || (cRange[0] <= gLow && gHigh <= cRange[1]);
        }

        // Same two-corner mapping as boundingBox, giving a world-space box for the constraint
        // tests.
        Vec3 u0v0 = transform.point(rLow,  uLow, gLow);
        Vec3 u1v1 = transform.point(rHigh, uHigh, gHigh);
        BoundingBox2 xyzBox = new BoundingBox2(
                Math.min(u0v0.x(), u1v1.x()), Math.max(u0v0.x(), u1v1.x()),
                Math.min(u0v0.y(), u1v1.y()), Math.max(u0v0.y(), u1v1.y()),
                Math.min(u0v0.z(), u1v1.z()), Math.max(u0v0.z(), u1v1.z()));
        for (Constraint constraint : surface.constraints()) {
            if (progress != null) {
                progress.add(1);
            }
            // A null answer only downgrades the result to partial; the loop keeps going so a later
            // constraint can still return FALSE.
            Boolean result = constraint.acceptsBox(xyzBox);
            if (Boolean.FALSE.equals(result)) {
                return false;
            }
            if (result == null) {
                allMatch = false;
            }
        }
        // null rather than false tells the caller the box is neither fully in nor fully out.
        return allMatch ? Boolean.TRUE : null;
    }

    /**
     * Fills missing x and z ranges with [-limit, limit] and returns whatever
     * IntervalMath.computeIntervalPair gives for the first rotation pair, those ranges, the box's
     * x extent and [-limit, limit]; the y range is not consulted.
     */
    static double[] computeSpanLimits(MeshData s, float cosAngle, float sinAngle,
                                               BoundingBox2 box, double limit) {
        // Missing ranges default to [-limit, limit]
        double[] aRange = s.xRange();
        if (aRange == null) {
            // Only indices 0 and 1 are written, so the length from intConstant17 must be at least
            // two.
            aRange = new double[intConstant17()];
            aRange[0] = -limit; aRange[1] = limit;
        }
        double[] cRange = s.zRange();
        if (cRange == null) {
            // Same default as the x range, with its length taken from intConstant11.
            cRange = new double[intConstant11()];
            cRange[0] = -limit; cRange[1] = limit;
        }
        return IntervalMath.computeIntervalPair(cosAngle, sinAngle,
                aRange[0], aRange[1], cRange[0], cRange[1],
                box.minX(), box.maxX(), -limit, limit);
    }

    /**
     * Decides whether the box can reach the surface by bounding each local coordinate with
     * interval products and testing it against the matching range, rejecting at the first disjoint
     * stage. Survivors are narrowed to the ranges, mapped back through the Palette, and offered to
     * each constraint, with guard run before each one.
     */
    static boolean overlapsCell(Palette transform,
                                         MeshData surface,
                                         float cosAngle, float sinAngle,
                                         float scaleU, float scaleV,
                                         float tx, float ty,
                                         BoundingBox2 box,
                                         double[] uvRange,
                                         Runnable guard) {
        // Clip the box's x extent against the given range
        double xLow = Math.max(box.minX(), uvRange[0]);
        double xHigh = Math.min(box.maxX(), uvRange[1]);
        // An empty intersection means the box lies wholly outside the given x range.
        if (xLow > xHigh) {
            return false;
        }

        double yMin = box.minY();
        double yMax = box.maxY();
        double zMin = box.minZ();
        double zMax = box.maxZ();

        // Interval bounds of the local y coordinate
        double localYLow = Math.min(cosAngle >= floatConstant18() ? yMin * cosAngle : yMax * cosAngle,
                sinAngle >= floatConstant19() ? yMin * sinAngle : yMax * sinAngle)
                + Math.min(scaleU >= floatConstant20() ? zMin * scaleU : zMax * scaleU,
                scaleV >= floatConstant21() ? zMin * scaleV : zMax * scaleV);
        double localYHigh = Math.max(cosAngle >= floatConstant19() ? yMax * cosAngle : yMin * cosAngle,
                sinAngle >= floatConstant21() ? yMax * sinAngle : yMin * sinAngle)
                + Math.max(scaleU >= floatConstant21() ? zMax * scaleU : zMin * scaleU,
                scaleV >= floatConstant20() ? zMax * scaleV : zMin * scaleV);
        // A null yRange skips this rejection and leaves the bounds unclipped.
        double[] yRange = surface.yRange();
        if (yRange != null && (localYHigh < yRange[0] || yRange[1] < localYLow)) {
            return false;
        }

        // Interval bounds of the cross term, clipped against the given range
        double crossLow = Math.min(cosAngle >= floatConstant20() ? zMin * cosAngle : zMax * cosAngle,
                sinAngle >= floatConstant21() ? zMin * sinAngle : zMax * sinAngle)
                - Math.max(scaleU >= floatConstant21() ? yMax * scaleU : yMin * scaleU,
                scaleV >= floatConstant20() ? yMax * scaleV : yMin * scaleV);
        double crossHigh = Math.max(cosAngle >= floatConstant21() ? zMax * cosAngle : zMin * cosAngle,
                sinAngle >= floatConstant18() ? zMax * sinAngle : zMin * sinAngle)
                - Math.min(scaleU >= floatConstant19() ? yMin * scaleU : yMax * scaleU,
                scaleV >= floatConstant21() ? yMin * scaleV : yMax * scaleV);
        // The uvRange slots used here come from intConstant5 and intConstant22; a cross interval
        // that misses that pair ends the test.
        if (crossHigh < uvRange[intConstant5()] || uvRange[intConstant22()] < crossLow) {
            return false;
        }
        // Only the overlapping part of the cross interval feeds the later bounds, which keeps them
        // tighter.
        double crossClipLow = Math.max(crossLow, uvRange[intConstant5()]);
        double crossClipHigh = Math.min(crossHigh, uvRange[intConstant22()]);

        // Interval bounds of the local x coordinate
        double localXLow = Math.min(tx >= floatConstant21() ? xLow * tx : xHigh * tx,
                tx >= floatConstant18() ? xLow * tx : xHigh * tx)
                + Math.min(ty >= floatConstant18() ? crossClipLow * ty : crossClipHigh * ty,
                ty >= floatConstant19() ? crossClipLow * ty : crossClipHigh * ty);
        double localXHigh = Math.max(tx >= floatConstant20() ? xHigh * tx : xLow * tx,
                tx >= floatConstant20() ? xHigh * tx : xLow * tx)
                + Math.max(ty >= floatConstant19() ? crossClipHigh * ty : crossClipLow * ty,
                ty >= floatConstant20() ? crossClipHigh * ty : crossClipLow * ty);
        // A null xRange skips this rejection.
        double[] xRange = surface.xRange();
        if (xRange != null && (localXHigh < xRange[0] || xRange[1] < localXLow)) {
            return false;
        }

        // Interval bounds of the local z coordinate
        double localZLow = Math.min(tx >= floatConstant21() ? crossClipLow * tx : crossClipHigh * tx,
                tx >= floatConstant18() ? crossClipLow * tx : crossClipHigh * tx)
                - Math.max(ty >= floatConstant20() ? xHigh * ty : xLow * ty,
                ty >= floatConstant21() ? xHigh * ty : xLow * ty);
        double localZHigh = Math.max(tx >= floatConstant18() ? crossClipHigh * tx : crossClipLow * tx,
                tx >= floatConstant19() ? crossClipHigh * tx : crossClipLow * tx)
                - Math.min(ty >= floatConstant18() ? xLow * ty : xHigh * ty,
                ty >= floatConstant18() ? xLow * ty : xHigh * ty);
        // A null zRange skips this rejection.
        double[] zRange = surface.zRange();
        if (zRange != null && (localZHigh < zRange[0] || zRange[1] < localZLow)) {
            return false;
        }

        // Without constraints the range checks decide
        if (surface.constraints().isEmpty()) {
            return true;
        }

        // Narrow the bounds to the ranges and ask each constraint whether it could still reach the cell
        if (surface.yRange() != null) {
            localYLow = Math.max(localYLow, surface.yRange()[0]);
            localYHigh = Math.min(localYHigh, surface.yRange()[1]);
        }
        if (surface.xRange() != null) {
            localXLow = Math.max(localXLow, surface.xRange()[0]);
            localXHigh = Math.min(localXHigh, surface.xRange()[1]);
        }
        if (surface.zRange() != null) {
            localZLow = Math.max(localZLow, surface.zRange()[0]);
            localZHigh = Math.min(localZHigh, surface.zRange()[1]);
        }

        // Same two-corner mapping as boundingBox and matchesBox.
        Vec3 corner1 = transform.point(localXLow, localYLow, localZLow);
        Vec3 corner2 = transform.point(localXHigh, localYHigh, localZHigh);
        BoundingBox2 candidate = new BoundingBox2(
                Math.min(corner1.x(), corner2.x()), Math.max(corner1.x(), corner2.x()),
                Math.min(corner1.y(), corner2.y()), Math.max(corner1.y(), corner2.y()),
                Math.min(corner1.z(), corner2.z()), Math.max(corner1.z(), corner2.z()));

        for (Constraint constraint : surface.constraints()) {
            // guard runs once before every constraint, letting the caller act between steps; only
            // an explicit FALSE rejects, so null counts as possibly overlapping.
            guard.run();
            if (Boolean.FALSE.equals(constraint.acceptsBox(candidate))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clips the box to the region the rotated surface can reach and returns its bounds as an array
     * of [low, high] pairs, or null when IntervalMath finds no feasible interval or overlapsCell
     * rejects the reduced box.
     */
    static double[][] clipInterval(Palette transform,
                                            MeshData surface,
                                            float cosAngle, float sinAngle,
                                            float scaleU, float scaleV,
                                            float tx, float ty,
                                            BoundingBox2 box,
                                            double[] uvRange,
                                            double limit,
                                            Runnable guard) {
        // Missing ranges default to [-limit, limit]
        double[] aRange = surface.xRange();
        if (aRange == null) {
            aRange = new double[intConstant11()];
            aRange[0] = -limit; aRange[1] = limit;
        }
        double[] cRange = surface.yRange();
        if (cRange == null) {
            cRange = new double[intConstant5()];
            cRange[0] = -limit; cRange[1] = limit;
        }
        double[] dRange = surface.zRange();
        if (dRange == null) {
            dRange = new double[intConstant23()];
            dRange[0] = -limit; dRange[1] = limit;
        }

        // computeBox receives both rotation pairs, the y range, the uvRange slots selected by
        // intConstant23 and intConstant24, and the box's y/z extents; a null result ends the clip.
        double[] currentBounds = IntervalMath.computeBox(cosAngle, sinAngle, scaleU, scaleV,
                cRange[0], cRange[1], uvRange[intConstant23()], uvRange[intConstant24()],
                box.minY(), box.maxY(), box.minZ(), box.maxZ());
        if (currentBounds == null) {
            return null;
        }

        // Interval bounds of the rotated terms used to limit the cross range
        double tLow = currentBounds[intConstant17()];
        double tHigh = currentBounds[intConstant25()];
        // rLow/rHigh and gLow/gHigh bound the two rotated terms whose difference limits the cross
        // range.
        double rLow = Math.min(cosAngle >= floatConstant18() ? tLow * cosAngle : tHigh * cosAngle,
                sinAngle >= floatConstant18() ? tLow * sinAngle : tHigh * sinAngle);
        double uLow = currentBounds[intConstant23()];
        double uHigh = currentBounds[intConstant24()];
        double rHigh = Math.max(cosAngle >= floatConstant19() ? uHigh * cosAngle : uLow * cosAngle,
                sinAngle >= floatConstant19() ? uHigh * sinAngle : uLow * sinAngle);
        double bLow = currentBounds[0];
        double bHigh = currentBounds[1];
        double gLow = Math.min(scaleU >= floatConstant18() ? bLow * scaleU : bHigh * scaleU,
                scaleV >= floatConstant21() ? bLow * scaleV : bHigh * scaleV);
        double gHigh = Math.max(scaleU >= floatConstant18() ? bHigh * scaleU : bLow * scaleU,
                scaleV >= floatConstant19() ? bHigh * scaleV : bLow * scaleV);

        // The cross limits are intersected with rLow - gHigh and rHigh - gLow, the interval
        // difference; for r in [1, 3] and g in [0, 2] that gives [-1, 3].
        double[] clipped = IntervalMath.computeIntervalPair(tx, ty, aRange[0], aRange[1], dRange[0], dRange[1],
                uvRange[0], uvRange[1],
                Math.max(uvRange[intConstant5()], rLow - gHigh),
                Math.min(uvRange[intConstant22()], rHigh - gLow));
        if (clipped == null) {
            return null;
        }

        // Verify that the reduced box stays compatible with the constraints
        if (!surface.constraints().isEmpty() && !overlapsCell(transform, surface, cosAngle, sinAngle, scaleU, scaleV, tx, ty,
                new BoundingBox2(clipped[0], clipped[1], currentBounds[0], currentBounds[1],
                        currentBounds[intConstant5()], currentBounds[intConstant22()]),
                uvRange, guard)) {
            return null;
        }

        // Outer length comes from intConstant24. Slot 0 holds the clipped x pair, slot 1 holds the
        // first pair of currentBounds, and the slot at intConstant23 holds the pair read from the
        // intConstant5 and intConstant22 slots.
        double[][] newCurrentBounds = new double[intConstant24()][];
        newCurrentBounds[0] = new double[intConstant5()];
        newCurrentBounds[0][0] = clipped[0];
        newCurrentBounds[0][1] = clipped[1];

        newCurrentBounds[1] = new double[intConstant17()];
        newCurrentBounds[1][0] = currentBounds[0];
        newCurrentBounds[1][1] = currentBounds[1];

        int last = intConstant23();
        newCurrentBounds[last] = new double[intConstant11()];
        newCurrentBounds[last][0] = currentBounds[intConstant5()];
        newCurrentBounds[last][1] = currentBounds[intConstant22()];

        return newCurrentBounds;
    }

    /** Caches each linked constant, or the error from linking it, by cell index. */
    private static final class LinkageCell {
        /**
         * 27 slots, each owned by one accessor through its fixed cell index.
         */
        static final AtomicReferenceArray<LinkageCell> cells =
                new AtomicReferenceArray<>(27);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first store win, and reading back afterwards makes every
         * racing thread return that same cell even if it computed its own value or error.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call, so a failed link keeps failing the same way
         * instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and requires a CallSite whose target type equals args[2]. Errors pass
         * through unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or without Lookup first, then passes
         * its result through an identity handle of class args[2]. The invoke converts the returned
         * Object to that type, for example unboxing a Double for double.class, and a mismatch
         * surfaces as a wrapped BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception type picks the error,
         * with IncompatibleClassChangeError as the fallback, and the cause is set to the
         * underlying cause or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * The unchecked cast lets any Throwable escape without a throws clause; the declared
         * return value is never produced because the method always throws.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Resolves lazily on first call and then reads the cached cell. Two threads may both run the
     * bootstrap, but keep stores only one result; supplies the uLow seed in boundingBox and
     * matchesBox.
     */
    private static double doubleConstant0() {
        // 0
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // The lookup, a name, the target type and a long/int pair become the bootstrap's
                // arguments, matching bootstrapType.
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "a",
                        double.class,
                        -5757934000156450888L, 1259943716
);
                cell = LinkageCell.keep(0, value, null);
            } catch (LinkageError error) {
                // Caching the error means later calls rethrow it from cell.get() instead of
                // calling the bootstrap again.
                cell = LinkageCell.keep(0, null, error);
            }
        }
        // The cast unboxes the stored value; a cached error is thrown here instead.
        return (double) cell.get();
    }

    /**
     * Finds the static method a on Bootstraps with bootstrapType and caches the handle in cell 1.
     * Reflective failures are turned into linkage errors by LinkageCell.failure, so every constant
     * accessor fails the same way if the lookup fails.
     */
    private static MethodHandle bootstrapHandle() {
        // 1
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(Bootstraps.class, "a",
                        bootstrapType());
                cell = LinkageCell.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(failure));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Parameter list matches the arguments each accessor passes, and its leading Lookup satisfies
     * the shape check in LinkageCell.constant.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ps = {
            MethodHandles.Lookup.class,
            String.class,
            Class.class,
            long.class,
            int.class
        };
        return MethodType.methodType(Object.class, ps);
    }

    /**
     * Same lazy pattern, cached in cell 2; supplies the uHigh seed.
     */
    private static double doubleConstant1() {
        // 2
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "b",
                        double.class,
                        -3335560894276661095L, -1955340648
);
                cell = LinkageCell.keep(2, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        return (double) cell.get();
    }

    /**
     * Cached in cell 3; supplies the vLow seed.
     */
    private static double doubleConstant2() {
        // 3
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "c",
                        double.class,
                        -6964728027895561950L, -1813114926
);
                cell = LinkageCell.keep(3, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (double) cell.get();
    }

    /**
     * Cached in cell 4; supplies the vHigh seed.
     */
    private static double doubleConstant3() {
        // 4
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "d",
                        double.class,
                        -6988455561089550860L, -394598877
);
                cell = LinkageCell.keep(4, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        return (double) cell.get();
    }

    /**
     * Cached in cell 5; bound of the first corner loop in boundingBox and matchesBox.
     */
    private static int intConstant4() {
        // 5
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "d",
                        int.class,
                        700688523973816378L, 234970892
);
                cell = LinkageCell.keep(5, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Cached in cell 6; z-selection mask in the first corner loops, a uvRange and currentBounds
     * slot index, and several array lengths in clipInterval.
     */
    private static int intConstant5() {
        // 6
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "b",
                        int.class,
                        -2164045714392122773L, 1649578756
);
                cell = LinkageCell.keep(6, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Cached in cell 7; supplies the rLow seed.
     */
    private static double doubleConstant6() {
        // 7
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "d",
                        double.class,
                        -8222914243524679944L, -666458167
);
                cell = LinkageCell.keep(7, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        return (double) cell.get();
    }

    /**
     * Cached in cell 8; supplies the rHigh seed.
     */
    private static double doubleConstant7() {
        // 8
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "a",
                        double.class,
                        9134123350127368330L, 406707990
);
                cell = LinkageCell.keep(8, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        return (double) cell.get();
    }

    /**
     * Cached in cell 9; supplies the gLow seed.
     */
    private static double doubleConstant8() {
        // 9
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "b",
                        double.class,
                        6304806912222703069L, 1366619787
);
                cell = LinkageCell.keep(9, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(9, null, error);
            }
        }
        return (double) cell.get();
    }

    /**
     * Cached in cell 10; supplies the gHigh seed.
     */
    private static double doubleConstant9() {
        // 10
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "c",
                        double.class,
                        7634705019723256965L, 664032480
);
                cell = LinkageCell.keep(10, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(10, null, error);
            }
        }
        return (double) cell.get();
    }

    /**
     * Cached in cell 11; bound of the second corner loop in boundingBox only.
     */
    private static int intConstant10() {
        // 11
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "c",
                        int.class,
                        -8036519344830097946L, 213705387
);
                cell = LinkageCell.keep(11, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(11, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Cached in cell 12; v-selection mask in the second corner loops and the length of several
     * default range arrays.
     */
    private static int intConstant11() {
        // 12
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "a",
                        int.class,
                        5860617332734106499L, -1580985703
);
                cell = LinkageCell.keep(12, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(12, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Cached in cell 17; bound of the second corner loop in matchesBox.
     */
    private static int intConstant16() {
        // 17
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "a",
                        int.class,
                        4412233800377737401L, -1537415668
);
                cell = LinkageCell.keep(17, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(17, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Cached in cell 18; a default range array length, the tLow slot in clipInterval, and the
     * length of its second result pair.
     */
    private static int intConstant17() {
        // 18
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "c",
                        int.class,
                        -4215014067665497056L, 1359141851
);
                cell = LinkageCell.keep(18, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(18, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Cached in cell 19; one of the thresholds compared against rotation factors when picking
     * interval ends.
     */
    private static float floatConstant18() {
        // 19
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "a",
                        float.class,
                        4771712781190115491L, -1033705585
);
                cell = LinkageCell.keep(19, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(19, null, error);
            }
        }
        return (float) cell.get();
    }

    /**
     * Cached in cell 20; another threshold for picking interval ends.
     */
    private static float floatConstant19() {
        // 20
        LinkageCell cell = LinkageCell.cells.get(20);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "b",
                        float.class,
                        7426258277799081099L, -666964424
);
                cell = LinkageCell.keep(20, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(20, null, error);
            }
        }
        return (float) cell.get();
    }

    /**
     * Cached in cell 21; another threshold for picking interval ends.
     */
    private static float floatConstant20() {
        // 21
        LinkageCell cell = LinkageCell.cells.get(21);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "c",
                        float.class,
                        -3616737392966231688L, -1941678909
);
                cell = LinkageCell.keep(21, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(21, null, error);
            }
        }
        return (float) cell.get();
    }

    /**
     * Cached in cell 22; another threshold for picking interval ends.
     */
    private static float floatConstant21() {
        // 22
        LinkageCell cell = LinkageCell.cells.get(22);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "d",
                        float.class,
                        2794803028200977199L, 479278617
);
                cell = LinkageCell.keep(22, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(22, null, error);
            }
        }
        return (float) cell.get();
    }

    /**
     * Cached in cell 23; the upper uvRange slot for the cross term and a currentBounds slot index.
     */
    private static int intConstant22() {
        // 23
        LinkageCell cell = LinkageCell.cells.get(23);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "c",
                        int.class,
                        8969009322881667836L, -467453176
);
                cell = LinkageCell.keep(23, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(23, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Cached in cell 24; a default array length, a uvRange slot, the uLow slot, and the index of
     * the last result pair.
     */
    private static int intConstant23() {
        // 24
        LinkageCell cell = LinkageCell.cells.get(24);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "d",
                        int.class,
                        -6634905814577193373L, 1844343877
);
                cell = LinkageCell.keep(24, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(24, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Cached in cell 25; a uvRange slot, the uHigh slot, and the outer length of clipInterval's
     * result.
     */
    private static int intConstant24() {
        // 25
        LinkageCell cell = LinkageCell.cells.get(25);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "a",
                        int.class,
                        1816059942701551481L, 1120596471
);
                cell = LinkageCell.keep(25, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(25, null, error);
            }
        }
        return (int) cell.get();
    }

    /**
     * Cached in cell 26; the tHigh slot in clipInterval.
     */
    private static int intConstant25() {
        // 26
        LinkageCell cell = LinkageCell.cells.get(26);
        if (cell == null) {
            try {
                Object value = LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "d",
                        int.class,
                        -2136250990532362461L, 1871193766
);
                cell = LinkageCell.keep(26, value, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(26, null, error);
            }
        }
        return (int) cell.get();
    }

}
