/*
 * Finds the first member a Searcher reports over a bounding box and change stack: search runs the
 * walk with a RangeFinder, which keeps the first member pushed and ignores every later push once
 * match is set. searchCached first asks a SpriteState for a pivot and only runs search when that
 * returns null, and searchWhere hands the same walk to a RangeCollector so a predicate decides
 * when to stop. Each push that stores a match charges the grid's or strip's priority to the sink
 * if one is present. The many guard checks read int constants that are linked on first use and
 * cached per slot in this class's own LinkageCell; they only choose whether to loop or return and
 * change neither match nor the sink.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

/// Keeps the first member reported to it and ignores all later ones.
final class RangeFinder implements Plotter {
    private final StepCounter sink;
    /**
     * Null until the first push with a non-empty range; it stays fixed after that.
     */
    private Vec3 match;

    /**
     * Instances are made only by search, so each walk gets a fresh finder with match null.
     */
    private RangeFinder(StepCounter sink) { this.sink = sink; }

    /**
     * sink may be null: the push methods and close check for that before using it.
     */
    static Vec3 search(Searcher searcher, BoundingBox2 box, List<BlockChange> stack, StepCounter sink) {
        RangeFinder finder = new RangeFinder(sink);
        searcher.find(PointSet.fromSource(box, stack), Context.ROOT, finder);
        // Null when the searcher reported no member with a non-empty range.
        return finder.match;
    }

    static Vec3 searchCached(Searcher searcher, SpriteState cache, BoundingBox2 box, List<BlockChange> stack,
                             StepCounter sink) {
        // A non-null pivot from the cache is returned without running the searcher, so nothing is
        // charged to the sink on that path.
        Vec3 cached = cache.findPivotIn(box, stack);
        Vec3 result;
        if (cached != null) {
            if (entryGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) break;
                }
            }
            result = cached;
        } else {
            // Only on a cache miss; the result may still be null if the walk finds nothing.
            result = search(searcher, box, stack, sink);
            // Both exits return the same result: this early return or the one after the guard loop
            // below.
            if (branchGuard() != 0) return result;
        }
        while (true) {
            if (exitGuard() == 0) break;
        }
        return result;
    }

    /// Tests members with the predicate until it rejects one, recording how many were tested.
    static void searchWhere(Searcher searcher, BoundingBox2 box, List<BlockChange> stack, Predicate<Vec3> predicate,
                            StepCounter sink) {
        // Runs the walk with a RangeCollector, so the predicate sees members in turn and the sink
        // receives visit counts as well as work.
        searcher.find(PointSet.fromSource(box, stack), Context.ROOT, new RangeCollector(predicate, sink));
    }

    @Override
    public void pushSegment(ShapeFunction grid, Axis xAxis, long xLo, long xHi, Axis yAxis, long yLo, long yHi) {
        // Once a member is kept, later pushes do nothing and charge nothing.
        if (match != null) return;
        if (entryGuard() == 0) {
            while (true) {
                if (entryGuard() == 0) break;
            }
        }
        // An empty range on either axis gives no member, so match stays null and the walk can go
        // on to the next push.
        if (xLo > xHi) return;
        if (branchGuard() == 0) {
            while (true) {
                if (branchGuard() == 0) break;
            }
        }
        if (yLo > yHi) return;
        if (loopGuard() == 0) {
            while (true) {
                if (entryGuard() == 0) break;
            }
        }
        // Takes only the lowest corner of the range, at xLo and yLo.
        match = grid.member(xAxis.first(xLo), xAxis.second(xLo),
                yAxis.first(yLo), yAxis.second(yLo));
        int priority = grid.priority();
        // Only work is charged, never visits, and only for the push that sets match.
        if (sink != null) {
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) break;
                }
            }
            // Charges the grid's priority once, whatever the size of the range.
            sink.addWork(priority);
            if (exitGuard() != 0) return;
        }
        while (true) {
            if (exitGuard() == 0) return;
        }
    }

    @Override
    public void pushFlat(ShapeFunction grid, Axis axis, long lo, long hi, float fixed) {
        if (match != null) return;
        if (loopGuard() == 0) {
            while (true) {
                if (exitGuard() == 0) break;
            }
        }
        if (lo > hi) return;
        if (entryGuard() == 0) {
            while (true) {
                if (loopGuard() == 0) break;
            }
        }
        // The fixed value fills both of the last two member coordinates, and only the low end of
        // the range is used.
        match = grid.member(axis.first(lo), axis.second(lo), fixed, fixed);
        int priority = grid.priority();
        if (sink != null) {
            sink.addWork(priority);
            if (exitGuard() != 0) return;
        }
        while (true) {
            if (branchGuard() == 0) return;
        }
    }

    @Override
    public void accumulate(Sampler strip, long lo, long hi) {
        if (match != null) return;
        if (lo > hi) return;
        if (entryGuard() == 0) {
            while (true) {
                if (entryGuard() == 0) break;
            }
        }
        // The strip receives the sink, which may be null, along with the low end of the range.
        match = strip.pointAt(lo, sink);
        int priority = strip.priority();
        if (sink != null) {
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) break;
                }
            }
            // Charges the strip's priority once for the single member kept.
            sink.addWork(priority);
            if (exitGuard() != 0) return;
        }
        while (true) {
            if (branchGuard() == 0) return;
        }
    }

    @Override
    public boolean isActive() {
        // True once a member has been kept; it never turns false again for this instance.
        return match != null;
    }

    @Override
    public void close() {
        // Skipped when no sink was given.
        if (sink != null) sink.finish();
    }

    @Override
    public StepCounter world() {
        return sink;
    }

    private static int entryGuard() {
        // Slot 0 of this class's array holds the entry guard; these slots are separate from
        // RangeCollector's, even though the numbers match.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // Links an int constant through the shared handle; the value is checked to be
                // convertible to int.
                linked = LinkageCell.keep(0, LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -2180621818187221269L, 369851051), null);
            } catch (LinkageError error) {
                // Caching the error means every later guard read rethrows it, so one linkage
                // failure breaks all later pushes that read this slot.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrap() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                // Finds the static method a on Bootstraps with the (Lookup, String, Class, long,
                // int) to Object type built by bootstrapType().
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are mapped to linkage errors so the cached failure has one
                // type.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static int loopGuard() {
        // Slots 2, 3 and 4 hold the loop, branch and exit guards, each linked once and cached the
        // same way.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -652235742285511764L, 1147664191), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int branchGuard() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 2530843480821038164L, -1896860649), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 4517996443673364227L, 714451837), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /// Caches, per slot, either the linked value or the linkage error raised while producing it.
    private static final class LinkageCell {
        /**
         * Five slots: 0 entry guard, 1 the shared handle, 2 loop guard, 3 branch guard, 4 exit
         * guard.
         */
        private static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        private final Object value;
        private final LinkageError error;

        private LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so racing threads all end up reading the
            // first cell stored.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        private Object get() {
            // A cached failure is rethrown on every read instead of linking again.
            if (error != null) throw error;
            return value;
        }

        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Succeeds only when the result is a CallSite whose target type equals
                // arguments[2].
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; other throwables become a BootstrapMethodError,
                // which callers then cache.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a handle unless it has at least two parameters and its first is a
                // Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of the class in arguments[2] forces the result to convert to
                // the wanted type or fail here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static LinkageError failure(ReflectiveOperationException thrown) {
            // Uses a LinkageError cause directly; otherwise the exception's class picks the error,
            // defaulting to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked generic cast lets any throwable leave without a throws clause for it.
            throw (T) thrown;
        }
    }
}
