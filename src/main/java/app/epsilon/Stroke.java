/*
 * An immutable stroke between two points that carries a path, a width and height, and a start and
 * end yaw-range cap. Every method that changes something returns a new Stroke and leaves this one
 * as it was. Default widths, heights, segment values and integer flags come from constants that
 * the nested Linkage table resolves the first time they are read. Each is resolved through the
 * static method "a" of ConstantDecoder and then cached in its own slot. Paths start from
 * Path2.tableScale and grow by appending one Segment2 at a time.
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

/**
 * The components hold the step count, both end points, the built path, the size and the two caps,
 * and the canonical constructor stores them as given, including a null path.
 */
public record Stroke(int count, Vec3 from, Vec3 to, Path2 path, float width, float height, YawRanges startCap, YawRanges endCap) {
    /**
     * Builds the path from count, from and to, so callers don't have to supply one.
     */
    public Stroke(int count, Vec3 from, Vec3 to, float width, float height, YawRanges startCap, YawRanges endCap) {
        this(count, from, to, buildPath(count, from, to), width, height, startCap, endCap);
    }

    /**
     * Uses one cap object for both the start and the end.
     */
    public Stroke(int count, Vec3 from, Vec3 to, float width, float height, YawRanges cap) {
        this(count, from, to, width, height, cap, cap);
    }

    /**
     * Reads only pathSteps from the state, so a null state throws NullPointerException.
     */
    public static int sizeOf(PlayerState state) {
        return state.pathSteps();
    }

    /**
     * The path starts at `to` with the linked default width and height, then gets one segment
     * beginning at `from`, built from the two linked segment values and `count`.
     */
    private static Path2 buildPath(int count, Vec3 from, Vec3 to) {
        return Path2.tableScale.withStart(to, loadDefaultWidth(), loadDefaultHeight())
                .appendSegments(List.of(new Segment2(from, loadSegmentA(), loadSegmentB(), count)));
    }

    /**
     * Reuses the same path reference and changes only the start cap.
     */
    public Stroke withStartCap(YawRanges nextStart) {
        return new Stroke(count, from, to, path, width, height, nextStart, endCap);
    }

    /**
     * Compares the caps by reference, so two separate but equal-looking caps still yield a new
     * Stroke with the end cap on both ends.
     */
    public Stroke normalizeCaps() {
        if (startCap == endCap) {
            // Loops until the linked flag reads zero; a slot keeps one value once stored, so the
            // first read decides.
            if (loadFlagA() == 0) {
                while (true) {
                    if (loadFlagB() == 0) {
                        break;
                    }
                }
            }
            // Both caps are already the same object, so this stroke is returned as it is.
            return this;
        }
        return new Stroke(count, from, to, path, width, height, endCap, endCap);
    }

    /**
     * Decrements count, which wraps to Integer.MAX_VALUE from Integer.MIN_VALUE. The result has a
     * null path, takes its width and height from the two linked segment values, and eases both
     * caps with the same two factors.
     */
    public Stroke moveEnds(Vec3 newFrom, Vec3 newTo, float startEase, float endEase) {
        return new Stroke(count - 1, newFrom, newTo, null, loadSegmentA(), loadSegmentB(), startCap.eased(startEase, endEase), endCap.eased(startEase, endEase));
    }

    /**
     * Count is the path length rounded up and clamped to at least 1: a length of 2.3 gives 3, and
     * a length of 0 gives 1. The from point is kept and the size resets to the linked defaults.
     */
    public Stroke withPath(Path2 newPath, Vec3 newTo, float startEase, float endEase) {
        return new Stroke(
                Math.max(1, (int) Math.ceil(newPath.length())),
                from,
                newTo,
                newPath,
                loadDefaultWidth(),
                loadDefaultHeight(),
                startCap.eased(startEase, endEase),
                endCap.eased(startEase, endEase)
        );
    }

    /**
     * Stats gets the value that SliceList.resolveIndex returns for the old segments at index 1,
     * before the new segment is appended. Count is the new length rounded up with no clamp, so 4.2
     * gives 5 and 0 gives 0, and lengths beyond the int range cast to Integer.MAX_VALUE. Both caps
     * become nextCap.
     */
    public Stroke extend(int nextCount, Vec3 nextFrom, Vec3 nextTo, float nextWidth, float nextHeight, YawRanges nextCap, StepCounter stats) {
        if (stats != null) {
            stats.addAuAmount(SliceList.resolveIndex(path.segments(), 1));
        }
        Path2 nextPath = path.appendSegments(List.of(new Segment2(nextFrom, loadSegmentA(), loadSegmentB(), nextCount)));
        return new Stroke(
                (int) Math.ceil(nextPath.length()),
                nextFrom,
                nextTo,
                nextPath,
                nextWidth,
                nextHeight,
                nextCap,
                nextCap
        );
    }

    /**
     * The same as the tracked variant, but with no statistics to update.
     */
    public Stroke filterBy(Vec3 point, Predicate predicate) {
        return filterByTracked(point, predicate, null);
    }

