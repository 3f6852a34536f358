/*
 * Fills a table from packetevents EquipmentSlot ordinals to small int codes when the class
 * initializes. HELMET gets a literal code, and the other four slots get ints produced at run time
 * by calling a static method "a" on ConstantDecoder through a method handle. Each produced value,
 * and the handle itself, is resolved once and cached in an atomic array cell, along with any
 * LinkageError raised while resolving it, so later reads return or rethrow the same outcome.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds only static state, so the mapping is built once per class loader on first use.
 */
class EquipmentSlotMapping
{
    /**
     * Sized to the enum's constant count at run time; any ordinal not assigned below stays 0.
     */
    static final int[] $SwitchMap$com$github$retrooper$packetevents$protocol$player$EquipmentSlot = new int[EquipmentSlot.values().length];

    static {
        // Each assignment has its own try, so if the enum lacks a constant at run time, that entry
        // stays 0 and the remaining slots are still filled.
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$EquipmentSlot[EquipmentSlot.HELMET.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // A LinkageError other than NoSuchFieldError from the resolver is not caught here and
            // fails class initialization.
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$EquipmentSlot[EquipmentSlot.CHEST_PLATE.ordinal()] = chestPlateIndex();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$EquipmentSlot[EquipmentSlot.LEGGINGS.ordinal()] = leggingsIndex();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$EquipmentSlot[EquipmentSlot.BOOTS.ordinal()] = bootsIndex();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$EquipmentSlot[EquipmentSlot.OFF_HAND.ordinal()] = offHandIndex();
        } catch (NoSuchFieldError e) {}
    }

    /**
     * Reads cell 0 and, on first use, runs the int resolver with a lookup, an empty name,
     * int.class and two numeric arguments; the result or error is stored so the resolver runs at
     * most once per successful store.
     */
    private static int chestPlateIndex() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, 7374752311700318851L,
                        -1787853095), null);
            } catch (LinkageError error) {
                // The failure is cached as well, so every later call rethrows this same error
                // rather than retrying.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the resolver handle shared by all four index methods; a failed lookup is
     * cached, and each of those methods then fails with it.
     */
    private static MethodHandle intBootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", intBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converted to a LinkageError so it fits the cell's error slot.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the target's declared signature exactly, or findStatic throws
     * NoSuchMethodException.
     */
    private static MethodType intBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as chestPlateIndex, using cell 2.
     */
    private static int leggingsIndex() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, 179273109638991717L,
                        -66211142), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern, using cell 3.
     */
    private static int bootsIndex() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, 6491219597480958692L,
                        -1052847702), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern, using cell 4.
     */
    private static int offHandIndex() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, -7368622379721455687L,
                        447402488), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each linked value, or the error raised while linking it, by cell index.
    private static final class LinkageCell {
        /**
         * Cells 0, 2, 3 and 4 hold int results, and cell 1 holds the resolver handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // Only the first store wins; a thread that lost a race drops its own cell and returns
            // the winner's, so all callers see one outcome.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Requires the resolver to return a CallSite whose target type equals arguments[2]; Errors
         * pass through, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a resolver whose first parameter is not a Lookup, then passes the result through
         * identity of arguments[2]; with int.class, a result that is not an Integer makes the
         * conversion throw, which is wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused as is; otherwise the error type follows the
            // exception, for example NoSuchMethodException becomes NoSuchMethodError, with
            // IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast lets any Throwable escape without a throws clause, and the return
         * type lets a caller write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
