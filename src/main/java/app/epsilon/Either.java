/*
 * Either holds either a plain float or a FloatSet, and marks which one by whether the set
 * reference is null. ofFloat wraps a float directly, while ofOther rejects a set whose rawBits
 * match one cached long, turns a set matching another cached long into the float form through
 * pointValue, and otherwise keeps the set. unwrap, asQuantity, floatValue and normalize convert
 * between the two forms, and equals and hashCode compare floats by raw bits and sets through
 * FloatSet. Every message, sentinel long, filler float and int guard comes lazily from the nested
 * ConstantLinkage cache. That cache calls ConstantDecoder's static method a once per cell and
 * keeps either the result or the linkage error.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class Either {

    /**
     * Built during class initialization, so the first use of Either resolves cells 0 and 1. A
     * linkage failure there surfaces while the class is being initialized.
     */
    public static final Either ZERO = ofFloat(zeroValue());

    /**
     * Read by floatValue only in the float form. In the set form it holds the cached filler from
     * fallbackFloat or normalizedFloat.
     */
    private final float number;
    /**
     * Null means the float form; isFloat tests exactly this.
     */
    private final FloatSet other;

    private Either(float number, FloatSet other) {
        this.number = number;
        this.other = other;
    }

    /**
     * The value is not validated, so NaN payloads and -0.0f keep their bits, which matters because
     * equals compares raw bits.
     */
    public static Either ofFloat(float value) {
        return new Either(value, null);
    }

    /**
     * Calls other.rawBits() at once, so a null set fails with NullPointerException. The rejection
     * check runs before the collapse check, so a set matching unsetEnd never reaches the
     * pointValue path.
     */
    static Either ofOther(FloatSet other) {
        // Compares against the long cached in cell 2. Each guard loop below ends on the first pass
        // whose guard reads zero, and a guard value does not change once it is cached.
        if (other.rawBits() == unsetEnd()) {
            if (skipGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            // The message text is resolved lazily from cell 5 through the String-typed bootstrap
            // handle.
            throw new IllegalArgumentException(illegalArgMessage());
        }
        Either result;
        // A set whose raw bits equal the cell 7 long is stored as a float, so it compares equal to
        // ofFloat of the same pointValue.
        if (other.rawBits() == singleEnd()) {
            if (exitGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) {
                        break;
                    }
                }
            }
            result = ofFloat(other.pointValue());
        } else {
            // The number slot gets the cell 10 filler. floatValue never returns it because isFloat
            // is false for this instance.
            result = new Either(fallbackFloat(), other);
            // The early return skips the trailing guard loop. Either exit returns the same result.
            if (skipGuard() != 0) {
                return result;
            }
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * The float form returns this same instance. The set form builds a new float-form Either from
     * pointValue on every call, so repeated calls give equal but distinct objects.
     */
    public Either unwrap() {
        Either result;
        if (isFloat()) {
            result = this;
        } else {
            result = ofFloat(other.pointValue());
            if (exitGuard() != 0) {
                return result;
            }
        }
        while (true) {
            if (spinGuard() == 0) {
                break;
            }
        }
        return result;
    }

    public boolean isFloat() {
        return other == null;
    }

    /**
     * Fails with IllegalStateException on the set form instead of exposing the filler stored in
     * number; the message is resolved from cell 11.
     */
    public float floatValue() {
        if (!isFloat()) {
            throw new IllegalStateException(notFloatMessage());
        }
        return number;
    }

    /**
     * The float form creates a new singleton set on each call, while the set form hands back the
     * stored reference itself.
     */
    public FloatSet asQuantity() {
        FloatSet result;
        if (isFloat()) {
            if (skipGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            result = FloatSet.singletonOf(number);
        } else {
            result = other;
            if (exitGuard() != 0) {
                return result;
            }
        }
        while (true) {
            if (spinGuard() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Float form: summary is neighborhoodOf(number). Set form: summary is the complement of the
     * stored set. The instance is returned unchanged only when it is in set form and its set
     * equals that summary; otherwise a new instance carries the summary with the cell 12 float as
     * its number.
     */
    public Either normalize() {
        FloatSet summary;
        // The labeled block lets the set branch leave early without running the trailing guard
        // loop, while still reaching the comparison below.
        computed: {
            if (isFloat()) {
                if (skipGuard() == 0) {
                    while (true) {
                        if (exitGuard() == 0) {
                            break;
                        }
                    }
                }
                summary = FloatSet.neighborhoodOf(number);
            } else {
                summary = other.complement();
                if (spinGuard() != 0) {
                    break computed;
                }
            }
            while (true) {
                if (exitGuard() == 0) {
                    break;
                }
            }
        }
        // The null check means a float-form instance never returns itself here, even though it
        // computed a summary.
        if (other != null && other.equals(summary)) {
            if (loopGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) {
                        break;
                    }
                }
            }
            return this;
        }
        float pick = normalizedFloat();
        return new Either(pick, summary);
    }

    /**
     * Float form: the raw int bits of number. Set form: Long.hashCode of rawBits, which XORs the
     * high and low 32-bit halves; for example 0x0000000100000002L gives 1 ^ 2 = 3. For sets this
     * differs from hashCode, which delegates to FloatSet.hashCode.
     */
    int rawHash() {
        int hash;
        if (isFloat()) {
            if (loopGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) {
                        break;
                    }
                }
            }
            hash = Float.floatToRawIntBits(number);
        } else {
            hash = Long.hashCode(other.rawBits());
            if (exitGuard() != 0) {
                return hash;
            }
        }
        while (true) {
            if (skipGuard() == 0) {
                break;
            }
        }
        return hash;
    }

    /**
     * Instances of different forms are never equal. Floats compare by raw bits, so 0.0f (bits
     * 0x00000000) and -0.0f (bits 0x80000000) differ, while a NaN equals another NaN with
     * identical bits. Sets compare through FloatSet.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Either) {
            if (loopGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) {
                        break;
                    }
                }
            }
            // This local shadows the field of the same name, so the field is reached as this.other
            // below.
            Either other = (Either) obj;
            if (isFloat() == other.isFloat()) {
                boolean same;
                if (isFloat()) {
                    if (skipGuard() == 0) {
                        while (true) {
                            if (loopGuard() == 0) {
                                break;
                            }
                        }
                    }
                    // Raw bits are used instead of ==, which would treat 0.0f and -0.0f as equal
                    // and NaN as unequal to itself.
                    if (Float.floatToRawIntBits(number) == Float.floatToRawIntBits(other.number)) {
                        if (skipGuard() == 0) {
                            while (true) {
                                if (exitGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        same = true;
                    } else {
                        same = false;
                    }
                } else {
                    // this.other is non-null here because both sides are in set form.
                    same = this.other.equals(other.other);
                    if (loopGuard() != 0) {
                        return same;
                    }
                }
                while (true) {
                    if (skipGuard() == 0) {
                        break;
                    }
                }
                return same;
            }
            // Reached when the forms differ; both exits return false.
            if (exitGuard() != 0) {
                return false;
            }
        }
        while (true) {
            if (spinGuard() == 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Float form hashes the same raw bits that equals compares, so float-form instances that are
     * equal also hash alike. Set form delegates to the set's own hashCode.
     */
    @Override
    public int hashCode() {
        int hash;
        if (isFloat()) {
            if (spinGuard() == 0) {
                while (true) {
                    if (skipGuard() == 0) {
                        break;
                    }
                }
            }
            hash = Float.floatToRawIntBits(number);
        } else {
            hash = other.hashCode();
            if (loopGuard() != 0) {
                return hash;
            }
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return hash;
    }

    /**
     * Caches resolved constants and bootstrap handles, one cell each; a failed link is kept and rethrown.
     */
    private static final class ConstantLinkage {

        /**
         * There are 13 cells, and each index from 0 to 12 belongs to exactly one accessor below.
         * An empty cell means the constant has not been resolved yet.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(13);

        /**
         * The resolved constant, or null when error is set.
         */
        final Object value;

        /**
         * Non-null when resolution failed; get then rethrows this same instance.
         */
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell, so under a race the first
         * stored entry wins and every caller gets that one. A losing thread's freshly resolved
         * value is discarded, and a cached failure is never retried.
         */
        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Each call on a failed cell throws the same cached error object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals args[2]. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if(!(result instanceof CallSite))
                    throw new ClassCastException();
                if(!((CallSite)result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup. Passing the result
         * through an identity handle of the class in args[2] converts it to that type, for example
         * unboxing a Float for float.class, and a mismatch becomes a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, IllegalAccessException to
         * IllegalAccessError, and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if(exception.getCause()instanceof LinkageError e2)return e2;
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if(exception instanceof IllegalAccessException)error = new IllegalAccessError(exception.getMessage());
            if(exception instanceof NoSuchMethodException)error = new NoSuchMethodError(exception.getMessage());
            if(exception instanceof NoSuchFieldException)error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
            }
        /**
         * The unchecked cast to T lets any throwable, including a checked one, be thrown without
         * declaring it. The method never returns normally.
         */
        static <T extends Throwable>RuntimeException pass(Throwable cause) throws T {
            throw (T)cause;
        }
        }

    /**
     * Read the cell, resolve it and keep the result if the cell is empty, cache any LinkageError,
     * including the BootstrapMethodError thrown by constant, and then unbox the value or rethrow
     * the error.
     */
    private static float zeroValue() {
        var linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments follow bootstrapType in order: Lookup, the empty name, the
                // requested class, a long and an int.
                linked = ConstantLinkage.keep(
                        0,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                float.class,
                                2812657529444618833L,
                                -75292858),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (float) linked.get();
        }

    /**
     * Looks up a on ConstantDecoder with the long-based type. ReflectiveOperationException is
     * converted through failure so that it can be cached as a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        var linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                ConstantDecoder.class,
                                "a",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException exception) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
        }

    /**
     * The type is rebuilt on each call but is consulted only while cell 1 is empty.
     */
    private static MethodType bootstrapType() {
        var parameters = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                long.class,
                int.class
        };
        return MethodType.methodType(Object.class, parameters);
        }

    /**
     * Cell 2: the long whose match makes ofOther throw.
     */
    private static long unsetEnd() {
        var linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        2,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                long.class,
                                -4817477008494334763L,
                                1022329163),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
        }

    /**
     * Cell 3 guard.
     */
    private static int skipGuard() {
        var linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        3,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -3225553565593534103L,
                                1022329163),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
        }

    /**
     * Cell 4 guard.
     */
    private static int loopGuard() {
        var linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        4,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -666566745266248422L,
                                -836098528),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
        }

    /**
     * Cell 5, resolved through stringHandle, whose fourth argument is a String instead of a long.
     */
    private static String illegalArgMessage() {
        var linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        5,
                        ConstantLinkage.constant(
                                stringHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                1930122711),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
        }

    /**
     * Same method name a but a different parameter type, so findStatic selects the String
     * overload; cached separately in cell 6.
     */
    private static MethodHandle stringHandle() {
        var linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        6,
                        MethodHandles.lookup().findStatic(
                                ConstantDecoder.class,
                                "a",
                                stringType()),
                        null);
            } catch (ReflectiveOperationException exception) {
                linked = ConstantLinkage.keep(6, null, ConstantLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
        }

    /**
     * The parameters differ from bootstrapType only in the fourth slot, and the return type is
     * String.
     */
    private static MethodType stringType() {
        var parameters = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                String.class,
                int.class
        };
        return MethodType.methodType(String.class, parameters);
        }

    /**
     * Cell 7: the long whose match makes ofOther collapse a set to its point value.
     */
    private static long singleEnd() {
        var linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        7,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                long.class,
                                -1513508488714846204L,
                                1060154897),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (long) linked.get();
        }

    /**
     * Cell 8 guard.
     */
    private static int exitGuard() {
        var linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        8,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                5931491345612131916L,
                                -1313204956),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
        }

    /**
     * Cell 9 guard.
     */
    private static int spinGuard() {
        var linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        9,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                809792959515258800L,
                                -2042944546),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
        }

    /**
     * Cell 10: the number stored in set-form instances created by ofOther.
     */
    private static float fallbackFloat() {
        var linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        10,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                float.class,
                                3117925216711849671L,
                                -1634183422),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return (float) linked.get();
        }

    /**
     * Cell 11: the message used by floatValue.
     */
    private static String notFloatMessage() {
        var linked = ConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        11,
                        ConstantLinkage.constant(
                                stringHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                -222092981),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(11, null, error);
            }
        }
        return (String) linked.get();
        }

    /**
     * Cell 12: the number stored in instances created by normalize.
     */
    private static float normalizedFloat() {
        var linked = ConstantLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        12,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                float.class,
                                7703888022515720120L,
                                -1472314166),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(12, null, error);
            }
        }
        return (float) linked.get();
        }
    }
