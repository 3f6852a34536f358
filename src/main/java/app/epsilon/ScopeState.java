/*
 * Immutable scope record of a non-negative count and depth plus a pending flag, whose transitions
 * return a new state, the receiver when nothing changes, or the shared FLAGGED instance. settle
 * marks a state pending, and flatten folds depth into count and clears the flag, while
 * increaseDepth and addDepth change depth alone. The constructor's error text and the int guards
 * read by settle and reduceDepth are not literals: each is resolved on first use by calling
 * ConstantDecoder.a through a method handle. Each resolved value or linkage failure is cached in
 * its own LinkageCell slot and replayed on later calls.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Within this record, settle and reduceDepth set pending and flatten clears it, while the other
 * transitions carry it over unchanged.
 */
record ScopeState(int count, int depth, boolean pending) {
    static final ScopeState EMPTY = new ScopeState(0, 0, false);
    /**
     * Shared all-zero pending state returned by settle and reduceDepth, so callers may get this
     * same object back.
     */
    static final ScopeState FLAGGED = new ScopeState(0, 0, true);

    ScopeState {
        // Every transition builds through this check, so a depth+1 or count+depth that wraps
        // negative surfaces here as IllegalArgumentException; the message is resolved only when
        // the check fails.
        if (count < 0 || depth < 0) {
            throw new IllegalArgumentException(errorMessage());
        }
    }

    ScopeState increaseDepth() {
        // At depth Integer.MAX_VALUE the increment wraps negative and the constructor throws.
        return new ScopeState(count, depth + 1, pending);
    }

    ScopeState addDepth(final int delta) {
        // Zero returns this instance; a negative delta is accepted while the sum stays
        // non-negative, e.g. depth 2 with delta -3 gives -1 and throws.
        return delta == 0 ? this : new ScopeState(count, depth + delta, pending);
    }

    ScopeState settle() {
        if (pending) {
            return this;
        }
        // A non-zero count or depth keeps both values and only sets pending, e.g. (0, 3, false)
        // becomes (0, 3, true); only (0, 0, false) reaches FLAGGED.
        if (count != 0) {
            return new ScopeState(count, depth, true);
        }
        // guard loops driven by linked constants; they do not affect the result
        if (outerGuard() == 0) {
            while (loopGuard() != 0) {
            }
        }
        if (depth != 0) {
            return new ScopeState(count, depth, true);
        }
        if (settleGuard() == 0) {
            while (spinGuard() != 0) {
            }
        }
        return FLAGGED;
    }

    ScopeState reduceDepth(final int delta) {
        // The result depends on delta alone, never on this state's fields: delta 5 gives 4, stored
        // as count with depth 0, i.e. (4, 0, true); a delta of 1 or less clamps to 0 and yields
        // FLAGGED.
        final int nextDepth = Math.max(0, delta - 1);
        final ScopeState current;
        if (nextDepth != 0) {
            current = new ScopeState(nextDepth, 0, true);
            // Both exits of this branch return the same current, so the guard decides only whether
            // the trailing loop runs.
            if (outerGuard() != 0) {
                return current;
            }
        } else {
            if (loopGuard() == 0) {
                while (spinGuard() != 0) {
                }
            }
            current = FLAGGED;
        }
        while (settleGuard() != 0) {
        }
        return current;
    }

    ScopeState flatten() {
        // e.g. (2, 3, true) becomes (5, 3, false), keeping depth; non-pending states come back
        // unchanged.
        return pending ? new ScopeState(count + depth, depth, false) : this;
    }

    private static String errorMessage() {
        // Once slot 0 holds a value or a LinkageError, every later call returns that value or
        // rethrows that same error without resolving again.
        var cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // constant wraps non-Error failures in BootstrapMethodError, a LinkageError, so
                // the catch below caches them too.
                cell = LinkageCell.keep(0, LinkageCell.constant(stringDecoder(), MethodHandles.lookup(), "", String.class, "", -732852695), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        return (String) cell.get();
    }

    private static MethodHandle stringDecoder() {
        // Slot 1 caches the handle to ConstantDecoder.a taking (Lookup, String, Class, String,
        // int) and returning String; lookup exceptions become LinkageErrors through failure.
        var cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType stringDecoderType() {
        return MethodType.methodType(String.class, MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class);
    }

    private static int outerGuard() {
        // Each guard uses its own slot, is decoded through intDecoder, and is unboxed to int by
        // constant's identity step.
        var cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.constant(intDecoder(), MethodHandles.lookup(), "", int.class, 2801161144813130299L, -498648233), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        return (int) cell.get();
    }

    private static MethodHandle intDecoder() {
        // Slot 3 holds the overload of a that takes a long and returns Object, shared by all four
        // guards.
        var cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", intDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType intDecoderType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class);
    }

    private static int loopGuard() {
        var cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.constant(intDecoder(), MethodHandles.lookup(), "", int.class, -1510355645278905966L, -2018176141), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int settleGuard() {
        var cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.constant(intDecoder(), MethodHandles.lookup(), "", int.class, 1994682168779270347L, 1970435127), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        return (int) cell.get();
    }

    private static int spinGuard() {
        var cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.constant(intDecoder(), MethodHandles.lookup(), "", int.class, -2904590415049925894L, 599597644), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        return (int) cell.get();
    }

    private static final class LinkageCell {
        /**
         * One slot per lazily resolved constant, indices 0 to 6 as used above.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(final int id, final Object value, final LinkageError error) {
            // First writer wins: a thread losing the race drops its own result and returns the
            // stored cell, so all callers see one value or error per slot.
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle handle, final Object... values) {
            try {
                final var result = handle.invokeWithArguments(values);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(values[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle handle, final Object... values) {
            try {
                // values[2] is the requested result Class; its identity handle casts or unboxes
                // the decoded result to that type.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) values[2]).invoke(handle.invokeWithArguments(values));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(final ReflectiveOperationException exception) {
            // A LinkageError already set as the cause is returned as is; otherwise the exception
            // type picks the error, defaulting to IncompatibleClassChangeError, e.g.
            // NoSuchMethodException becomes NoSuchMethodError.
            if (exception.getCause() instanceof final LinkageError error) {
                return error;
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when present, else the exception itself; the
            // fresh error has no cause yet, so initCause does not throw.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
