/*
 * Keeps a fixed set of packed positions, each paired with an int value, in two parallel arrays
 * that are copied at construction. Membership, value, range, column and XZ questions are answered
 * by linear scans in array order. When a StepCounter is supplied, each lookup charges it the full
 * key count before scanning, whatever the outcome. Positions are packed and unpacked by
 * WorldChunk, and throwIfContains turns a hit into a PositionException carrying the packed key.
 * Exception messages, guard values and shift amounts come from private helpers that resolve each
 * constant once through ConstantLinkage and cache either the value or the linkage error in a
 * shared atomic array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * No method writes to keys or values after construction, so results depend only on the arrays as
 * copied.
 */
public final class PositionSet {
    /**
     * Duplicates are allowed, and every lookup stops at the first match in index order.
     */
    private final long[] keys;
    /**
     * values[i] belongs to keys[i]; the constructor's check guarantees that the two lengths are
     * equal.
     */
    private final int[] values;
    /**
     * Optional; when it is null, no steps are charged.
     */
    private final StepCounter tracker;

    public PositionSet(long[] keys, int[] values, StepCounter tracker) {
        // An empty set is rejected, as are mismatched lengths: 3 keys with 2 values throws. A null
        // array fails with NullPointerException when its length is read, and a failed message
        // resolution throws its cached LinkageError instead.
        if (keys.length != values.length || keys.length == 0) {
            throw new IllegalArgumentException(constructorMessage());
        }

        // The copies decouple the set from later writes to the caller's arrays.
        this.keys = keys.clone();
        this.values = values.clone();
        this.tracker = tracker;
    }

    // The guard loops spin on values resolved from the constant source at first use.
    public static void throwIfContains(PositionSet set, int x, int y, int z) {
        // A null set counts as containing nothing, and the method returns after the guard check
        // without packing the coordinates.
        if (set == null) {
            // The inner loop exits only once guardBeta() reads zero; each guard is resolved once
            // and then cached, so it returns the same value on every pass.
            if (guardAlpha() == 0) {
                while (true) {
                    if (guardBeta() == 0) {
                        return;
                    }
                }
            }
            return;
        }

        // Matching needs the stored keys to use the same packing as WorldChunk.packLocal.
        long key = WorldChunk.packLocal(x, y, z);

        if (set.contains(key)) {
            if (guardGamma() == 0) {
                while (true) {
                    if (guardDelta() == 0) {
                        break;
                    }
                }
            }
            // A hit always ends in this exception carrying the packed key, while a miss returns
            // normally.
            throw new PositionException(key);
        }
    }

    public boolean contains(long key) {
        // With a tracker, the guard check and the step charge run first, and a nonzero
        // guardDelta() breaks past the spin loop. Without a tracker, or when guardDelta() is zero,
        // the loop on guardBeta() runs before the scan.
        guarded: {
            if (tracker != null) {
                if (guardAlpha() == 0) {
                    while (true) {
                        if (guardGamma() == 0) {
                            break;
                        }
                    }
                }
                // The whole key count is charged even when the match comes first: with 5 keys and
                // a hit at index 0, 5 steps are still added.
                tracker.addSteps(keys.length);
                if (guardDelta() != 0) {
                    break guarded;
                }
            }
            while (true) {
                if (guardBeta() == 0) {
                    break;
                }
            }
        }

        for (long search : keys) {
            if (search == key) {
                return true;
            }
        }

        return false;
    }