    /**
     * Shifts `from` by the point's components and tests the shifted point with the raw predicate.
     * A rejected point returns this stroke unchanged; an accepted one yields a stroke with the
     * shifted start and the path blended with the point.
     */
    public Stroke filterByTracked(Vec3 point, Predicate predicate, StepCounter stats) {
        Vec3 offsetFrom = from.offset(point.x(), point.y(), point.z());
        if (!predicate.test(offsetFrom)) {
            if (loadFlagA() == 0) {
                while (true) {
                    if (loadFlagC() == 0) {
                        return this;
                    }
                }
            }
            return this;
        }
        // The labelled block lets a nonzero flag D jump past the trailing flag loop; either way
        // control reaches the return below.
        tracked: {
            if (stats != null) {
                if (loadFlagA() == 0) {
                    while (true) {
                        if (loadFlagB() == 0) {
                            break;
                        }
                    }
                }
                // Stats is credited with the number of segments in the current path, before
                // blending.
                stats.addAuAmount(path.segments().size());
                if (loadFlagD() != 0) {
                    break tracked;
                }
            }
            while (true) {
                if (loadFlagB() == 0) {
                    break;
                }
            }
        }
        // `to`, count, size and caps carry over unchanged.
        return new Stroke(count, offsetFrom, to, path.blend(point), width, height, startCap, endCap);
    }

    /**
     * The end is always shifted, even when the predicate rejects the point. In that case
     * `filtered` is this stroke, so only `to` moves while `from` and the path keep their old
     * values.
     */
    public Stroke filterTo(Vec3 point, Predicate predicate, StepCounter stats) {
        Stroke filtered = filterByTracked(point, predicate, stats);
        return new Stroke(count, filtered.from, to.offset(point.x(), point.y(), point.z()), filtered.path, width, height, startCap, endCap);
    }

    /**
     * Slot 0 caches the first segment value. On the first read it is resolved with a name, a type
     * and two numeric keys and then stored; a LinkageError is stored instead and rethrown on every
     * later read. The cast unboxes the stored object, so a null value would throw
     * NullPointerException.
     */
    private static float loadSegmentA() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, -8069987344742191527L,
                        1290491162), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 1 caches the handle that every other slot resolves through. A reflective lookup failure
     * becomes the matching LinkageError before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The handle must take a Lookup, a name, a class, a long and an int and return an Object,
     * which matches the arguments passed to Linkage.constant.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
            MethodHandles.Lookup.class,
            String.class,
            Class.class,
            Long.TYPE,
            Integer.TYPE
        });
    }

    /**
     * Slot 2 caches the second segment value, resolved the same way as slot 0.
     */
    private static float loadSegmentB() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, -4047856725336693151L,
                        1777058312), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 3 caches the default width.
     */
    private static float loadDefaultWidth() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -1429380179794576066L,
                        689021358), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 4 caches the default height.
     */
    private static float loadDefaultHeight() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, 343017179447778561L,
                        866321550), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slots 5 to 8 cache the int flags that the loops above read.
     */
    private static int loadFlagA() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5890780046288953717L,
                        1726341952), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loadFlagB() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5925226597138727922L,
                        2099464744), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loadFlagC() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -60260577616237301L,
                        1141402805), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loadFlagD() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -585270449329816573L,
                        695329574), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    // Values resolved on first use; each slot keeps either the value or the linkage failure, which is rethrown.
    private static final class Linkage {
        /**
         * Nine slots, one per loader, indexed 0 to 8; any other index throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * Exactly one of value or error is meaningful for each stored entry.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compare-and-set keeps the first entry stored, so threads that resolve the same slot
         * at once all get back one shared entry.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error itself rather than a new one, so every caller sees the same
         * instance.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the handle to return a CallSite whose target type equals arr[2]. Errors pass
         * through unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle h, Object... arr) {
            try {
                Object r = h.invokeWithArguments(arr);
                if (r instanceof CallSite) {
                    if (!((CallSite) r).getTarget().type().equals(arr[2])) {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
                return r;
            } catch (Error el) {
                throw el;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The handle must take a Lookup first and at least two parameters. The result goes through
         * an identity handle of the requested class, so a value that doesn't fit that class fails
         * here and reaches the caller wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle h, Object... arr) {
            try {
                Object r;
                if (h.type().parameterCount() >= 2 && h.type().parameterType(0) == MethodHandles.Lookup.class) {
                    r = h.invokeWithArguments(arr);
                    return MethodHandles.identity((Class<?>) arr[2]).invoke(r);
                }
                throw new BootstrapMethodError();
            } catch (Error el) {
                throw el;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause is returned as it is. Otherwise the exception type picks
         * the error, for example NoSuchMethodException gives NoSuchMethodError, and anything
         * unmatched gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                l = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                l = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                l = new NoSuchFieldError(e.getMessage());
            }
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }

        /**
         * The unchecked generic cast lets a checked throwable escape undeclared; the return type
         * lets callers write `throw pass(t)`.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
