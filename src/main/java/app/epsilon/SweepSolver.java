package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

final class SweepSolver {
    private final Searcher world;
    private final ClipBounds motion;
    private final ItemRunner collisionTester;
    private final StepCounter tracer;
    /**
     * Keyed by identity, so a Mapper is resolved once per SpanPair instance. The solver is created
     * inside each sweep call, so the cache lasts only for that call.
     */
    private final Map shapeCache = new IdentityHashMap();

    private SweepSolver(Searcher world, ClipBounds motion, ItemRunner collisionTester, StepCounter tracer) {
        this.world = world;
        this.motion = motion;
        this.collisionTester = collisionTester;
        this.tracer = tracer;
    }

    /**
     * Spans are ranked by an estimated contact time. The earliest hit is found first, then
     * narrowed to a time, and finally every span reaching that time is collected.
     */
    static SweepResult sweep(Searcher searcher, List spans, ClipBounds motion, ItemRunner collisionTester, StepCounter tracer) {
        SweepSolver solver = new SweepSolver(searcher, motion, collisionTester, tracer);
        List weighted = new ArrayList(spans.size());

        for (SpanPair span : (List<SpanPair>)spans) {
            weighted.add(new RankedSpan(span, solver.timeOfContact(span)));
        }

        // hitAt and collectSteps stop at the first entry above their limit, so this ascending sort
        // must come before them.
        weighted.sort(Comparator.comparingDouble(RankedSpan::weight));
        QueryArgs first = solver.firstHit(weighted);
        if (first == null) {
            if (intConst0() == 0) {
                while (intConst1() != 0) {
                }
            }

            // No span produced any hit, so the result has no steps and no owners.
            return new SweepResult(List.of(), List.of());
        } else {
            double radius = solver.refineTime(weighted, first.radius());
            return solver.collectSteps(weighted, radius, first);
        }
    }

    /**
     * Returns the first span, in sorted order, whose unconstrained search finds a shape with at
     * least one hit. The radius is the smallest hit weight, starting from doubleConst2().
     */
    private QueryArgs firstHit(List list) {
        for (RankedSpan entry : (List<RankedSpan>)list) {
            SpanPair span = entry.item();
            Vec3 shape = RangeFinder.searchCached(this.world.bind(span.core()), span.core(), span.plan().player(), span.plan().list(), this.tracer);
            if (shape == null) {
                continue;
            }

            List hits = this.collisionTester.run(span, shape);
            if (hits.isEmpty()) {
                continue;
            }

            double best = doubleConst2();

            for (final BranchStep step : (List<BranchStep>)hits) {
                PredictionPlayer session = (PredictionPlayer)step.value();
                PathCost cost = session.entityCache;
                // A session's cached path cost takes precedence; without one, the weight is the
                // clamped distance from the motion to the session's position.
                double weight = cost != null ? cost.weight() : this.motion.clampOutside(this.motion.distanceTo(session.physics.posX, session.physics.posY, session.physics.posZ));
                best = Math.min(best, weight);
            }

            return new QueryArgs(span, shape, hits, best);
        }

        return null;
    }

