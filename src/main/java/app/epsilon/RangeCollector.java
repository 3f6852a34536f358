/*
 * Walks the member ranges pushed to it and tests each member with a predicate, stopping for good
 * at the first member the predicate rejects. The accepting flag is shared by all three push
 * methods, so once one call sees false, every later call tests nothing. Each push reports to the
 * StepCounter how many members it tested, counting the rejected one, and that count times the
 * grid's or strip's priority as work. The distances between tested members come from long
 * constants that are linked on first use through a handle looked up on Bootstraps and cached per
 * slot in LinkageCell.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

/// Passes each reported member to a predicate until it returns false,
/// recording how many members were tested and their weighted cost.
final class RangeCollector implements Plotter {
    /**
     * Decides for each member whether the walk goes on; returning false ends it.
     */
    private final Predicate<Vec3> predicate;
    /**
     * Receives visit counts and work from every push and the finish call from close; world() also
     * hands it out.
     */
    private final StepCounter sink;
    /**
     * Starts true and only ever goes from true to false, since no method sets it back, so one
     * instance serves a single walk.
     */
    private boolean accepting = true;

    RangeCollector(Predicate<Vec3> predicate, StepCounter sink) {
        this.predicate = predicate;
        this.sink = sink;
    }

    @Override
    public void pushSegment(ShapeFunction grid, Axis xAxis, long xLo, long xHi,
                            Axis yAxis, long yLo, long yHi) {
        // Counts tested members, including the one the predicate rejects; with priority 4 and
        // three tests, visits grow by 3 and work by 12.
        int size = 0;
        long x = xLo;
        // Both loop conditions recheck accepting, so a rejection inside the inner loop also ends
        // the outer loop without stepping further.
        while (accepting && x <= xHi) {
            long y = yLo;
            while (accepting && y <= yHi) {
                size++;
                accepting = predicate.test(grid.member(xAxis.first(x), xAxis.second(x),
                        yAxis.first(y), yAxis.second(y)));
                // Both bounds are inclusive, and the distance between tested members comes from
                // the linked constants rather than a literal.
                y += yStep();
            }
            x += xStep();
        }
        // Reported even when zero, as happens when accepting was already false on entry or xLo is
        // above xHi.
        sink.addVisits(size);
        // The cast widens before the multiply, so count times priority is computed in long
        // arithmetic and does not overflow int.
        sink.addWork((long) size * grid.priority());
    }

    @Override
    public void pushFlat(ShapeFunction grid, Axis axis, long lo, long hi, float fixed) {
        int size = 0;
        long value = lo;
        while (accepting && value <= hi) {
            size++;
            // The fixed value fills both of the last two member coordinates.
            accepting = predicate.test(grid.member(axis.first(value), axis.second(value),
                    fixed, fixed));
            value += flatStep();
        }
        sink.addVisits(size);
        sink.addWork((long) size * grid.priority());
    }

    @Override
    public void accumulate(Sampler strip, long lo, long hi) {
        int size = 0;
        long value = lo;
        while (accepting && value <= hi) {
            size++;
            // The strip builds the member itself and is given the sink, so it can record costs of
            // its own.
            accepting = predicate.test(strip.pointAt(value, sink));
            value += stripStep();
        }
        sink.addVisits(size);
        sink.addWork((long) size * strip.priority());
    }

    @Override
    public boolean isActive() {
        // True once the predicate has rejected a member, that is, once this walk has ended.
        return !accepting;
    }

    @Override
    public void close() {
        // Only finishes the sink; accepting is left as it is.
        sink.finish();
    }

    @Override
    public StepCounter world() {
        return sink;
    }

    private static long xStep() {
        // Slot 0 holds the x step; a null slot means it has not been linked yet.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // Passes the lookup, a name, the wanted type long and two numbers to the handle
                // from bootstrap(), then stores the result.
                linked = LinkageCell.keep(0, LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "a", long.class, 1609563174850138473L, -1237022841), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later call rethrows the same error
                // instead of trying again.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    private static MethodHandle bootstrap() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                // Finds the static method a on Bootstraps with the (Lookup, String, Class, long,
                // int) to Object type that bootstrapType() builds.
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into matching linkage errors, so callers only
                // ever see a LinkageError.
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

    private static long yStep() {
        // Slots 2, 3 and 4 hold the y, flat and strip steps, linked the same way as slot 0 but
        // under their own names and numbers.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "b", long.class, -4294127549153886140L, -1167899849), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long flatStep() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "c", long.class, -2146855993063417906L, -1853068778), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long stripStep() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "d", long.class, -7230417427862316742L, 1300679492), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    /// Caches, per slot, either the linked value or the linkage error raised while producing it.
    private static final class LinkageCell {
        /**
         * Five slots: 0 x step, 1 the shared handle, 2 y step, 3 flat step, 4 strip step.
         */
        private static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        private final Object value;
        private final LinkageError error;

        private LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static LinkageCell keep(int cell, Object value, LinkageError error) {
            // Stores only into an empty slot, so when threads race the first stored cell wins, and
            // every caller reads that same cell back, value or error.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        private Object get() {
            if (error != null) throw error;
            return value;
        }

        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Succeeds only if the result is a CallSite whose target type equals arguments[2].
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                // Errors, linkage errors among them, pass through unchanged; any other throwable
                // is wrapped in BootstrapMethodError, which callers then cache.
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
                // arguments[2] is the wanted class; sending the result through an identity handle
                // of that class makes a result that cannot convert to it fail here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is; otherwise the exception's class picks the
            // error, with IncompatibleClassChangeError for any other kind.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // Keeps the underlying cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked generic cast lets any throwable be thrown without declaring it.
            throw (T) thrown;
        }
    }
}
