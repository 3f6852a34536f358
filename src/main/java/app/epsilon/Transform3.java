package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Equality and hashing cover all seven components, including both wrapped lists.
 */
public record Transform3 (int count, List entries, List names, double scale, Bounds4 origin, float width, float height) implements Component {
    /**
     * Both lists always pass through SliceList.wrap, including those given to the canonical
     * constructor.
     */
    public Transform3 {
        entries = SliceList.wrap(entries);
        names = SliceList.wrap(names);
    }
    /**
     * IDENTITY must stay declared above EMPTY. Static fields initialise in order, so swapping them
     * would give EMPTY a null origin.
     */
    public static final Bounds4 IDENTITY = new Bounds4(Vec3.ORIGIN, Vec3.ORIGIN, constantFloat0(), constantFloat1(), constantFloat2());
    public static final Transform3 EMPTY = new Transform3(0, List.of(), List.of(), constantDouble0(), IDENTITY, constantFloat0(), constantFloat1());
    /**
     * True only when entries and names are both empty. Count, scale, origin and the sizes play no
     * part.
     */
    public boolean isEmpty() {
        if (this.entries.isEmpty()) {
            if (constantInt0() == 0) {
                while (true) {
                    if (constantInt1() == 0) {
                        break;
                    }
                }
            }
            if (this.names.isEmpty()) {
                if (constantInt2() == 0) {
                    while (true) {
                        if (constantInt3() == 0) {
                            return true;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Each accessor owns one fixed cell. The first call resolves the value and stores it, and
     * every later call reads the cell.
     */
    private static float constantFloat0() {
        final var cell = ConstantLinkage.cells.get(0);
        if (cell == null) try {
            return (float) ConstantLinkage.keep(0, ConstantLinkage.constant(Transform3.bootstrapHandle(), MethodHandles.lookup(), "d", float.class, 5013707804769732530L, 1331834229), null).get();
        } catch (final LinkageError error) {
            return (float) ConstantLinkage.keep(0, null, error).get();
        }
        return (float) cell.get();
    }
    /**
     * The lookup runs once and is kept in cell 1. A reflective exception is converted to a
     * LinkageError so it can be stored and rethrown like other failures.
     */
    private static MethodHandle bootstrapHandle() {
        final var cell = ConstantLinkage.cells.get(1);
        if (cell == null) try {
            return (MethodHandle) ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", Transform3.bootstrapType()), null).get();
        } catch (final ReflectiveOperationException error) {
            return (MethodHandle) ConstantLinkage.keep(1, null, ConstantLinkage.failure(error)).get();
        } catch (final LinkageError error) {
            return (MethodHandle) ConstantLinkage.keep(1, null, error).get();
        }
        return (MethodHandle) cell.get();
    }
    /**
     * This must match the declared signature of Bootstraps.a, or findStatic fails with
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }
    private static float constantFloat1() {
        final var cell = ConstantLinkage.cells.get(2);
        if (cell == null) try {
            return (float) ConstantLinkage.keep(2, ConstantLinkage.constant(Transform3.bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -304967688867026268L, -138160142), null).get();
        } catch (final LinkageError error) {
            return (float) ConstantLinkage.keep(2, null, error).get();
        }
        return (float) cell.get();
    }
    private static float constantFloat2() {
        final var cell = ConstantLinkage.cells.get(3);
        if (cell == null) try {
            return (float) ConstantLinkage.keep(3, ConstantLinkage.constant(Transform3.bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -4532915644983035896L, 590606439), null).get();
        } catch (final LinkageError error) {
            return (float) ConstantLinkage.keep(3, null, error).get();
        }
        return (float) cell.get();
    }
    private static double constantDouble0() {
        final var cell = ConstantLinkage.cells.get(4);
        if (cell == null) try {
            return (double) ConstantLinkage.keep(4, ConstantLinkage.constant(Transform3.bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -6915942120547908118L, -138160142), null).get();
        } catch (final LinkageError error) {
            return (double) ConstantLinkage.keep(4, null, error).get();
        }
        return (double) cell.get();
    }
    private static int constantInt0() {
        final var cell = ConstantLinkage.cells.get(5);
        if (cell == null) try {
            return (int) ConstantLinkage.keep(5, ConstantLinkage.constant(Transform3.bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5242552065800633446L, 1331834229), null).get();
        } catch (final LinkageError error) {
            return (int) ConstantLinkage.keep(5, null, error).get();
        }
        return (int) cell.get();
    }
    private static int constantInt1() {
        final var cell = ConstantLinkage.cells.get(6);
        if (cell == null) try {
            return (int) ConstantLinkage.keep(6, ConstantLinkage.constant(Transform3.bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3571252210931503659L, -133491281), null).get();
        } catch (final LinkageError error) {
            return (int) ConstantLinkage.keep(6, null, error).get();
        }
        return (int) cell.get();
    }
    private static int constantInt2() {
        final var cell = ConstantLinkage.cells.get(7);
        if (cell == null) try {
            return (int) ConstantLinkage.keep(7, ConstantLinkage.constant(Transform3.bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 8508006772718784547L, -1669062923), null).get();
        } catch (final LinkageError error) {
            return (int) ConstantLinkage.keep(7, null, error).get();
        }
        return (int) cell.get();
    }
    private static int constantInt3() {
        final var cell = ConstantLinkage.cells.get(8);
        if (cell == null) try {
            return (int) ConstantLinkage.keep(8, ConstantLinkage.constant(Transform3.bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 1772346700911712020L, 313970485), null).get();
        } catch (final LinkageError error) {
            return (int) ConstantLinkage.keep(8, null, error).get();
        }
        return (int) cell.get();
    }
    // Caches each constant resolved through the bootstrap method, or the error raised while resolving it.
    private static final class ConstantLinkage {
        /**
         * Cells 0 to 8: cell 1 holds the bootstrap handle and each other cell holds one constant.
         * A new accessor needs an unused index and a larger array.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        ConstantLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only an empty cell is written, so the first thread to finish wins. The losing thread
         * returns the winner's result and drops its own.
         */
        static ConstantLinkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown unchanged on every call.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }
        static Object site(MethodHandle bootstrap, Object...arguments) {
            try {
                var made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) made).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {throw error;}
            catch (Throwable thrown) {throw new BootstrapMethodError(thrown);}
        }
        /**
         * The handle must take a Lookup first. arguments[2] is the target class, and the identity
         * handle converts the result to it, for example unboxing a Float to float. A mismatch
         * raises ClassCastException, which is wrapped here. Errors pass through unwrapped.
         */
        static Object constant(MethodHandle bootstrap, Object...arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {throw error;}
            catch (Throwable thrown) {throw new BootstrapMethodError(thrown);}
        }
        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the matching
         * error, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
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
            error.initCause(thrown.getCause() == null? thrown : thrown.getCause());
            return error;
        }
        static < T extends Throwable > RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
