/*
 * Shifts one axis of a pose or keyframe by a fixed delta, as one case of the sealed Adjustment
 * hierarchy. apply rebuilds a Transform2 with the chosen axis moved by delta and that axis's
 * rotation kept. applyAt does the same to a Keyframe's position interval, but only when the given
 * axis equals index. The guard methods supply int constants that steer applyAt's branches. Each
 * constant is fetched once through the ConstantDecoder bootstrap and cached in its own slot of
 * ConstantLinkage.cells; slot 1 holds the bootstrap handle, which every other slot loads first.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record AddValue(int index, double delta) implements Adjustment {

    /**
     * All other axes are left as they are. index is passed straight to Transform2, with no range
     * check here.
     */
    @Override
    public Transform2 apply(Transform2 position) {
        // Example: with index 1 and delta 0.5, an axis-1 position of 2.0 becomes 2.5, while
        // rotation(1) is passed through unchanged.
        return position.withAxis(index, position.position(index) + delta, position.rotation(index));
    }

    /**
     * Only the keyframe for the matching axis is shifted, by adding the single-point interval at
     * delta to its position. Any other axis gets the same Keyframe instance back.
     */
    @Override
    public Keyframe applyAt(int axis, Keyframe keyframe, Transform2 pose) {
        Keyframe result;
        if (axis == index) {
            // The guardA/guardB check runs before the shift. Once it completes, the shift happens
            // whatever the constants are.
            if (guardA() == 0) {
                while (guardB() != 0) {
                }
            }
            result = keyframe.withPosition(keyframe.position().add(Interval3.point(delta)));
        } else {
            result = keyframe;
            // For a non-matching axis, a nonzero guardC returns early. Otherwise control reaches
            // the shared guardD loop below, which ends with the same result.
            if (guardC() != 0) {
                return result;
            }
        }
        while (guardD() != 0) {
        }
        return result;
    }

    // Constants are linked once through the ConstantDecoder bootstrap; a failed link is kept and rethrown.
    private static int guardA() {
        // Slot 0 caches this constant. The bootstrap handle is resolved first, then called with a
        // lookup, a name, int.class and two numeric keys; the value comes back boxed as an
        // Integer.
        ConstantLinkage cell = ConstantLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        int.class, -1468902474287875015L, -1992339599), null);
            } catch (LinkageError x) {
                // A failed link is stored as well, so every later call rethrows the same error
                // instead of retrying.
                cell = ConstantLinkage.keep(0, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to ConstantDecoder.a. Every guard goes through it, so a failure
        // here surfaces from all of them.
        ConstantLinkage cell = ConstantLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                // Reflective failures are first turned into the matching LinkageError, so the
                // cache only ever stores LinkageErrors.
                cell = ConstantLinkage.keep(1, null, ConstantLinkage.failure(x));
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(1, null, x);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Must match ConstantDecoder.a exactly: (Lookup, String, Class, long, int) returning
        // Object. A mismatch makes findStatic fail, and that failure is cached in slot 1.
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, params);
    }

    private static int guardB() {
        // Slot 2, filled the same way as slot 0 but with its own name and keys.
        ConstantLinkage cell = ConstantLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        int.class, -2039362046917616260L, -652204677), null);
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(2, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static int guardC() {
        // Slot 3; same pattern, used for applyAt's early return.
        ConstantLinkage cell = ConstantLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        int.class, 3901004498562767021L, -1687941636), null);
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(3, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static int guardD() {
        // Slot 4; its value decides the loop that ends applyAt.
        ConstantLinkage cell = ConstantLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        int.class, -8458340290489500927L, 1655080961), null);
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(4, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static final class ConstantLinkage {
        /**
         * One slot per cached value, indexed 0 to 4; a null slot means not yet linked. The atomic
         * array lets threads race to fill a slot without locks.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
        /**
         * When error is non-null, get throws it and value is ignored.
         */
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int i, Object value, LinkageError error) {
            ConstantLinkage cell = new ConstantLinkage(value, error);

            // compareAndSet keeps whichever cell was stored first. A thread that loses the race
            // discards its own cell and returns the winner's, so all callers see one value or one
            // error.
            cells.compareAndSet(i, null, cell);
            return cells.get(i);
        }

        Object get() {
            // A stored failure is rethrown on every access, and it is the same instance each time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap and requires a CallSite whose target type equals info[2]. A
         * non-CallSite raises ClassCastException and a type mismatch raises
         * WrongMethodTypeException; the catch below wraps both as BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... info) {
            try {
                Object result = bootstrap.invokeWithArguments(info);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!(site.getTarget().type().equals(info[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... info) {
            try {
                // Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer
                // than two parameters.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of type info[2] (int.class for
                // every guard here) converts it to that type. A result that cannot convert, such
                // as null or a non-Integer, fails here with a wrapped exception.
                return MethodHandles.identity((Class<?>) info[2]).invoke(bootstrap.invokeWithArguments(info));
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException get their matching errors, and anything
         * else becomes IncompatibleClassChangeError. Example: a NoSuchMethodException with no
         * cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError error = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                error = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(x.getMessage());
            }
            error.initCause(x.getCause() == null ? x : x.getCause());
            return error;
        }

        /**
         * Throws x unchanged even when it is a checked exception. The cast to T is erased, so no
         * throws clause is demanded, and the declared RuntimeException is never returned.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}
