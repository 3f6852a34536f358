/*
 * Finds, for a span [someF0, someF1] and an offset epsilon, the first and last float x whose
 * rounded sum x + epsilon lies inside the span. Floats are ranked through int keys: a non-negative
 * bit pattern is its own key, and a negative one becomes -(bits & mask) - 1, with the mask read
 * from a constant method. boundsWithin checks that the arguments are finite and the bounds are in
 * order. It then asks findBoundIndex twice for a binary-searched key, converts both keys back to
 * floats and rechecks the lower result before returning the pair. Int, long and float constants
 * are linked lazily through a bootstrap handle and cached once per slot in a shared table.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Finds the floats that land inside a span once an offset is added to them.
 *
 * <p>Floats are compared through a key built from their raw bits that sorts
 * in the same order as the float values themselves.</p>
 */
public final class FloatSumRanges {
    /**
     * No instances are made; every entry point is static.
     */
    private FloatSumRanges() { }

    /**
     * Returns the first and last float whose sum with epsilon lands on value.
     *
     * @return {first, last}, or null if there is none or an argument is not finite
     */
    public static float[] boundsAround(float value, float epsilon) {
        // Passes a span of a single point, so the result covers the floats whose sum with epsilon
        // equals value exactly once rounded.
        return boundsWithin(value, value, epsilon);
    }

