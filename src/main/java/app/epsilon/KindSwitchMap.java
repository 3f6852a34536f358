/*
 * Builds a table from LaneKind ordinals to int codes when the class is initialized. LINEAR gets
 * the literal 1. BRANCH, LEFT and RIGHT get ints from ConstantDecoder.a, called through one method
 * handle that is looked up once and shared. Slot 1 of the nested cell array holds that handle, and
 * slots 0, 2 and 3 hold the three ints. A cell keeps either a value or the LinkageError raised
 * while producing it, so a failure repeats on every later read.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class KindSwitchMap {
    /**
     * One entry per LaneKind constant; ordinals left unassigned stay 0.
     */
    static final int[] $SwitchMap$ac$epsilon$sim$Lanes$Kind = new int[LaneKind.values().length];

    static {
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.LINEAR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // A NoSuchFieldError here skips only this entry; any other error escapes and fails class
        // initialization.
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.BRANCH.ordinal()] = linkedInt0();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.LEFT.ordinal()] = linkedInt1();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.RIGHT.ordinal()] = linkedInt2();
        } catch (NoSuchFieldError e) {}
    }

    /**
     * Produces the BRANCH code by invoking the shared handle with a lookup, "a", int.class and two
     * numbers; the result or the error lands in slot 0.
     */
    private static int linkedInt0() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0,
                        LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "a", int.class, 8609677861264769481L,
                        -192957452), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The findStatic result is cached in slot 1, and a reflective failure is converted by failure
     * so that it can be cached too.
     */
    private static MethodHandle linkedHandle0() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", linkedType0()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape (Lookup, String, Class, long, int) returning Object, matching the arguments that
     * constant passes.
     */
    private static MethodType linkedType0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same steps for LEFT, with name "b", its own numbers and slot 2.
     */
    private static int linkedInt1() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                        LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "b", int.class, 4384239670095527197L,
                        821473724), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same steps for RIGHT, with name "c", its own numbers and slot 3.
     */
    private static int linkedInt2() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3,
                        LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "c", int.class, -3972171721530203276L,
                        -638504536), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class LinkageCell {
        /**
         * Four slots cover indexes 0 to 3 used above.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the new cell only into an empty slot, and the slot is read back so
         * every racing caller returns the same cell.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached LinkageError if there is one; otherwise returns the stored value,
         * which can be null only when no error was stored alongside it.
         */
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
                // Rejects a bootstrap that does not take at least two parameters with a Lookup
                // first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the expected result type, here int.class; the identity handle
                // converts the Object result to it, and a failed conversion becomes
                // BootstrapMethodError.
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
            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three specific reflective exception types.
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
            // The cause is the original cause when present, else the exception itself; a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError caused by it.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