    // Narrows the earliest contact time by searching over the bit pattern of the double.
    private double refineTime(List list, double time) {
        // The search runs on the raw long bits of doubles. Bit order matches value order only for
        // non-negative, non-NaN doubles, so both bounds must stay in that range.
        long timeBits = Double.doubleToLongBits(time);
        // getFirst needs a non-empty list; sweep only calls this after firstHit found a hit, which
        // guarantees one.
        long firstBits = Double.doubleToLongBits(((RankedSpan)list.getFirst()).weight());
        // Before the main search, one probe just below the known hit time either confirms it as
        // earliest or lowers the upper bound.
        if (firstBits < timeBits) {
            if (intConst3() == 0) {
                while (intConst1() != 0) {
                }
            }

            QueryArgs hit = this.hitAt(list, Double.longBitsToDouble(timeBits - longConst4()));
            if (hit == null) {
                if (intConst5() == 0) {
                    while (intConst3() != 0) {
                    }
                }

                // Nothing collides just below the given time, so it is already the earliest.
                return time;
            } else {
                // A hit can report a radius below the probe point, so the bound takes whichever is
                // lower.
                timeBits = Math.min(timeBits - longConst4(), Double.doubleToLongBits(hit.radius()));
                if (intConst5() == 0) {
                    while (intConst5() != 0) {
                    }
                }
            }
        } else {
            while (intConst5() != 0) {
            }
        }

        long step = longConst6();
        boolean first = true;

        // Invariant: timeBits is a time with a known hit, and firstBits is the lowest time not yet
        // ruled out. The loop ends when they meet.
        while (firstBits < timeBits) {
            // While the gap exceeds the step size, probe one step below the upper bound; otherwise
            // split the gap. This finds a hit close to the current bound quickly without many
            // probes near the bottom.
            long mid = timeBits - firstBits > step ? timeBits - step : firstBits + (timeBits - firstBits) / longConst7();
            QueryArgs hit = this.hitAt(list, Double.longBitsToDouble(mid));
            if (hit == null) {
                // A miss at mid rules out everything up to mid, so the lower bound moves just past
                // it.
                firstBits = mid + longConst8();
            } else {
                long hitBits = Double.doubleToLongBits(hit.radius());
                timeBits = Math.min(mid, hitBits);
                if (timeBits - firstBits > step) {
                    // Each hit while the gap is still wide doubles the step, capped at the gap, so
                    // the probes walk down faster.
                    step = Math.min(timeBits - firstBits, step << 1);
                }

                // Only the first time a hit reports a radius below its probe point, one extra
                // probe just below that radius either ends the search at once or lowers the bound
                // again.
                if (first && hitBits < mid && firstBits < timeBits) {
                    first = false;
                    QueryArgs check = this.hitAt(list, Double.longBitsToDouble(timeBits - longConst9()));
                    if (check == null) {
                        return Double.longBitsToDouble(timeBits);
                    }

                    timeBits = Math.min(timeBits - longConst9(), Double.doubleToLongBits(check.radius()));
                }
            }
        }

        return Double.longBitsToDouble(timeBits);
    }

    /**
     * Returns the first span, in ascending weight order, that collides at or before limit. The
     * scan stops at the first entry heavier than limit, which relies on the list being sorted.
     */
    private QueryArgs hitAt(List list, double limit) {
        for (RankedSpan entry : (List<RankedSpan>)list) {
            if (!(entry.weight() <= limit)) {
                break;
            }

            SpanPair span = entry.item();
            double floor = this.motion.floorAt(limit);
            BoundingBox2 box = this.solveBounds(span, floor);
            QueryArgs hit = box == null
                ? null
                : this.collideAt(
                    span, box, CurveBuilder.buildConstrainedCurve((Mapper)this.shapeCache.computeIfAbsent(span, (Function<SpanPair, Mapper>) s -> ShapeCollider.resolveTransform(s.core(), s.plan())), span.plan().player(), this.motion.component(0), this.motion.component(1), this.motion.component(intConst10()), floor), limit
                );
            if (hit != null) {
                return hit;
            }
        }

        return null;
    }

