/*
 * Adapts an EvalContext to Transform4 by forwarding apply, applyTimes, transformPoint, project and
 * fingerprint to it, and uses that fingerprint as the hash code. sameAs is true only for another
 * wrapper whose context reports sameAs, with four cached flags steering the control path around
 * that test. The flags come from ConstantDecoder.a through a single cached handle, and each result
 * or failure is stored once in a five-slot atomic array so later reads reuse it.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

record TransformWrapper(EvalContext delegate) implements Transform4 {
    @Override
    public Transform2 apply(final Transform2 position) {
        return delegate.apply(position);
    }

    @Override
    public Transform2 applyTimes(final Transform2 position, final int times) {
        return delegate.applyTimes(position, times);
    }

    @Override
    public void transformPoint(final int index, final Transform2 position, final double[] source, final double[] target) {
        delegate.transformPoint(index, position, source, target);
    }

    @Override
    public Keyframe project(final int index, final Keyframe keyframe, final Transform2 position) {
        return delegate.project(index, keyframe, position);
    }

    @Override
    public boolean sameAs(final Transform4 other) {
        // In this labelled block, a match breaks out with true, which skips the false assignment
        // and the flagC early return and goes straight to the flagD loop.
        boolean result;
        matched:
        {
            // Any other Transform4 type yields false without consulting the context, and so does
            // null, since instanceof rejects it.
            if (other instanceof TransformWrapper) {
                if (flagA() == 0) {
                    // spins while the decoded flag is non-zero
                    while (flagB() != 0) {
                    }
                }
                TransformWrapper wrapper = (TransformWrapper) other;
                // Equality is delegated to the context's own sameAs, not to equals.
                if (delegate.sameAs(wrapper.delegate)) {
                    result = true;
                    break matched;
                }
            }
            result = false;
            // When flagC reads non-zero, false is returned at once, bypassing the flagD loop.
            if (flagC() != 0) {
                return result;
            }
        }
        // This point is reached with true after a match, or with false when flagC is zero; flagD
        // is read from its cached slot on every pass.
        while (flagD() != 0) {
        }
        return result;
    }

    @Override
    public int fingerprint() {
        return delegate.fingerprint();
    }

    @Override
    public int hashCode() {
        // This overrides the record's generated hash so that hashing agrees with fingerprint;
        // equals stays the record's, which compares the delegates with equals.
        return delegate.fingerprint();
    }

    private static int flagA() {
        Linkage value = Linkage.cells.get(0);
        if (value == null) {
            try {
                // The bootstrap is called with this class's lookup, a name, int.class as the
                // result type, a long and an int; constant converts its result to int.
                value = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3198643105108501842L, 59212048), null);
            } catch (LinkageError throwable) {
                // Failures are cached as well, so later calls rethrow the same error instead of
                // recomputing.
                value = Linkage.keep(0, null, throwable);
            }
        }
        return (int) value.get();
    }

    // bootstrap method for computed values.
    private static MethodHandle bootstrapHandle() {
        Linkage value = Linkage.cells.get(1);
        if (value == null) {
            try {
                // The method type must match ConstantDecoder.a exactly: parameters Lookup, String,
                // Class, long and int, with an Object result.
                value = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException throwable) {
                // Checked reflection failures become LinkageErrors through failure so they fit the
                // cache.
                value = Linkage.keep(1, null, Linkage.failure(throwable));
            } catch (LinkageError throwable) {
                value = Linkage.keep(1, null, throwable);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int flagB() {
        Linkage value = Linkage.cells.get(2);
        if (value == null) {
            try {
                value = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3321214940306436430L, -2038288450), null);
            } catch (LinkageError throwable) {
                value = Linkage.keep(2, null, throwable);
            }
        }
        return (int) value.get();
    }

    private static int flagC() {
        Linkage value = Linkage.cells.get(3);
        if (value == null) {
            try {
                value = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8532037794261344415L, -276137177), null);
            } catch (LinkageError throwable) {
                value = Linkage.keep(3, null, throwable);
            }
        }
        return (int) value.get();
    }

    private static int flagD() {
        Linkage value = Linkage.cells.get(4);
        if (value == null) {
            try {
                value = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 3296322476019179412L, 2126507635), null);
            } catch (LinkageError throwable) {
                value = Linkage.keep(4, null, throwable);
            }
        }
        return (int) value.get();
    }

    private static final class Linkage {
        /**
         * Five slots, indexed 0 to 4; null means not yet computed.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // Only the first writer fills a slot. A racing thread reads back the winner's entry,
            // so every caller sees one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals arguments[2].
         * Throwables other than Error are wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) result).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                boolean valid =
                        bootstrap.type().parameterCount() >= 2
                                && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class;
                if (!valid) throw new BootstrapMethodError();
                // An identity handle of the requested type converts the result, so a boxed Integer
                // unboxes to int, while null or another type fails and is wrapped below.
                return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(final ReflectiveOperationException error) {
            // A LinkageError cause is reused; otherwise the exception's type picks the error
            // class, with IncompatibleClassChangeError as the fallback.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) converted = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) converted = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) converted = new NoSuchFieldError(error.getMessage());
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable value) throws T {
            throw (T) value;
        }
    }
}