    /**
     * Returns the first and last float whose sum with epsilon lies within
     * [someF0, someF1].
     *
     * @param someF0  lower bound of the span (inclusive)
     * @param someF1  upper bound of the span (inclusive)
     * @param epsilon offset added to each candidate float
     * @return {first, last}, or null if an argument is not finite, someF0 comes
     *         after someF1 or no float qualifies
     */
    public static float[] boundsWithin(float someF0, float someF1, float epsilon) {
        // Each bound and epsilon must be finite; NaN or an infinity falls through to the final
        // return null.
        if (Float.isFinite(someF0)) {
            // Runs only when constant0 yields zero, then repeats until constant1 yields zero; each
            // answer is fixed once its cell is filled.
            if (constant0() == 0) {
                while (true) {
                    if (constant1() == 0) {
                        break;
                    }
                }
            }
            if (Float.isFinite(someF1) && Float.isFinite(epsilon)) {
                // compare the bounds by their sortable keys
                int lowerBits = Float.floatToRawIntBits(someF0);
                int lowerKey;
                // A non-negative bit pattern serves as its own key: 1.0f has bits 1065353216, and
                // that is its key.
                if (lowerBits >= 0) {
                    if (constant2() == 0) {
                        while (true) {
                            if (constant2() == 0) {
                                break;
                            }
                        }
                    }
                    lowerKey = lowerBits;
                } else {
                    // A negative pattern is masked with constant3 and mapped through -x - 1. The
                    // result is negative whenever the masked value is zero or more, so such keys
                    // sort below every non-negative key.
                    lowerKey = -(lowerBits & constant3()) - 1;
                }
                int upperBits = Float.floatToRawIntBits(someF1);
                // If someF0's key exceeds someF1's, the span is empty and the method returns null.
                // Equal bounds pass, which is the boundsAround case.
                if (lowerKey <= (upperBits >= 0 ? upperBits : -(upperBits & constant4()) - 1)) {
                    // first float whose sum with epsilon is not below someF0
                    int index0 = findBoundIndex(someF0, epsilon, false);

                    // last float whose sum with epsilon is not above someF1
                    int index1 = findBoundIndex(someF1, epsilon, true) - 1;

                    // index0 is the first key that reaches someF0, and index1 is the last key that
                    // stays within someF1. If index0 passes index1, no float lands inside, as when
                    // one step between neighbouring floats carries the sum across the whole span.
                    if (index0 > index1) {
                        return null;
                    }

                    float from;
                    // Keys map back to bits by inverting the key rule, and a non-negative key is
                    // already a bit pattern.
                    if (index0 >= 0) {
                        from = Float.intBitsToFloat(index0);
                    } else {
                        // ~index0 equals -index0 - 1, which undoes the minus one of the key rule;
                        // constant5 is then ORed back in, as findBoundIndex does with constant14.
                        from = Float.intBitsToFloat(~index0 | constant5());
                    }
                    float to;
                    if (index1 >= 0) {
                        to = Float.intBitsToFloat(index1);
                    } else {
                        to = Float.intBitsToFloat(~index1 | constant6());
                    }

                    // check that the lower result really lands inside the span
                    int sumBits = Float.floatToRawIntBits(from + epsilon);
                    // The sum's key uses the same rule, so it can be compared with the bound keys
                    // as plain ints.
                    int sumKey = sumBits >= 0 ? sumBits : -(sumBits & constant4()) - 1;
                    int minBits = Float.floatToRawIntBits(someF0);
                    int minKey;
                    // Labeled block: every path through it sets minKey before either the early
                    // break or the loop, as the compiler requires before minKey is read.
                    minimum:
                    {
                        if (minBits >= 0) {
                            minKey = minBits;
                        } else {
                            minKey = -(minBits & constant7()) - 1;
                            if (constant1() != 0) {
                                break minimum;
                            }
                        }
                        while (true) {
                            if (constant8() == 0) {
                                break;
                            }
                        }
                    }
                    float[] boundsAround;
                    found:
                    {
                        // When nothing in its key range qualifies, the search returns an edge of
                        // that range. This recheck of from + epsilon against both bounds therefore
                        // turns such a result into null.
                        if (sumKey >= minKey) {
                            int maxBits = Float.floatToRawIntBits(someF1);
                            int maxKey;
                            maximum:
                            {
                                if (maxBits >= 0) {
                                    if (constant1() == 0) {
                                        while (true) {
                                            if (constant2() == 0) {
                                                break;
                                            }
                                        }
                                    }
                                    maxKey = maxBits;
                                } else {
                                    maxKey = -(maxBits & constant3()) - 1;
                                    if (constant8() != 0) {
                                        break maximum;
                                    }
                                }
                                while (true) {
                                    if (constant8() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (sumKey <= maxKey) {
                                // The array length comes from constant9; slots 0 and 1 are filled
                                // just below.
                                boundsAround = new float[constant9()];
                                // minimum limit
                                boundsAround[0] = from;
                                // maximum limit
                                boundsAround[1] = to;
                                break found;
                            }
                        }
                        // Reached when from + epsilon falls below someF0 or above someF1.
                        boundsAround = null;
                        if (constant0() != 0) {
                            return boundsAround;
                        }
                    }
                    // Repeats until constant0 yields zero, a value cached after its first lookup.
                    while (true) {
                        if (constant0() == 0) {
                            break;
                        }
                    }
                    return boundsAround;
                }
            }
        }
        // Reached for any non-finite argument or for bounds given in reverse order.
        return null;
    }

    /**
     * Binary searches the float keys for the first one whose sum with epsilon
     * comes after testValue when safeIndex is set, or is not before it otherwise.
     */
    private static int findBoundIndex(
            float testValue, float epsilon, boolean safeIndex) {

        // The target becomes a key once, and each probe below compares the key of probe + epsilon
        // with it. This relies on round-to-nearest float addition of a fixed epsilon never
        // lowering its result as the probe rises, so the tested condition flips at most once
        // across the keys.
        int valueBits = Float.floatToRawIntBits(testValue);
        int valueIndex;
        value:
        {
            if (valueBits >= 0) {
                if (constant0() == 0) {
                    while (true) {
                        if (constant2() == 0) {
                            break;
                        }
                    }
                }
                valueIndex = valueBits;
            } else {
                // Negative bit patterns use the mask from constant10, the same mask applied to
                // both search limits below.
                valueIndex = -(valueBits & constant10()) - 1;
                if (constant2() != 0) {
                    break value;
                }
            }
            while (true) {
                if (constant0() == 0) {
                    break;
                }
            }
        }

        // The searched keys start at the key of the float from constant11 and stop before indexMax
        // plus constant13. A float outside that range can't be returned, whatever the span.
        int minBits = Float.floatToRawIntBits(constant11());
        int indexMin;
        minimum:
        {
            if (minBits >= 0) {
                if (constant0() == 0) {
                    while (true) {
                        if (constant1() == 0) {
                            break;
                        }
                    }
                }
                indexMin = minBits;
            } else {
                indexMin = -(minBits & constant10()) - 1;
                if (constant2() != 0) {
                    break minimum;
                }
            }
            while (true) {
                if (constant2() == 0) {
                    break;
                }
            }
        }
        // The bounds are longs, so low + high below cannot overflow even with keys near the int
        // limits.
        long low = indexMin;

        int maxBits = Float.floatToRawIntBits(constant12());
        int indexMax;
        maximum:
        {
            if (maxBits >= 0) {
                if (constant0() == 0) {
                    while (true) {
                        if (constant0() == 0) {
                            break;
                        }
                    }
                }
                indexMax = maxBits;
            } else {
                indexMax = -(maxBits & constant10()) - 1;
                if (constant2() != 0) {
                    break maximum;
                }
            }
            while (true) {
                if (constant8() == 0) {
                    break;
                }
            }
        }
        // Adding the long constant13 promotes the sum to long. high itself is never probed,
        // because the floor midpoint stays below high while low < high.
        long high = indexMax + constant13();
        int  presum;

        while (low < high) {
            // Floor midpoint of the long sum; for low 4 and high 9 this gives 6.
            long toPitch = (low + high) >> 1;

            // turn the key back into a float
            int columns = (int) toPitch;
            // Undoes the key rule: non-negative keys are bit patterns, while negative keys go
            // through -key - 1 and an OR with constant14.
            if (columns >= 0) {
                columns = (columns);
            } else {
                columns = -columns - 1;
                columns = columns | constant14();
            }
            float offset = Float.intBitsToFloat(columns);

            // key of the shifted value
            presum = Float.floatToRawIntBits((offset + epsilon));
            if (presum >= 0) {
                presum = (presum);
            } else {
                // The sum's key is built with the constant4 mask, matching the check in
                // boundsWithin.
                presum = (-(presum & constant4()) - 1);
            }

            // safeIndex picks a strict or non-strict comparison. For value 1.0f and epsilon 0,
            // false stops at key 1065353216 and true at 1065353217, so after boundsWithin
            // subtracts one, both ends are 1065353216, that is 1.0f, provided the searched range
            // covers them.
            if (safeIndex ? presum > valueIndex : presum >= valueIndex) {
                // The condition holds at the probe, so the answer is this key or a smaller one.
                high = toPitch;
            } else {
                // The condition fails, so the answer lies after the probe, stepping by constant15.
                low = toPitch + constant15();
            }

        }
        // low equals high here. When no key qualifies, low is the excluded end of the range, which
        // boundsWithin's recheck turns into null.
        return (int) low;
    }

    /**
     * Each constant method reads its own slot: constant0 uses slot 0, constantN uses slot N + 1
     * for N of 1 or more, and slot 1 holds the bootstrap handle. On first use it links the value
     * through bootstrap with a name, a result type and two numbers, then caches the result or the
     * LinkageError.
     */
    private static int constant0() {
        ConstantCell linked = ConstantCell.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(0, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "a",
                                        int.class, 2333640775826123993L,
                                        1142911068), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(0, null, constant);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves the static method a on Bootstraps once and caches it in slot 1; every constant
     * method in this class goes through it.
     */
    private static MethodHandle bootstrap() {
        ConstantCell linked = ConstantCell.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a",
                                        bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                // Reflective failures are converted by failure into a LinkageError, so the cell
                // can store them and get can rethrow them.
                linked = ConstantCell
                        .keep(1, null, ConstantCell.failure(reflective));
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(1, null, constant);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Gives the exact (Lookup, String, Class, long, int) to Object type that findStatic must
     * match; the argument lists in the constant methods follow this order.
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
                                        int.class, 1653828121358185878L,
                                        -1358184845), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(2, null, constant);
            }
        }
        return (int) linked.get();
    }

    private static int constant2() {
        ConstantCell linked = ConstantCell.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(3, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "c",
                                        int.class, -5109840000187406770L,
                                        -850412263), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(3, null, constant);
            }
        }
        return (int) linked.get();
    }

    private static int constant3() {
        ConstantCell linked = ConstantCell.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(4, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "c",
                                        int.class, 6718337753950745340L,
                                        1935541611), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(4, null, constant);
            }
        }
        return (int) linked.get();
    }

    private static int constant4() {
        ConstantCell linked = ConstantCell.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(5, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "d",
                                        int.class, 161304320499031631L,
                                        -1563668274), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(5, null, constant);
            }
        }
        return (int) linked.get();
    }

    private static int constant5() {
        ConstantCell linked = ConstantCell.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(6, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "b",
                                        int.class, -990856684581371275L,
                                        -366658657), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(6, null, constant);
            }
        }
        return (int) linked.get();
    }

    private static int constant6() {
        ConstantCell linked = ConstantCell.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(7, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "a",
                                        int.class, -3683453606862245148L,
                                        -721666848), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(7, null, constant);
            }
        }
        return (int) linked.get();
    }

    private static int constant7() {
        ConstantCell linked = ConstantCell.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(8, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "a",
                                        int.class, -5425561274407715840L,
                                        218703589), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(8, null, constant);
            }
        }
        return (int) linked.get();
    }

    private static int constant8() {
        ConstantCell linked = ConstantCell.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(9, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "d",
                                        int.class, 7670784159601820334L,
                                        1381508155), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(9, null, constant);
            }
        }
        return (int) linked.get();
    }

    private static int constant9() {
        ConstantCell linked = ConstantCell.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(10, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "b",
                                        int.class, 4745243304374544829L,
                                        768679423), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(10, null, constant);
            }
        }
        return (int) linked.get();
    }

    private static int constant10() {
        ConstantCell linked = ConstantCell.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(11, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "b",
                                        int.class, -4007349868574131655L,
                                        -1996752025), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(11, null, constant);
            }
        }
        return (int) linked.get();
    }

    /**
     * constant11 and constant12 link float values, and the cast unboxes the stored Float to give
     * the search limits.
     */
    private static float constant11() {
        ConstantCell linked = ConstantCell.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(12, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "d",
                                        float.class, -5221405199140724022L,
                                        -929704014), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(12, null, constant);
            }
        }
        return (float) linked.get();
    }

    private static float constant12() {
        ConstantCell linked = ConstantCell.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(13, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "d",
                                        float.class, -6837716564153563200L,
                                        -1997396599), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(13, null, constant);
            }
        }
        return (float) linked.get();
    }

    /**
     * constant13 and constant15 link long values, used in findBoundIndex's long arithmetic on its
     * bounds.
     */
    private static long constant13() {
        ConstantCell linked = ConstantCell.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(14, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "b",
                                        long.class, 2714234490496624116L,
                                        207348334), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(14, null, constant);
            }
        }
        return (long) linked.get();
    }

    private static int constant14() {
        ConstantCell linked = ConstantCell.cells.get(15);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(15, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "d",
                                        int.class, -2079595916768914068L,
                                        -1881767738), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(15, null, constant);
            }
        }
        return (int) linked.get();
    }

    private static long constant15() {
        ConstantCell linked = ConstantCell.cells.get(16);
        if (linked == null) {
            try {
                linked = ConstantCell
                        .keep(16, ConstantCell
                                .constant(bootstrap(), MethodHandles.lookup(), "a",
                                        long.class, 7725079446932837387L,
                                        333129731), null);
            } catch (LinkageError constant) {
                linked = ConstantCell.keep(16, null, constant);
            }
        }
        return (long) linked.get();
    }

    /**
     * Holds one linking outcome, a value or an error, published at most once per slot.
     */
    private static final class ConstantCell {

        /**
         * Seventeen slots: one for each of the sixteen constant methods plus slot 1 for the
         * bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<
                ConstantCell> cells = new AtomicReferenceArray<>(17);
        final Object          value;
        final LinkageError    error;

        /**
         * compareAndSet stores the new cell only while the slot is empty, and the slot's content
         * is returned afterwards, so racing callers all share the first stored outcome.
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

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * A cause that is already a LinkageError is reused. Otherwise the exception type picks the
         * error, falling back to IncompatibleClassChangeError, and the original cause or exception
         * becomes its cause.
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
         * The bootstrap handle must take Lookup first. Invoking an identity handle of the type in
         * arguments[2] converts the result, so an int request fails when the result cannot be
         * converted to int.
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
         * Accepts only a CallSite whose target type equals arguments[2]. A mismatch raises
         * WrongMethodTypeException, which is wrapped in BootstrapMethodError.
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