    /**
     * Searches again with the span's sources plus the given constraint. Only hits with weight at
     * or below limit are kept, and the radius is the smallest kept weight. Returns null when the
     * search finds no shape or no hit passes.
     */
    private QueryArgs collideAt(SpanPair span, BoundingBox2 box, Constraint constraint, double limit) {
        if (this.tracer != null) {
            if (intConst0() == 0) {
                while (intConst1() != 0) {
                }
            }

            // Counts one unit per original source, before the constraint is appended.
            this.tracer.addAz(span.plan().list().size());
            if (intConst0() == 0) {
                while (intConst3() != 0) {
                }
            }
        } else {
            while (intConst3() != 0) {
            }
        }

        // Copies the sources so that appending the constraint leaves the span's own source list
        // unchanged.
        List sources = new ArrayList(span.plan().list());
        sources.add(constraint);
        Vec3 shape = RangeFinder.searchCached(this.world.bind(span.core()), span.core(), box, sources, this.tracer);
        if (shape == null) {
            if (intConst1() == 0) {
                while (intConst3() != 0) {
                }
            }

            return null;
        } else {
            List items = new ArrayList(1);
            double radius = doubleConst2();

            for (final BranchStep step : (List<BranchStep>)this.collisionTester.run(span, shape)) {
                PredictionPlayer session = (PredictionPlayer)step.value();
                PathCost cost = session.entityCache;
                double w = cost != null ? cost.weight() : this.motion.clampOutside(this.motion.distanceTo(session.physics.posX, session.physics.posY, session.physics.posZ));
                if (w <= limit) {
                    items.add(step);
                    radius = Math.min(radius, w);
                }
            }

            if (items.isEmpty()) {
                if (intConst3() == 0) {
                    while (intConst0() != 0) {
                    }
                }

                while (intConst5() != 0) {
                }

                return null;
            } else {
                QueryArgs result = new QueryArgs(span, shape, items, radius);
                if (intConst5() == 0) {
                    while (intConst5() != 0) {
                    }
                }

                return result;
            }
        }
    }

    /**
     * Builds one RenderStep per span that collides by limit. Each distinct session becomes an
     * owner paired with the render steps that reached it.
     */
    private SweepResult collectSteps(List list, double limit, QueryArgs first) {
        double floor = this.motion.floorAt(limit);
        List steps = new ArrayList();
        List owners = new ArrayList();
        List groups = new ArrayList();
        DedupSet seen = new DedupSet();

        for (RankedSpan entry : (List<RankedSpan>)list) {
            if (!(entry.weight() <= limit)) {
                break;
            }

            SpanPair span = entry.item();
            BoundingBox2 box = this.solveBounds(span, floor);
            if (box == null) {
                continue;
            }

            Constraint constraint = CurveBuilder.buildConstrainedCurve(
                (Mapper)this.shapeCache.computeIfAbsent(span, (Function<SpanPair, Mapper>) s -> ShapeCollider.resolveTransform(s.core(), s.plan())),
                span.plan().player(),
                this.motion.component(0),
                this.motion.component(1),
                this.motion.component(intConst10()),
                floor
            );
            QueryArgs hit = this.collideAt(span, box, constraint, limit);
            // When the constrained search misses but this is the span that gave the first hit,
            // that hit is reused if its shape lies inside this box and constraint. That keeps the
            // earliest contact from dropping out of the result.
            if (hit == null && span == first.span() && first.radius() <= limit && overlaps(box, constraint, first.shape())) {
                hit = first;
            }

            if (hit == null) {
                continue;
            }

            RenderStep render = new RenderStep(span, box, constraint, this.motion, floor, hit.shape());
            steps.add(render);

            for (final BranchStep step : (List<BranchStep>)hit.items()) {
                PredictionPlayer session = (PredictionPlayer)step.value();
                PathCost cost = session.entityCache;
                double weight = cost != null ? cost.weight() : this.motion.clampOutside(this.motion.distanceTo(session.physics.posX, session.physics.posY, session.physics.posZ));
                if (weight > limit) {
                    continue;
                }

                // A return equal to intConst11() is treated as a first sighting. Any other value
                // is an index into groups, which stays parallel to owners.
                int index = seen.addEntry((PredictionPlayer)step.value());
                if (index == intConst11()) {
                    owners.add(step);
                    groups.add(new ArrayList(List.of(render)));
                    continue;
                }

                List group = (List)groups.get(index);

                boolean found = false;
                // The scan compares by identity, so a render step is listed at most once per
                // session; the tracer counts each comparison.
                for (final RenderStep existing : (List<RenderStep>)group) {
                    if (this.tracer != null) {
                        this.tracer.addAz(1);
                    }

                    if (existing == render) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    ((List)groups.get(index)).add(render);
                }
            }
        }

        List ownerGroups = new ArrayList(owners.size());

        // owners and groups grow together, so index i of one matches index i of the other.
        for (int i = 0; i < owners.size(); i++) {
            ownerGroups.add(new OwnerSteps((BranchStep)owners.get(i), (List)groups.get(i)));
        }

        return new SweepResult(steps, ownerGroups);
    }

