/*
 * Holds one movement check's inputs as a record and answers two questions about them: whether the
 * entity state's current entry is active, and which pivot the entity state finds among the shapes
 * at the position. createQuery and getCollisionResult both read the position and the shape list,
 * and neither stores its result in the record. The branches in hasCollision are interleaved with
 * int constants that the nested ConstantLinkage resolves lazily into a static five-slot array.
 * Slot 1 holds the decoder handle that the other four slots need, so a failure there fails every
 * constant.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

record MoveContext(SpriteState entityState, Bundle3 worldView, BoundingBox2 position, List shapes, boolean stepping, Kind settings, Vec3 collisionResult) {

    /**
     * Builds a new PointSet from the position box and the shape list on every call; the record
     * keeps no query of its own.
     */
    PointSet createQuery() {
        return PointSet.fromSource(this.position, this.shapes);
    }

    /**
     * True only when entityState is non-null and its current entry reports active; a null
     * entityState yields false.
     */
    boolean hasCollision() {
        boolean collision;
        check: {
            if (this.entityState != null) {
                // The link checks here and below never assign collision; they only choose which
                // return hands it back, though the first call of each may throw a cached
                // LinkageError.
                if (link0() == 0) {
                    while (true) {
                        if (link0() == 0) {
                            break;
                        }
                    }
                }
                if (this.entityState.current().isActive()) {
                    if (link1() == 0) {
                        while (true) {
                            if (link2() == 0) {
                                break;
                            }
                        }
                    }
                    collision = true;
                    break check;
                }
            }
            // Reached both for a null entityState and for an inactive current entry.
            collision = false;
            if (link3() != 0) {
                return collision;
            }
        }
        while (true) {
            if (link1() == 0) {
                break;
            }
        }
        return collision;
    }

    Vec3 getCollisionResult() {
        // Returns null instead of throwing when there is no entity state; otherwise the pivot
        // comes from findPivotIn over the same position and shapes that createQuery uses.
        return this.entityState == null ? null : this.entityState.findPivotIn(this.position, this.shapes);
    }

    // Each linkN() resolves its constant once through the decoder and caches the result.
    private static int link0() {
        // The slot is read without a lock, and null means no thread has finished resolving it. Two
        // threads may then both run the decoder, but keep stores only the first result and both
        // return that one.
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The decoder receives (lookup of this class, name, int.class, long, int);
                // constant() checks the handle's shape and unboxes the returned object to int.
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "a", int.class, -4588191782606431035L,
                        -522614150), null);
            } catch (LinkageError error) {
                // constant() rethrows any Error unchanged and wraps other throwables in
                // BootstrapMethodError, so this catch caches every failure except Errors that are
                // not LinkageErrors, which escape uncached. Later calls rethrow the cached error
                // instead of retrying.
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // The cast unboxes the cached Integer; get() throws the stored error instead when
        // resolution failed.
        return (int) linked.get();
    }

    /**
     * Finds the static method a on ConstantDecoder with the signature from type0 and caches the
     * handle in slot 1, which every linkN passes to constant().
     */
    private static MethodHandle handle0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", type0()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure such as a missing method is turned into the matching
                // LinkageError, so it can be cached and rethrown like the others.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type0() {
        // The five parameters match the argument order that each linkN passes: Lookup, String
        // name, Class type, long and int.
        Class<?>[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, ptypes);
    }

    private static int link1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "b", int.class, -2406715025690726019L,
                        1276620284), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int link2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "d", int.class, 2591323026327292437L,
                        354154338), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int link3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "c", int.class, 839921058984321388L,
                        -638041756), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class ConstantLinkage {
        /**
         * Slots 0, 2, 3 and 4 hold ints and slot 1 holds the decoder handle; keep is the only
         * writer, so a filled slot is never replaced.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty slot, so the first caller wins; re-reading
            // the slot returns that winner, even to a caller whose own value was dropped.
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every call, so a failed resolution keeps failing
            // the same way.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals arguments[2]. The
         * ClassCastException or WrongMethodTypeException raised on a mismatch is not an Error, so
         * the catch below wraps it in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; the handle
                // from handle0 takes five.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // Passing the result through identity(int.class) unboxes it: an Integer comes
                    // back as an int boxed again as Object, while null or another type throws, and
                    // that throw is wrapped in BootstrapMethodError.
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError failure;
            // A LinkageError already carried as the cause is reused as is.
            if (cause.getCause() instanceof LinkageError) {
                failure = (LinkageError)cause.getCause();
            } else {
                // IncompatibleClassChangeError is the fallback; the checks below replace it in
                // three reflective cases. For example, a NoSuchMethodException from findStatic
                // becomes a NoSuchMethodError with the same message.
                failure = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(cause.getMessage());
                }

                // The new error's cause is the underlying cause when there is one, else the
                // reflective exception itself.
                failure.initCause(cause.getCause() != null ? cause.getCause() : cause);
            }

            return failure;
        }

        /**
         * The generic cast is erased, so the throwable leaves unchecked whatever its type; the
         * RuntimeException return type lets a caller write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }
    }
}
