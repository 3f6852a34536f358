/*
 * Overwrites one axis of a pose or keyframe with a fixed value, as one case of the sealed
 * Adjustment hierarchy. apply replaces the indexed position in a Transform2 and keeps that axis's
 * rotation. applyAt replaces a Keyframe's position interval with the single point at value, but
 * only for the axis equal to index. The int constants steering applyAt's branches come from guard
 * methods, each linked once through the ConstantDecoder bootstrap and cached in
 * ConstantLinkage.cells, where slot 1 holds the bootstrap handle.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record SetValue(int index, double value) implements Adjustment {

    @Override
    public Transform2 apply(Transform2 position) {
        // Example: index 2 and value 4.0 set position(2) to 4.0 whatever it was, and keep
        // rotation(2). index is handed to withAxis with no range check here.
        return position.withAxis(index, value, position.rotation(index));
    }

    /**
     * The old position interval is discarded rather than shifted, so applying this twice gives the
     * same position as applying it once.
     */
    @Override
    public Keyframe applyAt(int axis, Keyframe keyframe, Transform2 pose) {
        Keyframe result;
        if (axis == index) {
            // The guardA/guardB check runs first; once it completes, the position is replaced
            // whatever the constants are.
            if (guardA() == 0) {
                while (guardB() != 0) {
                }
            }
            result = keyframe.withPosition(Interval3.point(value));
        } else {
            result = keyframe;
            // For a non-matching axis, a nonzero guardC returns the untouched keyframe. Otherwise
            // control reaches the guardD loop, which ends with the same result.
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
        // Slot 0; bootstrapHandle fills slot 1 first, then the bootstrap is called with a lookup,
        // a name, int.class and two keys, and the result is boxed as an Integer.
        ConstantLinkage cell = ConstantLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        int.class, -8354464186373273972L, 690089222), null);
            } catch (LinkageError x) {
                // The error is cached, so every later call fails the same way.
                cell = ConstantLinkage.keep(0, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static MethodHandle bootstrapHandle() {
        // Handle to ConstantDecoder.a shared by all guards; a failed lookup here is what every
        // guard reports.
        ConstantLinkage cell = ConstantLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                // Turns the reflective exception into a LinkageError before caching it.
                cell = ConstantLinkage.keep(1, null, ConstantLinkage.failure(x));
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(1, null, x);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Must equal ConstantDecoder.a's signature: (Lookup, String, Class, long, int) returning
        // Object.
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, params);
    }

    private static int guardB() {
        // Slot 2, same pattern with its own name and keys.
        ConstantLinkage cell = ConstantLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        int.class, 9049641793880860704L, 1193448301), null);
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(2, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static int guardC() {
        // Slot 3; decides applyAt's early return.
        ConstantLinkage cell = ConstantLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        int.class, -7446087538526325804L, 338825780), null);
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(3, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static int guardD() {
        // Slot 4; decides the loop that ends applyAt.
        ConstantLinkage cell = ConstantLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        int.class, 8098628406827370834L, -1666531787), null);
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(4, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static final class ConstantLinkage {
        /**
         * Five slots, 0 to 4; null means not yet linked, and filling them needs no lock.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int i, Object value, LinkageError error) {
            ConstantLinkage cell = new ConstantLinkage(value, error);

            // Only the first cell stored is kept; racing callers all get it back, so a value or
            // failure is decided once.
            cells.compareAndSet(i, null, cell);
            return cells.get(i);
        }

        Object get() {
            // A stored failure is rethrown on each access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Demands a CallSite whose target type equals info[2]. A wrong kind or type is thrown
         * inside the try and so ends as a BootstrapMethodError.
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
                // Rejects a bootstrap that does not start with a Lookup parameter followed by at
                // least one more.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // Routing the result through an identity handle of type info[2] converts it to int
                // here, so a null or non-Integer result fails at this point.
                return MethodHandles.identity((Class<?>) info[2]).invoke(bootstrap.invokeWithArguments(info));
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Returns a LinkageError cause unchanged. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their errors and anything else to
         * IncompatibleClassChangeError. The cause is kept, or x itself when it has none.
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
         * Throws x as is, checked or not; the unchecked cast to T is erased, so no throws clause
         * is needed and nothing is returned.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}
