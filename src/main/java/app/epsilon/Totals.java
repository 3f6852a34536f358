/*
 * Accumulates a lower and an upper sum from value ranges. ofSamples reads each Interval3's bounds,
 * while ofRange takes the images of a box's min and max under per-axis operators. For every range,
 * the lower sum gains MathHelper.square of CurveSolver.minMagnitude and the upper sum gains
 * MathHelper.square of CurveSolver.maxMagnitude. The starting sums and the axis count are a double
 * or an int decoded on first use through ConstantDecoder.a. They are cached in a six-slot
 * BootstrapCell array, so a failure to resolve any of them is rethrown on every later call.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.DoubleUnaryOperator;

record Totals(double lowerSum, double upperSum) {

    /**
     * An empty array returns the two decoded starting values unchanged. A null array throws
     * NullPointerException from the for-each loop.
     */
    static Totals ofSamples(Interval3[] samples) {
        double lower = initialLower();
        double upper = initialUpper();
        for (Interval3 sample : samples) {
            // Null entries are skipped and contribute nothing to either sum.
            if (sample == null) continue;
            // The sample's bounds are passed in the order lowerBound, upperBound, with no
            // reordering here, unlike in ofRange.
            lower += MathHelper.square(CurveSolver.minMagnitude(
                    sample.lowerBound(), sample.upperBound()));
            upper += MathHelper.square(CurveSolver.maxMagnitude(
                    sample.lowerBound(), sample.upperBound()));
        }
        return new Totals(lower, upper);
    }

    static Totals ofRange(BoundingBox2 box, DoubleUnaryOperator opX,
            DoubleUnaryOperator opY, DoubleUnaryOperator opZ) {
        double lower = rangeLower();
        double upper = rangeUpper();
        // axisCount() is evaluated on each pass, but after the first call it is only a cache read
        // from slot 5.
        for (int i = 0; i < axisCount(); i++) {
            // Index 0 selects opX and 1 selects opY. Every higher index selects opZ, so an axis
            // count above three would reuse opZ for each extra axis.
            DoubleUnaryOperator op = (i == 0) ? opX : ((i == 1) ? opY : opZ);
            // A null operator skips its axis entirely, and box is never touched for it. If all
            // three are null, the starting values come back unchanged.
            if (op == null) continue;
            double atMin = op.applyAsDouble(box.min(i));
            double atMax = op.applyAsDouble(box.max(i));
            // The operator may reverse order. For example, with x -> -x on min 1 and max 3, atMin
            // is -1 and atMax is -3, giving lo -3 and hi -1.
            double lo = Math.min(atMin, atMax), hi = Math.max(atMin, atMax);
            lower += MathHelper.square(CurveSolver.minMagnitude(lo, hi));
            upper += MathHelper.square(CurveSolver.maxMagnitude(lo, hi));
        }
        return new Totals(lower, upper);
    }

    /**
     * Slot 0 holds the starting lower sum for ofSamples. On a miss it is decoded as a double from
     * the long and int arguments, and a LinkageError is stored in its place when decoding fails.
     */
    private static double initialLower() {
        BootstrapCell linked = BootstrapCell.cells.get(0);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(0,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", double.class,
                                -7942064434612293000L, -1128992163), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(0, null, error);
            }
        }
        return (double) linked.get();
    }

    // The decoder handle is looked up once; a lookup failure is cached and rethrown on every access.
    private static MethodHandle numberDecoder() {
        BootstrapCell linked = BootstrapCell.cells.get(1);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(1,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", numberDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                // failure() converts the checked reflective exception from findStatic into a
                // LinkageError, so the slot stores it like any other failure.
                linked = BootstrapCell.keep(1, null, BootstrapCell.failure(error));
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Describes the static ConstantDecoder.a overload taking a lookup, a name, a type, a long and
     * an int and returning Object. It must match exactly for findStatic to succeed.
     */
    private static MethodType numberDecoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2 holds the starting upper sum for ofSamples, filled in the same way as slot 0.
     */
    private static double initialUpper() {
        BootstrapCell linked = BootstrapCell.cells.get(2);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(2,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", double.class,
                                824243211681829631L, 413636439), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 3 holds the starting lower sum for ofRange, which is separate from the value ofSamples
     * starts from.
     */
    private static double rangeLower() {
        BootstrapCell linked = BootstrapCell.cells.get(3);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(3,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", double.class,
                                82833717001941695L, 1023238572), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 4 holds the starting upper sum for ofRange.
     */
    private static double rangeUpper() {
        BootstrapCell linked = BootstrapCell.cells.get(4);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(4,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", double.class,
                                -2065811223680890655L, -997727229), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(4, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 5 holds the number of axes ofRange iterates over, decoded as an int.
     */
    private static int axisCount() {
        BootstrapCell linked = BootstrapCell.cells.get(5);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(5,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class,
                                -7584048920874406333L, -781256381), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Caches either a resolved object or the LinkageError raised while resolving it. The six slots
     * are indexed by the accessor methods above.
     */
    private static final class BootstrapCell {
        static final AtomicReferenceArray<BootstrapCell> cells =
                new AtomicReferenceArray<BootstrapCell>(6);
        final Object value;
        final LinkageError error;

        BootstrapCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapCell keep(int cell, Object value, LinkageError error) {
            // Only the first cell stored in a slot survives compareAndSet. A thread that loses a
            // race returns the winner's cell, so all callers see one value per slot.
            cells.compareAndSet(cell, null, new BootstrapCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown as the same instance each time, and there is no retry.
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls a bootstrap handle and requires a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error ignored) {
                throw ignored;
            } catch (Throwable ignored) {
                throw new BootstrapMethodError(ignored);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap handle must take at least two parameters, the first being Lookup.
                // identity of arguments[2] then converts the decoder's Object result to
                // double.class or int.class, unboxing it. A wrongly typed result becomes a wrapped
                // ClassCastException.
                if ((bootstrap.type().parameterCount() < 2)
                        || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ignored) {
                throw ignored;
            } catch (Throwable ignored) {
                throw new BootstrapMethodError(ignored);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it maps access, missing-method and
         * missing-field exceptions to their Error counterparts, with IncompatibleClassChangeError
         * for the rest, and attaches the underlying cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable, including checked ones, through an unchecked cast to T. The
         * RuntimeException return type only lets a caller write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
