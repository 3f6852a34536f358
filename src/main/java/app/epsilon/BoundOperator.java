/*
 * Clamps the value another Vector yields at a position, and is a Vector itself. evaluate samples
 * the source once and returns Math.max or Math.min of that sample and limit, while index passes
 * straight through to the source. Two int constants steer a guard inside evaluate. Each constant
 * is fetched lazily through a bootstrap method handle on Bootstraps and cached in a three-slot
 * table, where the first stored outcome, whether a value or a LinkageError, is kept for every
 * later call.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Clamps a source value to at least or at most a fixed limit. */
public record BoundOperator(Vector source, boolean max, double limit)
        implements Vector {
    @Override
    public double evaluate(EvalContext box, Transform2 positionInBox) {
        // The source is evaluated exactly once per call, before the branch, so both clamp
        // directions see the same sample.
        double result, sample = this.source.evaluate(box, positionInBox);
        if (this.max) {
            // Runs only when constant0 yields zero, then repeats until constant1 yields zero. Both
            // answers are cached after their first lookup, and a failed link rethrows its stored
            // LinkageError from here on every evaluation.
            if (constant0() == 0) {
                do {
                    if (constant1() == 0) { break; }
                } while (true);
            }
            // With max set, the limit is a floor: Math.max(3, 5) gives 5 and Math.max(7, 5) gives
            // 7. A NaN sample stays NaN because Math.max propagates it.
            result = Math.max(sample, limit);
        } else {
            // Otherwise the limit is a ceiling: Math.min(7, 5) gives 5 and Math.min(3, 5) gives 3.
            result = Math.min(sample, limit);
        }
        return result;
    }

    @Override
    public int index() {
        // Clamping works value by value, so the index is the source's own.
        return this.source.index();
    }

    /**
     * Reads slot 0. On first use it calls the bootstrap handle with this class's lookup, the name
     * a, the type int and two numbers. A LinkageError is cached as well, so later calls rethrow it
     * instead of linking again.
     */
    private static int constant0() {
        ConstantCell linked = ConstantCell.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(0, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "a",
                                        int.class, 6343390125290830246L,
                                        -194962101), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(0, null, constant);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves the static method a on Bootstraps with the exact type from bootstrapType and caches
     * the handle in slot 1, which constant0 and constant1 both use.
     */
    private static MethodHandle bootstrap() {
        ConstantCell linked = ConstantCell.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a",
                                        bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                linked = ConstantCell
                        .keep(1, null, ConstantCell.failure(reflective));
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(1, null, constant);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds the (Lookup, String, Class, long, int) to Object type that findStatic must match
     * exactly; the argument lists in the constant methods follow the same order.
     */
    private static MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = {
            MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constant1() {
        ConstantCell linked = ConstantCell.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(2, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "b",
                                        int.class, 8973355790734060818L,
                                        1522840435), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(2, null, constant);
            }
        }
        return (int) linked.get();
    }

    /**
     * Holds one linking outcome, either a value or an error, published at most once per slot in
     * the shared table.
     */
    private static final class ConstantCell {

        /**
         * This table is separate from the one in FloatSumRanges. Slot numbers only need to be unique
         * within this class and below 3.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<
                ConstantCell> cells = new AtomicReferenceArray<>(3);
        final Object          value;
        final LinkageError    error;

        /**
         * Publishes a new cell only while the slot is still empty, then returns whatever the slot
         * holds. If two threads link at once, both get the first stored cell and the other
         * candidate is dropped.
         */
        static ConstantCell keep(
                int cell, Object value, LinkageError constNull
        ) {

            ConstantCell.cells
                        .compareAndSet(cell, null, new ConstantCell(value,
                                constNull));
            return ConstantCell.cells.get(cell);
        }

        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type picks the error: for example, a NoSuchMethodException without a cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException constNull) {
            if (constNull.getCause() instanceof LinkageError) {
                return (LinkageError) constNull.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(constNull
                    .getMessage());
            if (constNull instanceof IllegalAccessException) {
                error = new IllegalAccessError(constNull.getMessage());
            }
            if (constNull instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(constNull.getMessage());
            }
            if (constNull instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(constNull.getMessage());
            }
            error.initCause(constNull.getCause() == null ?
                            constNull :
                            constNull.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Requires a handle with at least two parameters and Lookup first. arguments[2] is the
         * requested type, and invoking an identity handle of that type converts the result to it,
         * so a mismatched result ends as a BootstrapMethodError.
         */
        static Object constant(MethodHandle method, Object... arguments) {

            Object value = null;
            try {
                if (method.type().parameterCount() >= 2
                        && method.type().parameterType(0) == MethodHandles.Lookup.class) {
                    value = MethodHandles
                            .identity((java.lang.Class<?>) arguments[2])
                            .invoke(method.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error constNull) {
                throw constNull;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2]; any other result or type
         * ends in an exception, and non-errors are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle method, Object... arguments) {

            Object value = null;
            try {
                value = method.invokeWithArguments(arguments);
                if (value instanceof CallSite) {
                    if (!((CallSite) value).getTarget().type()
                                           .equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return value;
        }

    }

}
