/*
 * Moves a point, or one axis of an interval, by a fixed amount along a single axis chosen by an
 * integer. apply rebuilds a Vec3 with the amount added to one coordinate. applyAt shifts the
 * interval only when the queried index matches that axis. The branch guards read int values that
 * are linked on first use through a bootstrap handle on ConstantDecoder. Each value, or the error
 * its linking raised, is cached in a shared atomic cell array. The handle itself sits in cell 1
 * and is linked by the first constant that needs it.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record AxisShift(int axis, double amount) implements Transform {
    @Override
    public Vec3 apply(Vec3 vec) {
        // Axis 0 adds to x, axis 1 adds to y, and every other value, including negatives, adds to
        // z. For example, axis 1 with amount 2.5 turns (1, 2, 3) into (1, 4.5, 3).
        return switch (axis) {
            case 0 -> new Vec3(vec.x() + amount, vec.y(), vec.z());
            case 1 -> new Vec3(vec.x(), vec.y() + amount, vec.z());
            default -> new Vec3(vec.x(), vec.y(), vec.z() + amount);
        };
    }

    @Override
    public Interval3 applyAt(int index, Interval3 box, Vec3 point) {
        // The box is shifted only when index equals axis exactly. For any other index it is
        // returned as given, either by the early return or after the trailing guard.
        Interval3 shifted;
        // guard loops spin unless the linked constant is zero
        if (index == axis) {
            if (dynamicConstant0() == 0) {
                while (true) {
                    if (dynamicConstant1() == 0) {
                        break;
                    }
                }
            }
            // Each value passed through box.map gains amount, so with amount 2 a value of 3
            // becomes 5.
            shifted = box.map(value -> value + amount);
        } else {
            shifted = box;
            // This early return and the trailing loop yield the same box. The constant only
            // decides whether the final guard runs first.
            if (dynamicConstant2() != 0) {
                return shifted;
            }
        }
        while (true) {
            if (dynamicConstant3() == 0) {
                break;
            }
        }
        return shifted;
    }

    /**
     * Cell 0 holds this int. The first caller links it by running the bootstrap with a name,
     * int.class and two numeric arguments. Later calls read the cached entry without linking
     * again.
     */
    private static int dynamicConstant0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 1615740527873280716L,
                        2101713746), null);
            } catch (LinkageError error) {
                // A failed link is stored rather than rethrown here, so this call and every later
                // one throw the same error from get.
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // get throws the cached error if there is one. Otherwise the cast unboxes the stored
        // Integer.
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the handle to ConstantDecoder.a, which every constant in this class is linked
     * through, so the lookup runs at most once per successful store.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into a LinkageError so it fits the cached
                // error slot.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This type must match ConstantDecoder.a exactly for findStatic to succeed: a Lookup, a
     * String, a Class, a long and an int, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int dynamicConstant1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3339044544085272805L,
                        -515904066), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int dynamicConstant2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -3361206937436674945L,
                        -610973436), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int dynamicConstant3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1492396072777921659L,
                        3348016), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each lazily linked value, or the error its linking raised, in one cell.
    private static final class ConstantLinkage {
        /**
         * There are five slots: 0 and 2 to 4 hold the guard constants, and 1 holds the bootstrap
         * handle. A slot stays null until its first link attempt.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored when threads race. Reading the cell back
            // makes every racer return that same entry, so a slot is never overwritten once set.
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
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
                // A bootstrap with fewer than two parameters, or whose first parameter is not a
                // Lookup, is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the requested Class. Passing the bootstrap result through an
                // identity handle of that type converts it, for example by unboxing an Integer for
                // int.class, and fails if the result does not fit.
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
            // IncompatibleClassChangeError is the default. It is replaced by IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError for those exception kinds, and the new error's
            // cause is the original cause if present, else the exception itself.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