    /**
     * True only when the shape lies inside the box on every axis, bounds inclusive, and the
     * constraint also contains it.
     */
    static boolean overlaps(BoundingBox2 box, Constraint constraint, Vec3 shape) {
        boolean result;
        if (box.min(0) <= shape.x()) {
            if (intConst5() == 0) {
                while (intConst5() != 0) {
                }
            }

            if (shape.x() <= box.max(0) && box.min(1) <= shape.y()) {
                if (intConst3() == 0) {
                    while (intConst3() != 0) {
                    }
                }

                if (shape.y() <= box.max(1) && box.min(intConst12()) <= shape.z()) {
                    if (intConst1() == 0) {
                        while (intConst3() != 0) {
                        }
                    }

                    if (shape.z() <= box.max(intConst10())) {
                        if (intConst0() == 0) {
                            while (intConst0() != 0) {
                            }
                        }

                        if (constraint.contains(shape)) {
                            if (intConst5() == 0) {
                                while (intConst1() != 0) {
                                }
                            }

                            result = true;

                            while (intConst0() != 0) {
                            }
                            return result;
                        }
                    }
                }
            }
        }

        result = false;
        if (intConst5() == 0) {
            while (intConst0() != 0) {
            }
        }

        return result;
    }

    /**
     * Estimates contact from the per-axis residuals between the span's bounds and the motion
     * components, combined with MathHelper.lengthSquared and clamped by the motion.
     */
    private double timeOfContact(SpanPair span) {
        double x = axisResidual((Mapper)this.shapeCache.computeIfAbsent(span, (Function<SpanPair, Mapper>) s -> ShapeCollider.resolveTransform(s.core(), s.plan())), span.plan().player(), 0, this.motion.component(0));
        double y = axisResidual((Mapper)this.shapeCache.computeIfAbsent(span, (Function<SpanPair, Mapper>) s -> ShapeCollider.resolveTransform(s.core(), s.plan())), span.plan().player(), 1, this.motion.component(1));
        int zAxis = intConst10();
        double z = axisResidual((Mapper)this.shapeCache.computeIfAbsent(span, (Function<SpanPair, Mapper>) s -> ShapeCollider.resolveTransform(s.core(), s.plan())), span.plan().player(), zAxis, this.motion.component(zAxis));
        return this.motion.clampOutside(MathHelper.lengthSquared(x, y, z));
    }

    /**
     * Shifts the mapper's range over the box's extent on one axis by limit. If the shifted
     * interval reaches down to doubleConst13() and up to doubleConst14(), doubleConst15() is
     * returned instead of a distance. Otherwise the result is the bound nearer zero, in absolute
     * value.
     */
    static double axisResidual(Mapper mapper, BoundingBox2 box, int axis, double limit) {
        Interval3 bounds = mapper.createKeyframe(axis, box.min(axis), box.max(axis)).position().subtract(Interval3.point(limit));
        if (bounds.lowerBound() <= doubleConst13()) {
            if (intConst5() == 0) {
                while (intConst0() != 0) {
                }
            }

            if (bounds.upperBound() >= doubleConst14()) {
                if (intConst3() == 0) {
                    while (intConst3() != 0) {
                    }
                }

                return doubleConst15();
            }
        }

        return Math.min(Math.abs(bounds.lowerBound()), Math.abs(bounds.upperBound()));
    }

