/*
 * A Kernel wrapping a single Vec3 key and reporting no domain. Sampling evaluates the key through
 * TransformChain without caching. Applying passes the keyframe straight to the evaluator and
 * ignores the remaining and box transforms. Cached values are matched with TransformChain.sameBox.
 * Equality and hashing use only the key, so two wrappers of equal keys are interchangeable. Branch
 * constants are resolved once through a static bootstrap method on ConstantBootstrap and cached in
 * five Linkage cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class WrapperNode extends Kernel {
    private final Vec3 key;

    WrapperNode(Vec3 key) {
        this.key = key;
    }

    @Override
    Vec3 domain() {
        // Returns null unlike ShiftNode, so any caller of domain must handle a missing domain for
        // this kernel.
        return null;
    }

    @Override
    Transform2 sample(TransformChain math, Mapper mapper) {
        // The mapper is not used; the result depends only on the key and the chain.
        return math.evaluateUncached(key);
    }

    Transform2 applyTo(Transform4 evaluator, Transform2 keyframe, Transform2 remaining,
                       Transform2 box) {
        // Only the keyframe reaches the evaluator; remaining and box are accepted to fit the
        // shared apply signature.
        return evaluator.apply(keyframe);
    }

    boolean matchesKey(Transform2 current, Transform2 cached) {
        // Cached and current values are compared with TransformChain.sameBox rather than equals.
        return TransformChain.sameBox(current, cached);
    }

    @Override
    public boolean equals(Object other) {
        boolean same = false;
        // Null and other Kernel types fail the pattern match, leaving same false.
        if (other instanceof WrapperNode node) {
            if (constantValue0() == 0) {
                while (constantValue1() != 0) {
                }
            }
            // A null key throws NullPointerException here, as it would in hashCode.
            if (key.equals(node.key)) {
                same = true;
            }
        }
        if (!same && constantValue2() != 0) {
            return false;
        }
        while (constantValue3() != 0) {
        }
        return same;
    }

    @Override
    public int hashCode() {
        // Uses only the key, matching equals, so wrappers of equal keys hash alike.
        return key.hashCode();
    }


    @Override
    boolean matches(Object key, Object keyframe) {
        // Both arguments must be Transform2 instances, or the cast throws ClassCastException.
        return matchesKey((Transform2) key, (Transform2) keyframe);
    }

    @Override
    Object apply(Transform4 evaluator, Object keyframe, Transform2 remaining, Transform2 box) {
        // The cast requires a Transform2 keyframe; remaining and box are forwarded but unused.
        return applyTo(evaluator, (Transform2) keyframe, remaining, box);
    }

    // Resolves an int constant through the bootstrap method, cached per cell.
    private static int constantValue0() {
        // Cell 0 holds this constant; the first caller invokes the bootstrap with this class's
        // lookup, a name, int.class and two numeric arguments.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -7385817584994132417L,
                        1271420060), null);
            } catch (LinkageError error) {
                // Stores the failure so every later call rethrows it without linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all constantValue methods in this class.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are mapped to LinkageError so callers see one error type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantValue1() {
        // Same pattern as constantValue0, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -449394908881399867L,
                        -1825332611), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue2() {
        // Same pattern, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 29511024468836715L,
                        -511100852), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue3() {
        // Same pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6251510047621206535L,
                        1484417373), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily linked values and handles, one cell each; a linkage failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Five cells: 0 and 2 to 4 for constants and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored Linkage wins and all racing callers return it.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The CallSite's target type must equal arguments[2], or WrongMethodTypeException
                // is raised.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle unboxes the bootstrap result to int; a result of another
                // type throws ClassCastException, which is wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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
            // Uses the original cause when present, else the reflective exception, as the new
            // error's cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Throws any throwable unchecked; the declared return type exists only so callers can
            // write throw pass(e).
            throw (T) thrown;
        }
    }
}
