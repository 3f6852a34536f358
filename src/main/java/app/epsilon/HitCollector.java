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
 * Gathers hits for a batch of queries into one list that grows across queries. The keys list only
 * removes duplicates within the current query.
 */
final class HitCollector implements Plotter {
    private final int limit;
    private final HitFilter filter;
    private final StepCounter tracker;
    private final List<Hit> hits = new ArrayList<>();
    /**
     * The capacity is resolved once through the cached bootstrap constant. Later instances reuse
     * cell 0.
     */
    private final List<HitKey> keys = new ArrayList<>(keyCapacity());

    private SpriteState lastTarget;
    private Boolean cachedCulledMatch;
    private Boolean cachedMatch;
    private MoveContext current;
    private boolean exact;
    private boolean reversed;
    private boolean fastPath;
    private boolean finished;

    private HitCollector(int limit, HitFilter filter, StepCounter tracker) {
        this.limit = limit;
        this.filter = filter;
        this.tracker = tracker;
    }

    /**
     * Queries run in order. A query that already carries a collision result adds that point and
     * skips the search. Collection stops after the query during which the limit was reached.
     */
    static List<Hit> collect(
            Searcher searcher,
            List<MoveContext> queries,
            int limit,
            HitFilter map,
            HitFilter predicate,
            StepCounter tracker
    ) {
        // map filters every point that is added. predicate only decides whether a query is
        // searched at all.
        HitCollector collector = new HitCollector(limit, map, tracker);
        for (MoveContext query : queries) {
            collector.beginQuery(query);
            Vec3 loaded = query.getCollisionResult();
            if (loaded != null) {
                collector.addHit(loaded);
            } else if (collector.matches(query, predicate)) {
                searcher.bind(query.entityState()).find(
                        query.createQuery(),
                        query.stepping() ? Context.STEPPING : Context.DIRECT,
                        collector
                );
            }
            if (collector.limitReached()) {
                break;
            }
        }
        // The collector's own list is returned, not a copy.
        return collector.hits;
    }

    private boolean matches(MoveContext query, HitFilter predicate) {
        SpriteState body = query.entityState();
        // A null body, or one with parts that is not solid, is checked again on every call and
        // never cached.
        if (body == null || body.bodyRef().getLength() > 0 && !body.bodyRef().isTerminal()) {
            return predicate.run(query, query.worldView().result()).stream().anyMatch(match -> match.isRestricted());
        }
        // The cache is keyed by body identity, so only consecutive queries on the same body object
        // reuse a result.
        if (body != lastTarget) {
            lastTarget = body;
            cachedCulledMatch = null;
            cachedMatch = null;
        }
        boolean culledContext = query.worldView().flags().sneaking();
        // Culled and unculled views can disagree, so each keeps its own cached result.
        Boolean cached = culledContext
                ? cachedCulledMatch
                : cachedMatch;
        if (cached != null) {
            return cached;
        }
        boolean result = predicate.run(query, query.worldView().result()).stream().anyMatch(match -> match.isRestricted());
        if (culledContext) {
            cachedCulledMatch = result;
        } else {
            cachedMatch = result;
        }
        return result;
    }

    /**
     * Resets all per-query state. Hits are kept, so earlier results stay in the list.
     */
    private void beginQuery(MoveContext query) {
        current = query;
        fastPath = query.hasCollision();
        exact = query.stepping();
        reversed = query.settings() == Kind.REVERSED;
        // Without this reset, a finished flag from the previous query would stop this one at once.
        finished = false;
        keys.clear();
    }

    @Override
    public void pushSegment(ShapeFunction grid, Axis first, long firstOuter, long firstInner, Axis second, long secondOuter, long secondInner) {
        int steps = 0;
        for (long i = firstOuter; i <= firstInner; i += segmentOuterStep()) {
            if (isActive()) {
                break;
            }
            float firstPosition = first.firstAt(i);
            float secondPosition = first.secondAt(i);
            // When exact and the grid is closed, the inner range collapses to secondOuter, so each
            // outer position yields one point.
            long scan = exact
                    ? grid.isClosed() ? secondOuter : secondInner
                    : secondInner;
            for (long j = secondOuter; j <= scan && !isActive(); j += segmentInnerStep()) {
                steps++;
                addHit(grid.member(
                        firstPosition,
                        secondPosition,
                        second.firstAt(j),
                        second.secondAt(j)
                ));
            }
        }
        // The cast widens before multiplying, so large counts cannot overflow int. For example, 3
        // inner steps at priority 4 add 12.
        tracker.addWork((long) steps * grid.priority());
    }

    @Override
    public void pushFlat(ShapeFunction grid, Axis surface, long firstOuter, long firstInner, float value) {
        int steps = 0;
        for (long i = firstOuter; i <= firstInner && !isActive(); i += flatStep()) {
            steps++;
            addHit(grid.member(
                    surface.firstAt(i),
                    surface.secondAt(i),
                    value,
                    value
            ));
        }
        tracker.addWork((long) steps * grid.priority());
    }

