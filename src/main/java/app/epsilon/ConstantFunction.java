/*
 * A Vector that yields the same number whatever context and transform it is given. Its index comes
 * from a constant decoded lazily through a decoder method. The constant is cached in one slot of
 * an atomic array, and slot 1 caches the decoder handle. A failure during decoding is cached as a
 * LinkageError and rethrown on later calls.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record ConstantFunction(double value) implements Vector {
    @Override
    public double evaluate(EvalContext context, Transform2 transform) {
        return value;
    }

    @Override
    public int index() {
        // Every instance reports the same index, since it comes from a single static cached
        // constant.
        return indexConstant();
    }

    private static int indexConstant() {
        // Slot 0 is empty until the first successful or failed decode; after that the stored entry
        // is reused.
        var constantLinkage = ConstantLinkage.cells.get(0);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                // The accessor passes the lookup, a name, the int type and two numbers, matching
                // the parameter order of bootstrapType.
                constantLinkage = ConstantLinkage.keep(0, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "a", Integer.TYPE, 2869532296608857464L, -1288990274), null);
            } catch (LinkageError e) {
                // Caching the error means every later call to index rethrows it rather than
                // decoding again.
                constantLinkage = ConstantLinkage.keep(0, null, e);
            }
        }
        final int constant = (int) constantLinkage.get();
        return constant;
    }

    // Resolves the static decoder method that produces the constants above.
    private static MethodHandle bootstrapHandle() {
        // Slot 1 keeps the resolved decoder handle, or the error from resolving it.
        var bootstrapLinkage = ConstantLinkage.cells.get(1);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure maps the reflective exception to a LinkageError so it can be cached like
                // the other failures.
                bootstrapLinkage = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            } catch (LinkageError e) {
                bootstrapLinkage = ConstantLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) bootstrapLinkage.get();
    }

    private static MethodType bootstrapType() {
        // The decoder's expected signature: Lookup, String, Class, long, int, returning Object.
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class,String.class,Class.class,long.class,int.class});
    }

    private static final class ConstantLinkage {
        /**
         * Two slots: 0 for the index constant, 1 for the decoder handle.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            // Only the first entry stored in a slot survives; later callers get that entry even if
            // they computed their own.
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is rethrown on every call instead of returning a value.
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                // Requires the handle's result to be a CallSite whose target type equals args[2],
                // otherwise it throws.
                final var result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final var call = (CallSite) result;
                if (!call.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return call;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Rejects handles whose first parameter isn't a Lookup or that take fewer than two
                // parameters.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                final var type = (Class<?>) args[2];
                // Converting through identity(type) checks that the decoded result fits the
                // requested type; a mismatch surfaces as BootstrapMethodError.
                return MethodHandles.identity(type).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Reuses a LinkageError cause directly, otherwise builds the closest LinkageError
            // subtype for the reflective exception.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            var result = (LinkageError) new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }

            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
