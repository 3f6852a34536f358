/*
 * Adapts an Extension into a StateSource by wrapping extension targets in LeafNode values. The
 * constructor accepts only an extension whose parent is null, and its error message is a String
 * constant fetched lazily through a bootstrap method in Bootstraps. state wraps the source's own
 * target. resolve wraps whatever extension source.resolve finds for the session and tick, or
 * yields null.
 */
package app.epsilon;

import java.util.Objects;
import java.util.UUID;

public record ResolvedSource(Extension source) implements StateSource {
    public ResolvedSource {
        Objects.requireNonNull(source);
        // Only root extensions are accepted. The message is fetched only on this failing path, so
        // a bootstrap problem surfaces as a LinkageError instead of the IllegalArgumentException.
        if (source.parent() != null) {
            throw new IllegalArgumentException(errorMessage());
        }
    }

    @Override
    public Node state() {
        // Builds a new LeafNode on each call, so two calls return distinct instances.
        return new LeafNode(this.source.target());
    }

    @Override
    public Node resolve(UUID sessionId, long tick, StepCounter counter) {
        // Passes all three arguments through to the extension; an empty result maps to null rather
        // than to a node.
        return (Node) this.source
            .resolve(sessionId, tick, counter)
            .map(extension -> new LeafNode(extension.target()))
            .orElse(null);
    }

    /**
     * Slot 0 holds the message. The bootstrap gets an empty name, String.class, a String and an
     * int, and the first outcome, value or error, is cached.
     */
    private static String errorMessage() {
        ConstantCells linked = ConstantCells.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantCells.keep(0,
                        ConstantCells.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        "",
                        963829664), null);
            } catch (LinkageError error) {
                linked = ConstantCells.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        ConstantCells linked = ConstantCells.cells.get(1);
        if (linked == null) {
            try {
                // Finds static a on Bootstraps with type (Lookup, String, Class, String, int)
                // String, so its constant arguments are a String and an int. Reflective failures
                // are mapped to LinkageError by failure.
                linked = ConstantCells.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantCells.keep(1, null, ConstantCells.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCells.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    /**
     * Per-slot cache of a value or of the LinkageError raised while making it; both lookups above
     * share it.
     */
    private static final class ConstantCells {
        /**
         * Two slots: 0 for the message, 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantCells> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<ConstantCells>(2);
        final Object value;
        final LinkageError error;

        ConstantCells(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantCells keep(int cell, Object value, LinkageError error) {
            // If another thread stored an outcome first, that outcome is returned and this one is
            // dropped.
            cells.compareAndSet(cell, null, new ConstantCells(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals arguments[2].
         * Otherwise it throws ClassCastException or WrongMethodTypeException, and the catch wraps
         * either one as BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity for String.class checks that the bootstrap result is a String before
                // returning it.
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError and keeps a LinkageError cause as is. An
         * IllegalAccessException with no cause becomes an IllegalAccessError caused by that
         * exception.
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any throwable through the unchecked cast, without a checked declaration.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