    private BoundingBox2 solveBounds(SpanPair span, double limit) {
        BoundingBox2 box = span.plan().player();
        // Bisects on the bit pattern for the largest value whose square does not exceed limit.
        long low = longConst16();
        long high = Double.doubleToLongBits(doubleConst17());

        // Stops once the bit gap is at most longConst9(); low always satisfies the square test, so
        // edge never overshoots.
        while (high - low > longConst9()) {
            long mid = low + (high - low) / longConst18();
            double valueAt = Double.longBitsToDouble(mid);
            if (valueAt * valueAt <= limit) {
                low = mid;
            } else {
                high = mid;
            }
        }

        double edge = Double.longBitsToDouble(low);

        // Narrows axes 0 through intConst12() inclusive, one after another, with each axis working
        // on the box the previous one produced.
        for (int i = 0; i <= intConst12(); i++) {
            box = bisectAxis(
                (Mapper)this.shapeCache.computeIfAbsent(span, (Function<SpanPair, Mapper>) s -> ShapeCollider.resolveTransform(s.core(), s.plan())), box, i, this.motion.component(i), edge
            );
            // Any axis without a root makes the whole span infeasible at this limit.
            if (box == null) {
                return null;
            }
        }

        return box;
    }

    /**
     * Narrows one axis of the box to where the mapper's residual, minus offset, falls within
     * [-range, range].
     */
    static BoundingBox2 bisectAxis(Mapper mapper, BoundingBox2 box, int axis, double offset, double range) {
        // An inexact range gives nothing to solve, so the box is returned unchanged instead of
        // being narrowed.
        if (!mapper.createKeyframe(axis, box.min(axis), box.max(axis)).position().exact()) {
            if (intConst0() == 0) {
                while (intConst1() != 0) {
                }
            }

            return box;
        } else {
            double[] roots = Renderer.findRoot(t -> mapper.evaluate(axis, t).position(axis) - offset, -range, range, box.min(axis), box.max(axis));
            if (roots == null) {
                if (intConst5() == 0) {
                    while (intConst5() != 0) {
                    }
                }

                while (intConst0() != 0) {
                }

                return null;
            } else {
                // roots[0] and roots[1] become the new lower and upper bounds on this axis.
                BoundingBox2 result = box.withAxis(axis, roots[0], roots[1]);
                if (intConst3() == 0) {
                    while (intConst0() != 0) {
                    }
                }

                return result;
            }
        }
    }

    /**
     * Each of these getters resolves its value once through the bootstrap handle and caches it, or
     * the LinkageError, in its own cell.
     */
    private static int intConst0() {
        int result;
        int cellIndex = 0;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2711490825460319583L, 834043434
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (int)linked.get();
        return result;
    }

