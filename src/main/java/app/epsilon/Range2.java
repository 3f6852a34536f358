/*
 * An immutable pair of longs, low and high, built by two factories from an input value and long
 * constants resolved at run time. The private decoders and nested Linkage follow the same scheme
 * as in Geometry but keep their own six-slot array and arguments, so same-named decoders in the
 * two classes resolve separately. Nothing is resolved when the record class loads; the first call
 * to fromCenter or fromOffset triggers it, and a stored failure is rethrown on every later call.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

record Range2(long low, long high) {

    /**
     * Low is (C - center) times B and high is (A + center) times G. Unlike Geometry.between, this
     * uses plain arithmetic, so overflow wraps instead of throwing. Geometry.whole divides by both
     * ends, so a center that zeroes either one makes it throw.
     */
    static Range2 fromCenter(long center) {
        return new Range2((decodeC() - center) * decodeB(), (decodeA() + center) * decodeG());
    }

    /**
     * Both ends are products of two shifted terms: low is (B - E) times (A - offset) and high is
     * (G + E) times (C + offset). E is read once into base and used on both sides. An offset equal
     * to decodeA() makes low zero whatever the other constants are.
     */
    static Range2 fromOffset(long offset) {
        long base = decodeE();
        return new Range2((decodeB() - base) * (decodeA() - offset), (decodeG() + base) * (decodeC() + offset));
    }

    /**
     * Same resolve-once pattern as in Geometry: an empty slot is filled through Linkage.constant
     * with this class's lookup, or with the LinkageError that call threw, and get then returns the
     * long or rethrows.
     */
    private static long decodeC() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "a", long.class, 8366070889432493318L, -816098433), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 1 caches the handle to Bootstraps.a for all five decoders here; a reflective failure is
     * turned into a LinkageError by failure and cached as well.
     */
    private static MethodHandle decodeHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", decodeType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decodeType() {
        // The same bootstrap type as in Geometry, so both classes bind the same Bootstraps.a
        // method.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};

        return MethodType.methodType(Object.class, parameters);
    }

    private static long decodeB() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "b", long.class, 5682850573291194139L, 1398560254), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long decodeA() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "c", long.class, -3277386742705062031L, 1920753024), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long decodeG() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "d", long.class, -7751675096028002800L, -1365289622), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long decodeE() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "a", long.class, 8099890970336608169L, -28575970), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    // One lazily resolved value or linkage failure per cell; the first stored result wins.
    private static final class Linkage {
        /**
         * Six slots, 0 to 5: slot 1 is the handle, slot 0 serves decodeC, and slots 2 to 5 serve
         * decodeB, decodeA, decodeG and decodeE.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet only fills an empty slot, and the reread returns
         * whatever is there, including an earlier error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() throws LinkageError {
            if (this.error != null) {
                throw this.error;
            }
            Object object = this.value;
            return object;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap starts with a Lookup parameter, invokes it, and converts the
         * result through identity on the requested class. Non-Error failures are wrapped in
         * BootstrapMethodError so callers catch a single LinkageError type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a lookup exception to its Error counterpart, or returns its LinkageError cause
         * unchanged, with the original cause chained.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
