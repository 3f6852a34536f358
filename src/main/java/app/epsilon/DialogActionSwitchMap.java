/*
 * Builds a table from DialogAction ordinals to int codes when the class is initialized. CLOSE gets
 * the literal 1, while WAIT_FOR_RESPONSE and NONE get ints produced by calling ConstantDecoder.a
 * through a method handle. Each produced value or linkage failure is cached in one slot of the
 * nested cell array, and later calls reuse it. Slot 1 holds the shared handle, and slots 0 and 2
 * hold the two ints.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.dialog.DialogAction;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class DialogActionSwitchMap {
    /**
     * Sized to the number of DialogAction constants at run time; any ordinal not assigned below
     * keeps the default 0.
     */
    static final int[] $SwitchMap$com$github$retrooper$packetevents$protocol$dialog$DialogAction = new int[DialogAction.values().length];

    static {
        // Each assignment has its own try, so a constant that cannot be resolved raises
        // NoSuchFieldError, is skipped, and leaves the other entries in place; other errors from
        // the linked calls are not caught here and fail class initialization.
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$dialog$DialogAction[DialogAction.CLOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$dialog$DialogAction[DialogAction.WAIT_FOR_RESPONSE.ordinal()] = linkedInt0();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$dialog$DialogAction[DialogAction.NONE.ordinal()] = linkedInt1();
        } catch (NoSuchFieldError e) {}
    }

    /**
     * On first use this calls the handle from linkedHandle0 with a lookup, the name "a", int.class
     * and the two numbers, then records either the int or the LinkageError in slot 0.
     */
    private static int linkedInt0() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0,
                        LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "a", int.class, 5143343864952770584L,
                        1570240755), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        // A cached failure is rethrown here on every later call instead of being retried.
        return (int) linked.get();
    }

    /**
     * Resolves static method a on ConstantDecoder with the shape from linkedType0 and caches the
     * handle in slot 1, which both int slots share.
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

    private static MethodType linkedType0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int linkedInt1() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                        LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "b", int.class, 3985854369289683013L,
                        -2107926313), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first cell stored in a slot wins; a thread that loses the compareAndSet race
         * gets the winner's cell back, so all callers see one value or one error.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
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
                // Passing the result through an identity handle for arguments[2] unboxes it to int
                // and returns it boxed; a result that cannot be unboxed fails and is wrapped as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError that a cell can hold; a cause that
         * is already a LinkageError is returned unchanged.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
