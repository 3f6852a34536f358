/*
 * Holds an axis-aligned region as min and max corners plus a head point, with hit, face and extra
 * lists carried as untyped lists, and maps points on the max side to head- or min-relative
 * coordinates. isEmpty and accepts read int values through private resolvers. On its first call,
 * each resolver fills one slot of the nested LinkCell cache by running ConstantDecoder's static
 * bootstrap through LinkCell.constant. Every later call returns that cached value or rethrows the
 * cached error. Slot 1 holds the bootstrap handle, which all four int resolvers share.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * No component is checked or ordered, so a max below its min is stored as given and later gives a
 * negative extent.
 */
public record BoundedShape(WorldChunkSnapshot bounds, double headX, double headY, double headZ, List hitsA, List hitsB,
                           double minX, double minY, double minZ, double maxX, double maxY, double maxZ,List facesA, List facesB,
                           int order, BoundingBox filter, List extras) {

    public Vec3 getStartCorner() {
        return new Vec3(headX, headY, headZ);
    }

    public Vec3 getMinCorner() {
        return new Vec3(minX, minY, minZ);
    }

    public Vec3 getMaxCorner() {
        return new Vec3(maxX, maxY, maxZ);
    }

    public boolean isEmpty() {
        // true when the min and max corners differ on any axis; the loops spin on decoded constants
        boolean empty;
        check: {
            differs: {
                // Each nested test narrows toward the one case where all three axes have equal min
                // and max.
                if (minX == maxX) {
                    if (resolveInt0() == 0) {
                        while (true) {
                            if (resolveInt0() == 0) {
                                break;
                            }
                        }
                    }
                    if (minY == maxY) {
                        if (minZ == maxZ) {
                            // Only a box collapsed to a single point on every axis gets here, and
                            // it is the sole route to false; both exits below keep that false.
                            empty = false;
                            if (resolveInt1() != 0) {
                                return empty;
                            }
                            // Leaving check skips the assignment of true, so the false set above
                            // survives to the final return.
                            break check;
                        }
                        if (resolveInt2() != 0) {
                            // Leaving differs only skips the loop below; control still lands on
                            // empty = true, so a Z mismatch gives true either way.
                            break differs;
                        }
                    }
                }
                while (true) {
                    if (resolveInt3() == 0) {
                        break;
                    }
                }
            }
            // Reached whenever any axis differs, whichever labelled route control took; the
            // resolved ints steer the route but never reach empty.
            empty = true;
        }
        while (true) {
            if (resolveInt2() == 0) {
                break;
            }
        }
        return empty;
    }

    /**
     * Per axis, shifts the point back by the gap between max and head, so a coordinate on the max
     * face maps to the head: with maxX 10 and headX 4, x 7 gives 7 - 6 = 1. The equality branch
     * returns the head value itself for x 10, instead of a computed difference that could round.
     */
    public Vec3 toLocalMax(Vec3 point) {
        return new Vec3(point.x() == maxX ? headX : point.x() - (maxX - headX), point.y() == maxY ? headY : point.y() - (maxY - headY), point.z() == maxZ ? headZ : point.z() - (maxZ - headZ));
    }

    /**
     * Same shift measured to the min corner: with maxX 10 and minX 2, x 7 gives 7 - 8 = -1, while
     * x 10 gives exactly 2.
     */
    public Vec3 toLocalMin(Vec3 point) {
        return new Vec3(point.x() == maxX ? minX : point.x() - (maxX - minX), point.y() == maxY ? minY : point.y() - (maxY - minY), point.z() == maxZ ? minZ : point.z() - (maxZ - minZ));
    }

    public Vec3 getSize() {
        return new Vec3(maxX - minX, maxY - minY, maxZ - minZ);
    }

    /**
     * A null filter rejects every box. Otherwise the answer is filter.intersectsBox(box); the
     * resolver loop before the test feeds nothing into the result.
     */
    public boolean accepts(BoundingBox box) {
        if (filter != null) {
            if (resolveInt1() == 0) {
                while (true) {
                    if (resolveInt3() == 0) {
                        break;
                    }
                }
            }
            if (filter.intersectsBox(box)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slot 0 cache: the first caller decodes through the bootstrap and stores either the int or
     * the LinkageError. Because keep uses compare-and-set, racing callers all read the first
     * stored cell, and a cached failure is rethrown on every later call without a retry.
     */
    private static int resolveInt0() {
        LinkCell linked = LinkCell.cells.get(0);

        if (linked == null) {
            try {
                // Arguments reach the bootstrap in the order lookup, name, type, long, int, which
                // is the same order bootstrapType declares.
                linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6697989391739960405L, 280460923), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Looks up ConstantDecoder's static a with bootstrapType's signature once and caches it in
     * slot 1. failure turns reflective exceptions into LinkageErrors, so they are cached and
     * rethrown through the same path as linkage failures.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);

        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class});
    }

    /**
     * Same caching as resolveInt0, in slot 2; resolveInt2 and resolveInt3 follow it in slots 3 and
     * 4.
     */
    private static int resolveInt1() {
        LinkCell linked = LinkCell.cells.get(2);

        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7106580962772907741L, 1468889168), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int resolveInt2() {
        LinkCell linked = LinkCell.cells.get(3);

        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -955654072651700289L, -226647087), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }

        return (int) linked.get();
    }

    private static int resolveInt3() {
        LinkCell linked = LinkCell.cells.get(4);

        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 99381044256352642L, -1211170954), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * One immutable resolution result: either a value or the error that stopped it. The static
     * cells array has one slot per resolver in this class, and a slot never changes once it is
     * filled.
     */
    private static final class LinkCell {

        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);
        final   Object                              value;
        final   LinkageError                        error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Never overwrites a filled slot. The cell returned may be another thread's, and its value
         * wins over the one passed in.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap that must produce a CallSite whose target type equals arguments[2]. An
         * Error propagates unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
         * Rejects a bootstrap whose first parameter is not Lookup, then converts its result
         * through identity for the Class in arguments[2]. With int.class, an Integer unboxes and
         * returns boxed. Any other result fails, and that failure is wrapped in
         * BootstrapMethodError, a LinkageError the resolvers cache.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception is mapped by kind to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError, with the cause chained.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable without declaring it, since the cast to T is erased; the
         * RuntimeException return type lets a caller write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
