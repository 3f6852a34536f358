/*
 * Implements Kernel for double-array values tied to a fixed index and scale. sample reads a vector
 * from the Mapper, apply passes a copy of the current value to the Transform4, and matches decides
 * when a Cursor step is unchanged. Keys compare and hash by index, domain and scale. The constants
 * that steer matches and equals, and the two hashCode multipliers, come from private methods that
 * each load once through a bootstrap method handle and cache the value or failure in a static slot
 * array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class VectorKey extends Kernel {

    private final Vec3 domain;
    /**
     * Passed to both sampleVector and transformPoint, so sampling and stepping use the same index.
     */
    private final int index;
    private final double scale;

    VectorKey(Vec3 domain, int index, double scale) {
        this.domain = domain;
        this.index = index;
        this.scale = scale;
    }

    @Override
    Vec3 domain() {
        return domain;
    }

    @Override
    double[] sample(TransformChain node, Mapper mapper) {
        return mapper.sampleVector(index, scale);
    }

    /**
     * clone copies every element, so for value {1.0, 2.0, 3.0} transformPoint gets its own
     * three-element array rather than the caller's. A fresh one-element array is the last argument
     * on every call.
     */
    double[] apply(Transform4 transform, double[] value, Transform2 key, Transform2 cellKey) {
        double[] rotated = value.clone();
        transform.transformPoint(index, key, rotated, new double[1]);
        return rotated;
    }

    /**
     * Compares only elements 0 and 1 with TransformChain.sameBits, so later elements are ignored.
     * Arrays shorter than two elements throw ArrayIndexOutOfBoundsException.
     */
    boolean matches(double[] a, double[] b) {
        boolean match;
        found:
        {
            // Element 1 is read only when element 0 passes sameBits, so a one-element pair whose
            // first elements differ returns false without an exception.
            if (TransformChain.sameBits(a[0], b[0])) {
                // The gate calls only decide whether these empty loops repeat, and they change no
                // state; a gate whose load failed rethrows its LinkageError.
                if (firstGate() == 0) do {
                } while (secondGate() != 0);
                if (TransformChain.sameBits(a[1], b[1])) {
                    if (thirdGate() == 0) do {
                    } while (fourthGate() != 0);
                    match = true;
                    break found;
                }
            }
            match = false;

            // Both exits return match; the gate only decides whether the trailing loop runs.
            if (fourthGate() != 0)
                return match;
        }

        do {
        } while (firstGate() != 0);
        return match;
    }

    /**
     * Requires another VectorKey with the same index, an equal domain and a scale that sameBits
     * accepts, checked in that order; null and any other type return false.
     */
    @Override
    public boolean equals(Object o) {
        boolean match;
        found:
        {
            if (o instanceof VectorKey) {
                if (secondGate() == 0) do {
                } while (firstGate() != 0);
                VectorKey other = (VectorKey) o;
                if (index == other.index) {
                    if (fourthGate() == 0) do {
                    } while (secondGate() != 0);
                    // domain must be non-null, or both this call and hashCode throw
                    // NullPointerException.
                    if (domain.equals(other.domain)) {
                        if (thirdGate() == 0) do {
                        } while (firstGate() != 0);
                        if (TransformChain.sameBits(scale, other.scale)) {
                            if (fourthGate() == 0) do {
                            } while (thirdGate() != 0);
                            match = true;
                            break found;
                        }
                    }
                }
            }
            match = false;

            // Both exits return match, as in matches.
            if (secondGate() != 0)
                return match;
        }

        do {
        } while (thirdGate() != 0);
        return match;
    }

    @Override
    public int hashCode() {
        // Evaluates (domain.hashCode() * f1 + index) * f2 + Double.hashCode(scale), with f1 and f2
        // from the two hash-factor methods; int arithmetic wraps on overflow. If either factor
        // failed to load, every call throws that LinkageError.
        return (domain.hashCode() * firstHashFactor() + index) * secondHashFactor()
                + Double.hashCode(scale);
    }

    @Override
    boolean matches(Object a, Object b) {
        // The casts select the double[] overload rather than recursing; a non-array argument
        // throws ClassCastException.
        return matches((double[]) a, (double[]) b);
    }

    @Override
    Object apply(Transform4 transform, Object value, Transform2 key, Transform2 cellKey) {
        return apply(transform, (double[]) value, key, cellKey);
    }

    // Each gate loads an int constant through the bootstrap method once and caches the value or the failure.
    private static int firstGate() {
        LinkCell linked = LinkCell.cells.get(0);
        // A null slot means not loaded yet; racing threads may each run the bootstrap, but keep
        // stores only the first result.
        if (linked == null) {
            try {
                // After the name and the int result type, a long and an int go to the bootstrap
                // unchanged.
                linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE,
                        2197434697085341879L, -455808646), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the bootstrap method's signature for findStatic to succeed; constant rechecks
        // that the first parameter is a Lookup.
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int secondGate() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE,
                        8088628182112864256L, 1338517206), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int thirdGate() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE,
                        7800077518762453557L, 750044285), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fourthGate() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE,
                        6890639369867391600L, -683457614), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slots 5 and 6 follow the same load-once pattern and supply hashCode's two multipliers.
     */
    private static int firstHashFactor() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE,
                        8509963373968640117L, 176680789), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int secondHashFactor() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE,
                        -2581203776294734169L, -581347627), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class LinkCell {
        /**
         * Seven slots: 0 and 2 to 4 for branch constants, 1 for the bootstrap handle, and 5 and 6
         * for the hash factors.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored; a thread that lost the race discards its
            // own cell and returns the winner's.
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as it is; otherwise IllegalAccess, NoSuchMethod and
            // NoSuchField exceptions map to their Error counterparts, and anything else to
            // IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                converted = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                converted = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                converted = new NoSuchFieldError(error.getMessage());
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // identity on args[2], which is Integer.TYPE here, turns the Object result into an
                // int, so a null or non-Integer result is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable tr) {
                throw new BootstrapMethodError(tr);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a CallSite whose target type equals args[2]; any other result raises
                // ClassCastException or WrongMethodTypeException, which are rethrown as
                // BootstrapMethodError.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable tr) {
                throw new BootstrapMethodError(tr);
            }
        }

        /**
         * The unchecked cast lets checked throwables leave without a throws clause; the
         * RuntimeException return type only allows callers to write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