    @Override
    public void accumulate(Sampler line, long firstOuter, long firstInner) {
        int steps = 0;
        // A range of more than one point first costs one bounds lookup, counted as a step.
        if (firstOuter < firstInner) {
            steps++;
            BoundingBox2 bounds = line.boundsAt(firstOuter, firstInner, tracker);
            // A degenerate range only needs its first point
            if (sameBounds(bounds)) {
                // For example, a degenerate range 0..5 visits only edge 0 and records 2 steps.
                firstInner = firstOuter;
            }
        }
        for (long edge = firstOuter; edge <= firstInner && !isActive(); edge += stripStep()) {
            steps++;
            addHit(line.pointAt(edge, tracker));
        }
        tracker.addWork((long) steps * line.priority());
    }

    @Override
    public boolean accepts(BoundingBox2 bounds) {
        // This is true only when a recorded hit of this query already sits at the min corner of
        // the bounds. It is false when nothing has been recorded yet.
        if (keys.isEmpty() || !sameBounds(bounds)) {
            return false;
        }
        // On exact or reversed axes, a fixed resolved key replaces the coordinate.
        long key0 = exact
                ? lockedBoundsX()
                : Double.doubleToRawLongBits(bounds.minX());
        long key1 = reversed
                ? lockedAxisKey()
                : Double.doubleToRawLongBits(bounds.minY());
        long key2 = exact
                ? lockedBoundsZ()
                : Double.doubleToRawLongBits(bounds.minZ());
        for (HitKey existing : keys) {
            if (existing.xBits() == key0 && existing.yBits() == key1 && existing.zBits() == key2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Axes locked by exact (x, z) or reversed (y) are ignored. The others compare raw bits, so 0.0
     * and -0.0 count as different.
     */
    private boolean sameBounds(BoundingBox2 bounds) {
        return (exact || Double.doubleToRawLongBits(bounds.minX()) == Double.doubleToRawLongBits(bounds.maxX()))
                && (reversed || Double.doubleToRawLongBits(bounds.minY()) == Double.doubleToRawLongBits(bounds.maxY()))
                && (exact || Double.doubleToRawLongBits(bounds.minZ()) == Double.doubleToRawLongBits(bounds.maxZ()));
    }

    @Override
    public boolean isActive() {
        // The limit or a finished query both stop the current search.
        return hits.size() >= limit || finished;
    }

    @Override
    public void close() {
        tracker.flush();
    }

    @Override
    public StepCounter world() {
        return tracker;
    }

    /**
     * This ignores finished, so ending one query does not end the batch.
     */
    private boolean limitReached() {
        return hits.size() >= limit;
    }

    private void addHit(Vec3 point) {
        // The point is counted before the duplicate check, so repeated points still count.
        tracker.countPoint(1);
        long key0 = exact
                ? lockedAxisKey()
                : Double.doubleToRawLongBits(point.x());
        long key1 = reversed
                ? lockedPointKey()
                : Double.doubleToRawLongBits(point.y());
        long key2 = exact
                ? lockedPointKey()
                : Double.doubleToRawLongBits(point.z());
        boolean duplicate = false;
        // This is a linear scan, since keys holds only this query's recorded hits.
        for (HitKey key : keys) {
            if (key.xBits() == key0 && key.yBits() == key1 && key.zBits() == key2) {
                duplicate = true;
                break;
            }
        }
        if (duplicate) {
            return;
        }
        List<Binding> matches = new ArrayList<>(1);
        for (Binding match : filter.run(current, point)) {
            // Only restricted bindings are kept. A point with none is dropped and its key is not
            // recorded.
            if (match.isRestricted()) {
                matches.add(match);
            }
        }
        if (!matches.isEmpty()) {
            hits.add(new Hit(point, matches));
            keys.add(new HitKey(key0, key1, key2));
        }
        // This runs after dropped points too, but not after duplicates. Fast-path queries, and
        // queries that are both exact and reversed, stop after their first non-duplicate point.
        finished = fastPath || exact && reversed;
    }

    // Constants are resolved lazily through the bootstrap method and cached per cell
    private static int keyCapacity() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8618008861521311907L,
                        -656911942), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 caches the bootstrap handle, or the failure from looking it up.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This must match the argument list passed to constant: lookup, name, type, long, int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static long segmentOuterStep() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -7611172882262817968L,
                        871914090), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long segmentInnerStep() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 4686122093148913346L,
                        570227964), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long flatStep() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -5749220436035267305L,
                        1412822477), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long stripStep() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 9081390471363560768L,
                        2097189829), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long lockedBoundsX() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 5072826626324327675L,
                        -1422338639), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long lockedAxisKey() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 6074488522576064511L,
                        -923976654), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long lockedBoundsZ() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -4805226198679294637L,
                        724062961), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long lockedPointKey() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -4168382074151849948L,
                        -877716280), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Each cell is written at most once. A cached error is rethrown by every later get.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins. A value computed by a racing thread is discarded in favour of
            // the stored one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected type, so the produced call site must target exactly
                // that type.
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
                // The bootstrap must take a Lookup first, with at least one more parameter.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invoking through an identity handle of the requested type converts the result,
                // unboxing it for primitives. A mismatch surfaces as a BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // This is the default. Later checks replace it for the more specific exception kinds.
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
            // The underlying cause is preferred when there is one.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