    public int getValue(long key) {
        // Unlike the other lookups, this one has no labeled block: after charging steps it goes
        // straight to the scan.
        if (tracker != null) {
            if (guardAlpha() == 0) {
                while (true) {
                    if (guardGamma() == 0) {
                        break;
                    }
                }
            }
            tracker.addSteps(keys.length);
        }

        // Duplicate keys resolve to the value at the lowest index.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return values[i];
            }
        }

        // A missing key throws rather than returning a default; if the message itself fails to
        // resolve, its cached LinkageError is thrown instead.
        throw new IllegalArgumentException(valueMessage());
    }

    /**
     * Bounds are inclusive on every axis: a key at (3, 5, 7) lies within x 0..3, y 5..5 and z
     * 7..9. If any start exceeds its end, no key can match and the result is false.
     */
    public boolean containsInRange(int startX, int endX, int startY, int endY, int startZ, int endZ) {
        // Same layout as contains, but with guardBeta and guardAlpha in the check, guardGamma
        // deciding the skip and guardDelta driving the loop.
        guarded: {
            if (tracker != null) {
                if (guardBeta() == 0) {
                    while (true) {
                        if (guardAlpha() == 0) {
                            break;
                        }
                    }
                }
                tracker.addSteps(keys.length);
                if (guardGamma() != 0) {
                    break guarded;
                }
            }
            while (true) {
                if (guardDelta() == 0) {
                    break;
                }
            }
        }

        for (long key : keys) {
            // Each key is unpacked into all three coordinates before any comparison.
            int x = WorldChunk.unpackX(key);
            int y = WorldChunk.unpackY(key);
            int z = WorldChunk.unpackZ(key);

            if (x >= startX && x <= endX && y >= startY && y <= endY && z >= startZ && z <= endZ) {
                return true;
            }
        }

        return false;
    }

    /**
     * y is ignored, so any key sharing x and z matches whatever its height.
     */
    public boolean containsXZ(int x, int z) {
        guarded: {
            if (tracker != null) {
                if (guardBeta() == 0) {
                    while (true) {
                        if (guardGamma() == 0) {
                            break;
                        }
                    }
                }
                tracker.addSteps(keys.length);
                if (guardDelta() != 0) {
                    break guarded;
                }
            }
            while (true) {
                if (guardAlpha() == 0) {
                    break;
                }
            }
        }

        for (long key : keys) {
            if (WorldChunk.unpackX(key) == x && WorldChunk.unpackZ(key) == z) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first key in array order with matching x and z, so when several heights share a
     * column the lowest index wins; if none matches, it throws.
     */
    public long findKey(int x, int z) {
        guarded: {
            if (tracker != null) {
                if (guardBeta() == 0) {
                    while (true) {
                        if (guardGamma() == 0) {
                            break;
                        }
                    }
                }
                tracker.addSteps(keys.length);
                if (guardDelta() != 0) {
                    break guarded;
                }
            }
            while (true) {
                if (guardAlpha() == 0) {
                    break;
                }
            }
        }

        for (long key : keys) {
            if (WorldChunk.unpackX(key) == x && WorldChunk.unpackZ(key) == z) {
                return key;
            }
        }

        throw new IllegalArgumentException(keyMessage());
    }

    /**
     * Compares after an arithmetic right shift, which groups positions into cells: with a shift of
     * s, every unpacked x from x<<s to (x<<s)+(1<<s)-1 maps to x, and negatives round down, so -1
     * stays -1.
     */
    public boolean containsColumn(int x, int z) {
        guarded: {
            if (tracker != null) {
                if (guardAlpha() == 0) {
                    while (true) {
                        if (guardGamma() == 0) {
                            break;
                        }
                    }
                }
                tracker.addSteps(keys.length);
                if (guardDelta() != 0) {
                    break guarded;
                }
            }
            while (true) {
                if (guardBeta() == 0) {
                    break;
                }
            }
        }

        for (long key : keys) {
            // The shift helpers are called once per key but return cached values after the first
            // resolution; Java uses only the low five bits of an int shift amount.
            if (WorldChunk.unpackX(key) >> shiftX() == x && WorldChunk.unpackZ(key) >> shiftZ() == z) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves cell 0 once and stores either the String or the LinkageError, so every later call
     * returns that string or rethrows that same error.
     */
    private static String constructorMessage() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                // arguments[2], here String.class, is the type that constant() checks the
                // bootstrap's result against.
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -1903403562), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * A ReflectiveOperationException from the lookup is converted by failure() into a LinkageError
     * so that it can be cached like any other error.
     */
    private static MethodHandle stringBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameters are a Lookup, a name, a type, then a String and an int, matching the five
     * arguments that the string helpers pass.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; the cast unboxes the stored value after constant() has already converted it through
     * int.class.
     */
    private static int guardAlpha() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 7983619897364765838L,
                        479270015), null);
            } catch (LinkageError error) {
                // A failure in intBootstrap() arrives here as its cached LinkageError and is
                // stored in this cell too, so both cells then fail alike.
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3 is shared by every int helper, so one lookup of ConstantDecoder.a serves all four
     * guards and both shifts.
     */
    private static MethodHandle intBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", intType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(3, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same shape as stringType, but with a long before the int and Object as the return type; the
     * int helpers pass their long and int in those two slots.
     */
    private static MethodType intType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int guardBeta() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 1464930063242619839L,
                        522665434), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5, resolved and cached exactly like the other guards.
     */
    private static int guardGamma() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5,
                        ConstantLinkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 319355181992618627L,
                        -855762215), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardDelta() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6,
                        ConstantLinkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -3252067972105166419L,
                        -745424575), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 7 holds the message for a missing key in getValue.
     */
    private static String valueMessage() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 1767663479), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 8 holds the message for an unmatched column in findKey.
     */
    private static String keyMessage() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(8,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -1966311793), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 9, used for x by containsColumn.
     */
    private static int shiftX() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(9,
                        ConstantLinkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -6557375204470076792L,
                        -1306924896), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 10, used for z by containsColumn, which is the last slot in the array.
     */
    private static int shiftZ() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(10,
                        ConstantLinkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -7825499533314676683L,
                        -856745951), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily resolved constants, one cell each, cached together with any linkage error.
    private static final class ConstantLinkage {
        /**
         * Eleven slots, indices 0 to 10, one for each helper above; a null slot means that
         * constant has not yet been resolved.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when two threads resolve at once, the first
         * stored result wins and both of them return it.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * The same error object is rethrown on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects the bootstrap to produce a CallSite whose target type equals arguments[2]. A
         * non-CallSite result or a mismatched type is raised as a runtime exception, which the
         * catch wraps in BootstrapMethodError, while Errors pass through unwrapped.
         */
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

        /**
         * Requires at least two bootstrap parameters, the first a Lookup. It then runs the
         * bootstrap's result through identity on arguments[2], so with int.class a null result or
         * one that cannot convert to int fails and is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    // This is thrown inside the try, but as an Error, so the first catch rethrows
                    // it unchanged.
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                // BootstrapMethodError and other LinkageErrors escape as they are, which lets the
                // helpers' LinkageError catches store them.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly. IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any Throwable, checked ones included, be thrown without a
         * throws clause at the call site; the RuntimeException return type lets a caller write
         * throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
