/*
 * Holds one Transform2 and maps every input to it: apply and applyTimes return it whatever they
 * get, and project wraps it in a Keyframe with the given index. sameAs matches only another
 * IdentityTransform whose stored point TransformChain.sameBox accepts, while fingerprint uses the
 * point's own hash. The nested IdentityLinker resolves int constants once through the static
 * method a on Bootstraps and caches them in five atomic slots. In sameAs they only decide whether
 * a wait loop runs before the same answer is returned, and a link failure comes out as a
 * LinkageError.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Transform that maps every point to the stored one.
 *
 * @param origin the point every application returns.
 */
record IdentityTransform(Transform2 origin) implements Transform4 {

    /**
     * The input is never read, so even a null point returns origin.
     */
    @Override
    public Transform2 apply(Transform2 point) {
        return origin;
    }

    /**
     * Overrides the interface default, which calls apply repeatedly; here times is ignored, so
     * zero or a negative count also returns origin.
     */
    @Override
    public Transform2 applyTimes(Transform2 point, int times) {
        return origin;
    }

    /**
     * Only idx and origin reach the result; the incoming keyframe and transform are ignored.
     */
    @Override
    public Keyframe project(int idx, Keyframe point, Transform2 current) {
        return Keyframe.of(idx, origin);
    }

    @Override
    public boolean sameAs(Transform4 other) {
        // Only another IdentityTransform can match. Origins are compared with TransformChain.sameBox,
        // not with record equality.
        if (other instanceof IdentityTransform identity) {
            // A zero readConstant0 starts a loop polling readConstant1 until it reads zero; the
            // match test below runs either way.
            if (readConstant0() == 0) {
                while (true) {
                    if (readConstant1() == 0) {
                        break;
                    }
                }
            }
            // A false result falls through to the final false, skipping the later reads.
            if (TransformChain.sameBox(origin, identity.origin)) {
                // The nested loop returns true once readConstant3 reads zero, the same value the
                // line after it returns, so these reads never change the answer.
                if (readConstant2() == 0) {
                    while (true) {
                        if (readConstant3() == 0) {
                            return true;
                        }
                    }
                }
                return true;
            }
        }
        // Reached for null, for other Transform4 types and for origins that sameBox rejects.
        return false;
    }

    @Override
    public int fingerprint() {
        // Hashes the stored point only; a null origin makes this throw NullPointerException.
        return origin.hashCode();
    }

    /**
     * Caches, one cell per slot, the outcome of resolving each linked constant and the bootstrap handle.
     */
    private static final class IdentityLinker {
        /**
         * One holder per slot; the first stored holder wins.
         */
        static final AtomicReferenceArray<IdentityLinker> cells = new AtomicReferenceArray<>(5);
        /**
         * Linked value, or null when linking failed.
         */
        final Object value;
        /**
         * Linkage failure rethrown on every read.
         */
        final LinkageError error;

        /**
         * Each holder carries either a linked value or the LinkageError from trying to link it.
         */
        IdentityLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a holder in the slot unless one is already there, then returns the slot's holder.
         */
        static IdentityLinker keep(int index, Object value, LinkageError error) {
            // When threads race on an empty slot, only the first compareAndSet lands, and every
            // caller returns that holder.
            cells.compareAndSet(index, null, new IdentityLinker(value, error));
            return cells.get(index);
        }

        /**
         * Returns the linked value or rethrows the stored failure.
         */
        Object get() {
            // A failure is cached for good: later reads rethrow it without another bootstrap call.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes a call-site bootstrap and checks the site's type against the requested one.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite callSite)) throw new ClassCastException();
                // The target type must match the MethodType passed at index 2 exactly.
                if (!callSite.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Invokes a constant bootstrap and converts its result to the requested type.
         */
        static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least one more parameter, or
                // linking fails at once.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Converts the Object result through the identity handle of the requested class,
                // int.class for every read here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching linkage error.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // An existing LinkageError cause is kept; otherwise, for example, an
            // IllegalAccessException becomes an IllegalAccessError carrying the same message.
            if (cause.getCause() instanceof LinkageError e) return e;
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        /**
         * Rethrows any throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast is erased at run time, so any throwable, checked or not, leaves as is.
            throw (T) thrown;
        }
    }

    /**
     * Reads a linked int constant, resolving it through the bootstrap on first use.
     */
    private static int readConstant0() {
        // Cell 0 is this constant's; cell 1 holds the handle, and cells 2, 3 and 4 serve
        // readConstant1, readConstant2 and readConstant3.
        IdentityLinker linked = IdentityLinker.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError from bootstrapHandle is caught here too, so it is cached in cell
                // 0 as well as cell 1.
                linked = IdentityLinker.keep(0, IdentityLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4804299297022891637L, 327116217), null);
            } catch (LinkageError e) {
                linked = IdentityLinker.keep(0, null, e);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        IdentityLinker linked = IdentityLinker.cells.get(1);
        if (linked == null) {
            try {
                // Looks up Bootstraps.a with bootstrapType's signature once; later calls reuse
                // cell 1.
                linked = IdentityLinker.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = IdentityLinker.keep(1, null, IdentityLinker.failure(e));
            } catch (LinkageError e) {
                linked = IdentityLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the argument list each read passes: lookup, name, class, long, int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int readConstant1() {
        IdentityLinker linked = IdentityLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = IdentityLinker.keep(2, IdentityLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -6666035150010439401L, 1717983603), null);
            } catch (LinkageError e) {
                linked = IdentityLinker.keep(2, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int readConstant2() {
        IdentityLinker linked = IdentityLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = IdentityLinker.keep(3, IdentityLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3310280834537950582L, 85436741), null);
            } catch (LinkageError e) {
                linked = IdentityLinker.keep(3, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int readConstant3() {
        IdentityLinker linked = IdentityLinker.cells.get(4);
        if (linked == null) {
            try {
                // Slot 4 is the last cell of the array.
                linked = IdentityLinker.keep(4, IdentityLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8819243272994160068L, -1937406995), null);
            } catch (LinkageError e) {
                linked = IdentityLinker.keep(4, null, e);
            }
        }
        return (int) linked.get();
    }

}
