/*
 * Computes a hash for a pair of an int tag and a key object. The tag is multiplied by a factor,
 * and Matcher keys supply their own hash() in place of hashCode(). Every int it needs, both the
 * factor and the branch checks, is produced on first use by calling ConstantDecoder.a through a
 * method handle. The result is then cached in a per-class array of BootstrapCell slots. The
 * decoder handle sits in slot 1 and is resolved before any constant that needs it, so a failed
 * lookup surfaces as the same LinkageError from every later constant.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Equality stays the record default over tag and key; only hashCode is replaced.
 */
record HashedKey(int tag, Object key) {

    @Override
    public int hashCode() {
        // The factor is decoded once and then read from slot 0. Multiplication and the final
        // addition wrap silently on int overflow, which is harmless for a hash.
        int result = tag * tagFactor();
        Object key = this.key;
        int keyHash;
        if (key instanceof Matcher) {
            // The check loops only steer control flow. Each exits as soon as its check yields
            // zero, and both return statements give result + keyHash, so the hash does not depend
            // on which path runs.
            if (flowCheck() == 0) {
                while (true) {
                    if (loopCheck() == 0) break;
                }
            }
            keyHash = ((Matcher) key).hash();
        } else {
            // A null key is not a Matcher, so it reaches this call and throws
            // NullPointerException.
            keyHash = this.key.hashCode();
            // The early return yields the same sum as the tail of the method, so skipping the
            // final loop leaves the hash unchanged.
            if (earlyReturnCheck() != 0) return result + keyHash;
        }
        while (true) {
            if (tailCheck() == 0) break;
        }
        return result + keyHash;
    }

    /**
     * Reads slot 0. On a miss it decodes an int from the long and int arguments via constant(). A
     * LinkageError from decoding is stored in the slot in place of a value, so every later call
     * rethrows it and does not retry.
     */
    private static int tagFactor() {
        BootstrapCell linked = BootstrapCell.cells.get(0);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(0,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class,
                                -3532437429689420406L, 549492969), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    // The decoder handle is looked up once; a lookup failure is cached and rethrown on every access.
    private static MethodHandle numberDecoder() {
        BootstrapCell linked = BootstrapCell.cells.get(1);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(1,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", numberDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                // findStatic reports failures as checked reflective exceptions; failure() turns
                // them into a LinkageError so the slot can hold them like any other linkage
                // failure.
                linked = BootstrapCell.keep(1, null, BootstrapCell.failure(error));
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Describes the static ConstantDecoder.a overload that takes a lookup, a name, a type, a long
     * and an int and returns Object. findStatic must match it exactly or it throws
     * NoSuchMethodException.
     */
    private static MethodType numberDecoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2, filled with the same lazy decode-and-cache steps as tagFactor.
     */
    private static int flowCheck() {
        BootstrapCell linked = BootstrapCell.cells.get(2);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(2,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class,
                                -2563234896327882999L, -2086486915), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 3, resolved only when a Matcher key takes the branch that needs it.
     */
    private static int loopCheck() {
        BootstrapCell linked = BootstrapCell.cells.get(3);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(3,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class,
                                -1564658587688012882L, -457678517), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 4, read only for keys that are not Matchers.
     */
    private static int earlyReturnCheck() {
        BootstrapCell linked = BootstrapCell.cells.get(4);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(4,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class,
                                -7080976963558124777L, -1239678406), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 5, read on every path that does not return early.
     */
    private static int tailCheck() {
        BootstrapCell linked = BootstrapCell.cells.get(5);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(5,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class,
                                4231009223005731421L, 1982260838), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Holds either a resolved value or the LinkageError that resolving it raised. The cells array
     * has six slots, one per cached constant or handle, at the indices used by the methods above.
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
            // compareAndSet keeps only the first cell stored. Threads racing on a miss therefore
            // all return the cell that won, and a value computed by a losing thread is discarded.
            cells.compareAndSet(cell, null, new BootstrapCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The same error instance is rethrown on every call, so a failed slot never recovers.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes a bootstrap handle that must produce a CallSite whose target type equals
         * arguments[2]. Other Errors propagate unchanged, and any other Throwable is wrapped in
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
                // Rejects a bootstrap handle with fewer than two parameters or with a first
                // parameter that is not Lookup. Passing the result through identity of
                // arguments[2] converts the decoder's Object to the requested type, unboxing it
                // for int.class. A result of the wrong type fails with ClassCastException, which
                // is then wrapped in BootstrapMethodError.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
            // IncompatibleClassChangeError. The original cause, or the exception itself when there
            // is none, is attached.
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
         * The unchecked cast to T lets any Throwable, checked or not, escape without a throws
         * clause. The declared RuntimeException return value is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