    /**
     * The bootstrap handle is resolved once and cached in cell 1. A reflective failure is stored
     * as a LinkageError, so every later getter fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        int cellIndex = 1;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType());
                linked = LinkCell.store(cellIndex, value, null);
            } catch (ReflectiveOperationException thrown) {
                linked = LinkCell.store(cellIndex, null, LinkCell.toError(thrown));
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Matches the five arguments every resolveConstant call passes: lookup, name, result type, a
     * long and an int.
     */
    private static MethodType bootstrapType() {
        Class[] parameterTypes = new Class[5];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = Class.class;
        parameterTypes[3] = long.class;
        parameterTypes[4] = int.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static int intConst1() {
        int result;
        int cellIndex = 2;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6797613565324215270L, -1742909449
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (int)linked.get();
        return result;
    }

    private static double doubleConst2() {
        double result;
        int cellIndex = 3;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 5721566495353474776L, 1026560100
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (double)linked.get();
        return result;
    }

    private static int intConst3() {
        int result;
        int cellIndex = 4;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 267246457487425761L, 54150413
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (int)linked.get();
        return result;
    }

    private static long longConst4() {
        long result;
        int cellIndex = 5;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 249564516171842390L, 1692079931
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (long)linked.get();
        return result;
    }

    private static int intConst5() {
        int result;
        int cellIndex = 6;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1007283304388136921L, 428405774
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (int)linked.get();
        return result;
    }

    private static long longConst6() {
        long result;
        int cellIndex = 7;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 3800817615362581472L, -525986286
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (long)linked.get();
        return result;
    }

    private static long longConst7() {
        long result;
        int cellIndex = 8;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 4648696428343825200L, -1594808614
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (long)linked.get();
        return result;
    }

    private static long longConst8() {
        long result;
        int cellIndex = 9;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -1372511520815697214L, 67564158
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (long)linked.get();
        return result;
    }

    private static long longConst9() {
        long result;
        int cellIndex = 10;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -1669335863878651133L, -121312573
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (long)linked.get();
        return result;
    }

    private static int intConst10() {
        int result;
        int cellIndex = 11;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 8574973830960932968L, 1456888832
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (int)linked.get();
        return result;
    }

    private static int intConst11() {
        int result;
        int cellIndex = 12;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3595195201079243545L, 2024372730
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (int)linked.get();
        return result;
    }

    private static int intConst12() {
        int result;
        int cellIndex = 13;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4248851510737115363L, -994930656
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (int)linked.get();
        return result;
    }

    private static double doubleConst13() {
        double result;
        int cellIndex = 14;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 3600377413566699033L, -287365243
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (double)linked.get();
        return result;
    }

    private static double doubleConst14() {
        double result;
        int cellIndex = 15;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -1285152653695789539L, 127840255
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (double)linked.get();
        return result;
    }

    private static double doubleConst15() {
        double result;
        int cellIndex = 16;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -3694584016555955262L, -1298194293
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (double)linked.get();
        return result;
    }

    private static long longConst16() {
        long result;
        int cellIndex = 17;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -9179447544447468542L, 834043434
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (long)linked.get();
        return result;
    }

    private static double doubleConst17() {
        double result;
        int cellIndex = 18;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 7624450828852196072L, -1692957900
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (double)linked.get();
        return result;
    }

    private static long longConst18() {
        long result;
        int cellIndex = 19;
        LinkCell linked = (LinkCell)LinkCell.cells.get(cellIndex);
        if (linked == null) {
            try {
                Object value = LinkCell.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -6131401634806491949L, -994930656
                );
                linked = LinkCell.store(cellIndex, value, null);
            } catch (LinkageError error) {
                linked = LinkCell.store(cellIndex, null, error);
            }
        }

        result = (long)linked.get();
        return result;
    }

    private static final class LinkCell {
        /**
         * One slot per cached lookup; the getters below use indices 0 through 19, so a new getter
         * needs a new index and a larger array.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(20);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell store(int cell, Object value, LinkageError error) {
            // compareAndSet means the first result stored for a cell wins, even under races; a
            // thread that loses gets the winner's cell back, so every caller of a cell sees the
            // same value or error.
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return (LinkCell)cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every later read, so a failed lookup is never
            // retried.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object resolveSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    // The returned CallSite's target type must equal the type in arguments[2];
                    // otherwise it is rejected.
                    if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object resolveConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap handle must take at least two parameters with a Lookup first; any
                // other shape is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // arguments[2] is the expected result type; passing the bootstrap result
                    // through an identity handle of that type makes a result of the wrong type
                    // fail here rather than at the caller's cast.
                    MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
                    Object constant = bootstrap.invokeWithArguments(arguments);
                    return identity.invoke(constant);
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toError(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the reflective exception is mapped
            // to the matching LinkageError subclass, with IncompatibleClassChangeError as the
            // fallback.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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

                Object cause;
                // The new error's cause is the original's cause when it has one, otherwise the
                // reflective exception itself.
                if (thrown.getCause() == null) {
                    cause = thrown;
                } else {
                    cause = thrown.getCause();
                }

                error.initCause((Throwable)cause);
                return error;
            }
        }

        /**
         * Throws any throwable without declaring it, because the cast to T is erased. The
         * RuntimeException return type only lets the call appear after a throw keyword.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
