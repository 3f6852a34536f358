/*
 * Declares the contract shared by SimpleFloatRange and RangeSegment: a float range backed by an
 * IndexRangeSet, with membership tests, index-to-value lookup, clipping and ULP-distance
 * calculation. requireValid guards construction by rejecting an empty set. Its exception message
 * is resolved lazily by validationMessage, which invokes the bootstrap handle found by
 * bootstrapHandle and caches the result in ConstantLinkage.cells. Each cell keeps the first
 * outcome stored in it, whether a value or a LinkageError, and later calls reuse it.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public sealed interface FloatRange2 permits SimpleFloatRange, RangeSegment {
    IndexRangeSet rangeSet();

    FloatRange2 withRangeSet(IndexRangeSet rangeSet);

    boolean contains(float value);

    float valueAt(int rangeIdx);

    List spans();

    /**
     * Returns its argument unchanged when it is non-empty, so a caller can validate and assign in
     * one expression; an empty set throws IllegalStateException, and a null set fails at isEmpty
     * with NullPointerException. The message is resolved only on the failure path.
     */
    static IndexRangeSet requireValid(IndexRangeSet rangeSet) {
        if (rangeSet.isEmpty()) throw new IllegalStateException(validationMessage());
        return rangeSet;
    }

    FloatRange2 clip(float ulp, StepCounter stats);

    int ulpDistance(double a, double b);

    // Constant-pool values
    private static String validationMessage() {
        // Cell 0 holds the message; a null cell means it has not been resolved yet.
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a lookup, a name, the String result class, a String and
                // an int; constant checks the handle's shape and casts the result to String.
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -831549673), null);
            } catch (LinkageError error) {
                // A resolution failure is cached as well, so every later call rethrows the same
                // error instead of retrying.
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches a handle to the static method a on ConstantDecoder, looked up with
                // the signature built by bootstrapType.
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Checked reflective exceptions are turned into the matching LinkageError by
                // failure before being cached.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            } catch (LinkageError e) {
                linked = ConstantLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Mirrors the arguments passed through constant: lookup, name, result class, a String and
        // an int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /** Caches each lazily resolved constant, or the error raised while resolving it. */
    final class ConstantLinkage {
        /**
         * Two cells: 0 for the message and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        ConstantLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * Only the first ConstantLinkage stored in a cell is kept; a thread that loses the race
         * drops its own result and returns the stored one.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }
        /**
         * Rethrows the cached error, if there is one, on every call.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals args[2]; an Error
         * passes through unchanged and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object made = bsm.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // Rejects a handle with fewer than two parameters or whose first parameter is not
                // Lookup; identity on args[2] then casts the bootstrap result to the requested
                // class.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error, defaulting to IncompatibleClassChangeError, so a NoSuchMethodException
            // becomes a NoSuchMethodError carrying the same message.
            if (e.getCause() instanceof LinkageError le) return le;
            var le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }
        /**
         * Rethrows any throwable without a checked declaration by casting it to the inferred type
         * parameter; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
