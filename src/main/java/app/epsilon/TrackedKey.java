/*
 * Record pairing a non-null player context with a non-zero inputs value, rejecting other arguments
 * in its compact constructor. The rejection message comes from a bootstrap method on
 * ConstantDecoder and is cached in the nested linkage class, slot 0 for the message and slot 1 for
 * the bootstrap handle.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record TrackedKey(PlayerContext level, int inputs) implements Action, Handler {
    public TrackedKey {
        // A null level throws NullPointerException before inputs is examined.
        Objects.requireNonNull(level);
        // The message is resolved only on this path; if resolution fails, its cached LinkageError
        // is thrown instead of the IllegalArgumentException.
        if (inputs == 0) {
            throw new IllegalArgumentException(message());
        }
    }

    /**
     * Resolves the rejection message once into slot 0; a lookup failure rethrown by
     * bootstrapHandle is caught here and cached in this slot as well.
     */
    private static String message() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                                "", -397566131), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Finds static a on ConstantDecoder with the signature from bootstrapType and caches the
     * handle, or the converted failure, in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            } catch (LinkageError linkageError) {
                linked = ConstantLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, target type, a String and an int, returning String.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Lazily resolves bootstrapped constants and caches the result or the linkage failure per slot.
    private static final class ConstantLinkage {
        /**
         * Two slots: 0 for the message, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored into a slot; racing callers all return
         * that entry.
         */
        static ConstantLinkage keep(int index, Object value, LinkageError fault) {
            cells.compareAndSet(index, null, new ConstantLinkage(value, fault));
            return cells.get(index);
        }

        /**
         * A cached error is rethrown on every call rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Requires the bootstrap to yield a CallSite whose target type equals arguments[2]; other
         * outcomes are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }

                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // identity on arguments[2] converts the bootstrap's result to the requested
                    // class, so a non-String result fails instead of being cached.
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                // Errors propagate unchanged; other throwables become BootstrapMethodError, a
                // LinkageError the getters cache.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a lookup failure to a LinkageError: an existing LinkageError cause is reused,
         * otherwise the exception's kind picks the error type.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            Object linkageError;
            if (thrown.getCause() instanceof LinkageError) {
                linkageError = (LinkageError) thrown.getCause();
            } else {
                linkageError = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) linkageError).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return (LinkageError) linkageError;
        }

        /**
         * Rethrows any throwable without a checked declaration, since the cast to T is erased;
         * callers can write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
