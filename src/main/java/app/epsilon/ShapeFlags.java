/*
 * Reports whether a shape's interval counts as open: an UNBOUNDED kind always is, and any other
 * kind except EXACT is closed when low equals high. The guard accessors are resolved once through
 * Bootstraps.a and cached in LinkCell.cells, following the same keep-first-result scheme used for
 * every slot.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record ShapeFlags(ShapeKind kind, float low, float high, BoundingBox shape) {
    public boolean isOpen() {
        boolean result;
        // UNBOUNDED skips the bound check entirely, whatever low and high hold.
        if (this.kind != ShapeKind.UNBOUNDED) {
            // guard values are resolved lazily through the bootstrap method
            if (guardA() == 0) {
                while (true) {
                    if (guardB() == 0) {
                        break;
                    }
                }
            }
            // Primitive float comparison: a NaN bound never equals anything, so it yields true,
            // while 0.0f and -0.0f compare equal and yield false. For example, kind CLOSED-like
            // with low 2.5 and high 2.5 gives false, but EXACT with the same bounds gives true.
            if (this.kind != ShapeKind.EXACT && this.low == this.high) {
                result = false;
                // Both paths return false: a nonzero guardC() returns here, otherwise control
                // falls through to the final loop and returns the same result.
                if (guardC() != 0) {
                    return result;
                }
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        // The result is already fixed at this point; the guard calls do not change it.
        while (true) {
            if (guardD() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Caches its resolved int in slot 0; a LinkageError raised during resolution is stored instead
     * and rethrown on each call.
     */
    private static int guardA() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -13841299788009782L, 1697087554), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The handle is looked up once and stored in slot 1, shared by every guard accessor; a
     * reflective failure is converted to a LinkageError first.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter list (Lookup, String, Class, long, int) matches the five arguments each guard
     * passes to constant.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType((Class)Object.class, new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE});
    }

    private static int guardB() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -725392992190309915L, 1791676241), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardC() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, 3331269881999112233L, -1725662351), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardD() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, -4793517374451866186L, 1035757057), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class LinkCell {
        final Object value;
        final LinkageError error;
        /**
         * Five slots, indices 0 to 4, one per cached handle or guard value.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(5);

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is written, so concurrent first calls all end up with the same
            // stored cell.
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Wraps every non-Error failure in BootstrapMethodError; a non-CallSite result or a target
         * type other than arguments[2] is rejected.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            Object value;
            try {
                value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing through an identity handle of the requested class converts the bootstrap
                // result to that type or fails.
                return MethodHandles.identity((Class)((Class)arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Reuses a LinkageError cause if present, otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(error.getMessage());
            }
            replacement.initCause(error.getCause() == null ? (Throwable)error : error.getCause());
            return replacement;
        }

        /**
         * Relies on erasure: the cast to T is unchecked, so a checked exception escapes without a
         * throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
