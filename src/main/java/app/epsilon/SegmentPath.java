/*
 * Builds a path from pairs of floats and answers sample, corner and bounding-box queries on it.
 * fromPoints turns each (x1, z1) pair into a quantized Range, asks every Axis for its spans of it,
 * and sums their lengths; an index is then resolved by walking the spans in order. Each point is
 * rotated by (cos, sin), offset by the origin, scaled by scaleX * scaleY, shifted when mirrored,
 * and passed through the transforms in the order they were added. Many constants come from private
 * accessors that link once through a bootstrap handle and cache the value, or the linkage error,
 * in a shared AtomicReferenceArray.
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

/**
 * A path made of axis spans, rotated by (cos, sin) about an origin and then scaled.
 */
public record SegmentPath(List segments, long length, double originX, double originY, double cos, double sin,
                          float scaleX, double scaleY, boolean mirrored, double baseY,
                          List transforms) implements Series {

    public SegmentPath {
        // List.copyOf stores unmodifiable copies, so later changes to the caller's lists do not
        // reach this record; it throws NullPointerException for a null list or a null element.
        segments = List.copyOf(segments);
        transforms = List.copyOf(transforms);
    }

    /**
     * Returns null when any pair is rejected or no span results, so callers must check for null
     * before use.
     */
    public static SegmentPath fromPoints(float[] points, double originX, double originY, double cos, double sin,
                                         float scaleX, double scaleY, boolean mirrored, double baseY) {
        // The list only grows, so spanCapacity() affects allocation and never the result.
        List spans = new ArrayList<>(spanCapacity());
        // Starts the running total at indexBase(), the same base rangeAt uses for its first
        // segment start, so both count indices from one origin.
        long length = indexBase();
        // Reads the array two at a time; with an odd length the last float is ignored, so {1, 2,
        // 3} yields only the pair (1, 2).
        for (int i = 0; i + 1 < points.length; i += 2) {
            float x1 = points[i];
            float z1 = points[i + 1];
            // One non-finite or reversed pair, such as (5, 2), makes the whole call return null
            // instead of skipping that pair; the negated test also rejects NaN.
            if (!Float.isFinite(x1) || !Float.isFinite(z1) || !(x1 <= z1)) return null;
            Range range = new Range(BoxTransforms.quantize(x1), BoxTransforms.quantize(z1));
            if (Axis.isInvalid(range) || Axis.isUnsupported(range)) return null;
            for (Axis axis : Axis.values()) {
                // Each long[] from spansOf is read as {start, end}; spans are appended axis by
                // axis in Axis.values() order, and that order defines the index layout used by
                // writePoint and rangeAt.
                for (long[] span : (List<long[]>) axis.spansOf(range)) {
                    Span s = new Span(axis, span[0], span[1]);
                    spans.add(s);
                    // The total is the sum of every Span.length(); writePoint throws for any index
                    // at or past the point where these lengths run out.
                    length += s.length();
                }
            }
        }
        SegmentPath path;
        // An empty or one-element array never enters the loop and ends here with a null result.
        if (spans.isEmpty()) {
            if (branchGuard() == 0) {
                while (loopGuard() != 0) {
                }
            }
            path = null;
        } else {
            path = new SegmentPath(spans, length, originX, originY, cos, sin, scaleX, scaleY, mirrored, baseY,
                    List.of());
            // Both branches return the same path, so the guard value does not change the result.
            if (returnGuard() != 0) {
                return path;
            }
        }
        while (exitGuard() != 0) {
        }
        return path;
    }

    /**
     * Whether the rotated point for f lands exactly on (x, y).
     */
    public boolean hitsPoint(float f, double x, double y) {
        // The angle is f scaled by turnScale(); fx takes its sine and fy its cosine.
        float angle = f * turnScale();
        float fx = MathHelper.fastSin(angle);
        float fy = MathHelper.fastCos(angle);
        // Rotates (fy, fx) by (cos, sin) about the origin before scaling: with cos = 1, sin = 0,
        // origin (2, 3) and scaleX * scaleY = 3, px = (2 + fy) * 3.
        double _rx = originX + (cos * fy - sin * fx);
        // Scaling happens after the origin is added, so the origin is scaled too and a product of
        // zero collapses every point to zero before mirroring.
        double px = _rx * scaleX * scaleY;
        if (mirrored) {
            if (branchGuard() == 0) {
                while (branchGuard() != 0) {
                }
            }
            px += pointMirrorX();
        }
        double _ry = originY + (sin * fy + cos * fx);
        double py = _ry * scaleX * scaleY;
        if (mirrored) {
            if (branchGuard() == 0) {
                while (returnGuard() != 0) {
                }
            }
            py += pointMirrorZ();
            while (exitGuard() != 0) {
            }
        } else if (exitGuard() == 0) {
            while (exitGuard() != 0) {
            }
        }
        boolean hit = false;
        // Compares raw bit patterns, so only an exact match counts: 0.0 and -0.0 differ, and a NaN
        // matches a NaN with the same bits.
        if (Double.doubleToRawLongBits(px) == Double.doubleToRawLongBits(x)) {
            if (loopGuard() == 0) {
                while (loopGuard() != 0) {
                }
            }
            if (Double.doubleToRawLongBits(py) == Double.doubleToRawLongBits(y)) {
                if (returnGuard() == 0) {
                    while (returnGuard() != 0) {
                    }
                }
                hit = true;
            }
        }
        // Returning false here equals returning hit, since hit is false on this branch.
        if (!hit && branchGuard() != 0) {
            return false;
        }
        while (loopGuard() != 0) {
        }
        return hit;
    }

    public double[] getCorners() {
        // ex collects the extremes along x and ey those along the rotated second axis, filled by
        // foldExtrema for each span.
        RangeTracker ex = new RangeTracker();
        RangeTracker ey = new RangeTracker();
        // Rounds the path's heading, atan2(-sin, cos), to a whole number of cornerAngleStep()
        // units and passes that to foldExtrema.
        long targetAngle = Math.round(Math.atan2(-sin, cos) / cornerAngleStep());
        // Covers every span in full, unlike rangeAt, which clamps each span to a query window.
        for (Span s : (List<Span>) segments) {
            BoxTransforms.foldExtrema(s.origin(), s.start(), s.end(), cos, cos, 1, -sin, -sin, 1, targetAngle, ex, ey);
        }
        // Only four slots are written, so cornerCount() must be at least five for zUpperIndex() or
        // zIndex() to land anywhere other than 0 or 1 without overwriting the x values.
        double[] corners = new double[cornerCount()];
        // These corners get only the origin offset; unlike rangeAt they are not scaled, mirrored
        // or transformed.
        corners[0] = originX + ex.min;
        corners[1] = originX + ex.max;
        // The second axis is subtracted from originY, so its maximum gives the lower corner and
        // its minimum the upper one.
        corners[zIndex()] = originY - ey.max;
        corners[zUpperIndex()] = originY - ey.min;
        return corners;
    }

    @Override
    public long start() {
        return length;
    }

    @Override
    public long end() {
        return length;
    }

    @Override
    public int depth() {
        // Depth counts the transforms layered on by transform(), which adds one per call.
        return transforms.size();
    }

    @Override
    public Vec3 sampleAt(long i, StepCounter stats) {
        // A new buffer per call keeps concurrent calls from sharing scratch space; sampleSize()
        // must exceed both zSampleIndex() and the slots writePoint writes.
        double[] xy = new double[sampleSize()];
        writePoint(i, xy);
        return new Vec3(xy[0], xy[1], xy[zSampleIndex()]);
    }

    @Override
    public BlockReader reader(StepCounter stats) {
        // The reader writes into the caller's array and does not use stats.
        return (i, into) -> writePoint(i, into);
    }

    /**
     * Walks the spans in order, subtracting each length until the index falls inside one: with
     * span lengths 4 and 6 and i = 5, the first span is skipped, pos becomes 1, and the point is
     * read at start + 1 of the second span.
     */
    private void writePoint(long i, double[] into) {
        long pos = i;
        for (Span s : (List<Span>) segments) {
            long len = s.length();
            if (pos < len) {
                long p = s.start() + pos;
                float bx = s.origin().xAt(p);
                float by = s.origin().yAt(p);
                double x = originX + (cos * bx - sin * by);
                double px = x * scaleX * scaleY;
                into[0] = mirrored ? px + pointMirrorX() : px;
                // The height is always baseY before transforms; only the x and z slots depend on
                // the span.
                into[1] = baseY;
                int zSlot = zSampleIndex();
                // Same rotation as x, using the sine row: z = originY + sin * bx + cos * by.
                double z = originY + (sin * bx + cos * by);
                double pz = z * scaleX * scaleY;
                into[zSlot] = mirrored ? pz + sampleMirrorZ() : pz;
                // Transforms are applied in the order they were added, oldest first, and the
                // result is written back into the same buffer.
                if (!transforms.isEmpty()) {
                    Vec3 cur = new Vec3(into[0], into[1], into[zReadIndex()]);
                    for (Transform t : (List<Transform>) transforms) cur = t.apply(cur);
                    into[0] = cur.x();
                    into[1] = cur.y();
                    into[zIndex()] = cur.z();
                }
                return;
            }
            pos -= len;
        }
        // Reached only when i is at or past the sum of all span lengths.
        throw new IndexOutOfBoundsException(i);
    }

    @Override
    public long first() {
        return length;
    }

    @Override
    public BoundingBox2 collectRange(StepCounter stats) {
        // With stats present, the transform count is recorded before the box is computed; both
        // returns compute the same range.
        if (stats != null) {
            if (loopGuard() == 0) {
                while (loopGuard() != 0) {
                }
            }
            stats.addTransforms(transforms.size());
            if (returnGuard() != 0) {
                return rangeAt(rangeStart(), length - rangeEndGap(), stats);
            }
        }
        while (returnGuard() != 0) {
        }
        // Covers indices from rangeStart() up to length - rangeEndGap(); the upper bound is
        // inclusive in rangeAt.
        return rangeAt(rangeStart(), length - rangeEndGap(), stats);
    }

    @Override
    public BoundingBox2 rangeAt(long lo, long hi, StepCounter stats) {
        // A zero-width range becomes a degenerate box around the single sample at lo, including
        // its transformed height.
        if (lo == hi) {
            if (exitGuard() == 0) {
                while (returnGuard() != 0) {
                }
            }
            Vec3 p = sampleAt(lo, stats);
            return new BoundingBox2(p.x(), p.x(), p.y(), p.y(), p.z(), p.z());
        }
        // Fold the extrema of every span that overlaps [lo, hi].
        RangeTracker ex = new RangeTracker();
        RangeTracker ey = new RangeTracker();
        // Same heading quantization as getCorners but in rangeAngleStep() units, so the two
        // methods can round differently.
        long targetAngle = Math.round(Math.atan2(-sin, cos) / rangeAngleStep());
        long segStart = indexBase();
        for (Span s : (List<Span>) segments) {
            long segEnd = segStart + s.length();
            // A span counts when it starts at or before hi and ends after lo, so hi is inclusive:
            // a span covering 10..14 is folded for lo = 14, hi = 20 but not for lo = 15.
            if (segEnd > lo && segStart <= hi) {
                // Clamps the window to the span: the start offset is at least indexBase(), and the
                // end offset is at most the span length minus spanEndGap(), both shifted by the
                // span's own start.
                long a0 = s.start() + Math.max(indexBase(), lo - segStart);
                long b0 = s.start() + Math.min(s.length() - spanEndGap(), hi - segStart);
                BoxTransforms.foldExtrema(s.origin(), a0, b0, cos, cos, 1, -sin, -sin, 1, targetAngle, ex, ey);
            }
            segStart = segEnd;
        }
        // ex.counter is reported only when the caller supplied stats.
        if (stats != null) stats.addCount(ex.counter);
        // Each of the four edges is scaled and then offset on its own, so the sorting below is
        // still needed.
        double pxMin = (originX + ex.min) * scaleX * scaleY;
        if (mirrored) {
            pxMin += boxMirrorX();
            while (branchGuard() != 0) {
            }
        } else if (branchGuard() == 0) {
            while (branchGuard() != 0) {
            }
        }
        double pxMax = (originX + ex.max) * scaleX * scaleY;
        if (mirrored) {
            pxMax += pointMirrorZ();
            while (branchGuard() != 0) {
            }
        } else if (exitGuard() == 0) {
            while (branchGuard() != 0) {
            }
        }
        double pzMin = (originY - ey.max) * scaleX * scaleY;
        if (mirrored) {
            if (loopGuard() == 0) {
                while (branchGuard() != 0) {
                }
            }
            pzMin += pointMirrorX();
            while (loopGuard() != 0) {
            }
        } else if (exitGuard() == 0) {
            while (loopGuard() != 0) {
            }
        }
        double pzMax = (originY - ey.min) * scaleX * scaleY;
        if (mirrored) {
            pzMax += sampleMirrorZ();
            while (loopGuard() != 0) {
            }
        } else if (returnGuard() == 0) {
            while (loopGuard() != 0) {
            }
        }
        // Sorting each pair keeps min at most max when scaleX * scaleY is negative or the offsets
        // swap the order; the height range is flat at baseY.
        BoundingBox2 box = new BoundingBox2(
                Math.min(pxMin, pxMax), Math.max(pxMin, pxMax),
                baseY, baseY,
                Math.min(pzMin, pzMax), Math.max(pzMin, pzMax));
        // Each transform maps the whole box in turn, in the same order writePoint applies them to
        // points.
        for (Transform t : (List<Transform>) transforms) box = BoxTransforms.transformBox(box, t);
        return box;
    }

    @Override
    public Either cursor() {
        return null;
    }

    @Override
    public float valueAt(long i, StepCounter stats) {
        // This path has no scalar values, so both value accessors always throw.
        throw new UnsupportedOperationException(singleValueMessage());
    }

    @Override
    public float[] valuesAt(long lo, long hi, StepCounter stats) {
        throw new UnsupportedOperationException(valuesMessage());
    }

    @Override
    public SegmentPath transform(Transform t) {
        List list = new ArrayList<>(transforms.size() + 1);
        list.addAll(transforms);
        list.add(t);
        return new SegmentPath(segments, length, originX, originY, cos, sin,
                scaleX, scaleY, mirrored, baseY, list);
    }

    /**
     * Supplies the starting capacity of the span list in fromPoints, read from cell 0.
     */
    private static int spanCapacity() {
        // Each accessor owns one fixed cell; on a miss it links the constant, stores the value or
        // error, and every later call reuses what was stored.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1851737520564650596L,
                        -320126428), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds the static method a on Bootstraps with type (Lookup, String, Class, long, int)Object;
     * the handle is stored in cell 1 and shared by every numeric accessor.
     */
    private static MethodHandle numberBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError before being stored, so
                // callers only see unchecked errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shared base index: the starting length in fromPoints, the first segment start in rangeAt and
     * the lower clamp of each span window.
     */
    private static long indexBase() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -6342199783158428043L,
                        -615477188), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    // Guards for the spin loops: each loop ends once its guard reads zero.
    private static int branchGuard() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -4456130683091197369L,
                        1001827375), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 3408083719432985439L,
                        -445853185), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int returnGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 2544852218249834691L,
                        400469401), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 6023201460198237119L,
                        -615477188), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Multiplier turning the hitsPoint parameter into an angle.
     */
    private static float turnScale() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -1307939645876795406L,
                        1982631732), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Offset added to x when mirrored in hitsPoint and writePoint; rangeAt adds it to the lower z
     * edge.
     */
    private static double pointMirrorX() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -1992282678436048311L,
                        -839642517), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double pointMirrorZ() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -7985329003268331935L,
                        -342395016), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double cornerAngleStep() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 4172057352838856317L,
                        1965847727), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Length of the array returned by getCorners.
     */
    private static int cornerCount() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1187195234664445743L,
                        -1389190045), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int zIndex() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 1303648222958456825L,
                        -1937421090), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int zUpperIndex() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 4779677865986559958L,
                        2030087123), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Length of the buffer created by sampleAt.
     */
    private static int sampleSize() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 7811156777916726633L,
                        1500101866), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int zSampleIndex() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 8824506011311474184L,
                        -682778069), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double sampleMirrorZ() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -1684336557253878170L,
                        1805076661), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot read back as z before transforms run in writePoint.
     */
    private static int zReadIndex() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -5529115323102411559L,
                        -974649311), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Lower index of the full range used by collectRange.
     */
    private static long rangeStart() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -6016069251473917912L,
                        1001827375), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long rangeEndGap() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 256016840417781513L,
                        -2019671462), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (long) linked.get();
    }

    private static double rangeAngleStep() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -6671285203657027638L,
                        2018783827), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (double) linked.get();
    }

    private static long spanEndGap() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -1173254103007543409L,
                        2139283683), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (long) linked.get();
    }

    private static double boxMirrorX() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -5096151140377822587L,
                        1323904230), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Links through the string bootstrap rather than the numeric one, and its result is the
     * message of the exception thrown by valueAt.
     */
    private static String singleValueMessage() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -2090252969), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same lookup as numberBootstrap, but for a method of type (Lookup, String, Class, String,
     * int)String, stored in cell 24.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, MethodHandles.lookup().findStatic(Bootstraps.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(24, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Message for the exception thrown by valuesAt.
     */
    private static String valuesMessage() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1400602798), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Links each constant once and keeps its value or its linkage failure.
     */
    private static final class Linkage {
        /**
         * Holds 26 cells, one for each accessor index 0 through 25; an empty cell means not yet
         * linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(26);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compareAndSet keeps whichever Linkage is stored first, so when two threads link the
         * same cell both return the same stored entry and the later result is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on each call rather than relinking, so a cell that failed
         * once keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals arguments[2];
         * any other result becomes ClassCastException or WrongMethodTypeException.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Errors thrown inside the try pass through unchanged; any other Throwable is
                // wrapped in BootstrapMethodError.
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
                // Requires a bootstrap with at least two parameters whose first is a Lookup, as a
                // constant bootstrap must have.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for arguments[2] converts the result to that class, so a
                // boxed value of the wrong type fails with ClassCastException and is reported as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause as it is; otherwise chooses the error matching the exception
         * type, with IncompatibleClassChangeError as the default.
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
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Because T is erased, the cast never checks anything, so any Throwable, checked or not,
         * is thrown without a throws clause; the declared return type only lets callers write
         * throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
