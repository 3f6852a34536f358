/*
 * Builds three ordinal-indexed int tables once, at class initialization: one for packetevents
 * entity actions, one for game-state change reasons and one for LatenessChange. In each table the
 * first listed constant gets 1 and the others get ints resolved lazily through a bootstrap handle.
 * Each resolved int, and the handle, is cached in its own slot of a seven-cell table. A
 * NoSuchFieldError is swallowed by the per-entry catch. Any other resolution error escapes the
 * static initializer, and the class then fails to initialize.
 */
package app.epsilon;

import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class SwitchMapHolder {

    /**
     * Indexed by LatenessChange ordinal; assigned last in the static block.
     */
    static final int[] $SwitchMap$ac$epsilon$session$Lateness$Change;
    /**
     * Sized from the runtime values(), so an enum with more constants than expected still fits.
     */
    static final int[] $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerChangeGameState$Reason;
    /**
     * Initialized at declaration, which runs before the static block, so the block can fill it at
     * once.
     */
    static final int[] $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action = new int[WrapperPlayClientEntityAction.Action.values().length];

    // Maps enum ordinals to switch case labels; constants missing at runtime are skipped.
    static {
        try {
            // Each entry has its own try: a constant missing from the runtime enum fails only that
            // entry, which stays 0, and filling goes on.
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action[WrapperPlayClientEntityAction.Action.START_SPRINTING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Cell 0 also supplies END_RAINING's entry, so both tables hold the same resolved int
            // there.
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action[WrapperPlayClientEntityAction.Action.STOP_SPRINTING.ordinal()] = constantValue0();
        } catch (NoSuchFieldError e) {}
        try {
            // Cell 2, reused below for RAIN_LEVEL_CHANGE.
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action[WrapperPlayClientEntityAction.Action.START_FLYING_WITH_ELYTRA.ordinal()] = constantValue1();
        } catch (NoSuchFieldError e) {}
        try {
            // Cell 3, reused below for THUNDER_LEVEL_CHANGE.
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action[WrapperPlayClientEntityAction.Action.OPEN_HORSE_INVENTORY.ordinal()] = constantValue2();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action[WrapperPlayClientEntityAction.Action.START_JUMPING_WITH_HORSE.ordinal()] = constantValue3();
        } catch (NoSuchFieldError e) {}
        // Its resolved entries reuse cells 0, 2 and 3, already cached by now as a value or an
        // error, so no bootstrap call repeats.
        $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerChangeGameState$Reason = new int[WrapperPlayServerChangeGameState.Reason.values().length];
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerChangeGameState$Reason[WrapperPlayServerChangeGameState.Reason.BEGIN_RAINING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerChangeGameState$Reason[WrapperPlayServerChangeGameState.Reason.END_RAINING.ordinal()] = constantValue0();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerChangeGameState$Reason[WrapperPlayServerChangeGameState.Reason.RAIN_LEVEL_CHANGE.ordinal()] = constantValue1();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerChangeGameState$Reason[WrapperPlayServerChangeGameState.Reason.THUNDER_LEVEL_CHANGE.ordinal()] = constantValue2();
        } catch (NoSuchFieldError e) {}
        // Its two resolved entries use cells 5 and 6, which no other entry reads.
        $SwitchMap$ac$epsilon$session$Lateness$Change = new int[LatenessChange.values().length];
        try {
            $SwitchMap$ac$epsilon$session$Lateness$Change[LatenessChange.SAME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$session$Lateness$Change[LatenessChange.LATER.ordinal()] = constantValue4();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$session$Lateness$Change[LatenessChange.EARLIER.ordinal()] = constantValue5();
        } catch (NoSuchFieldError e) {}
    }

    /**
     * Resolves cell 0 on first call and caches the int or its LinkageError; later calls only read
     * the cell.
     */
    private static int constantValue0() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -7427329913618878255L, -2082246988), null);
            } catch (LinkageError error) {
                // If the cached error is a NoSuchFieldError, the static block's per-entry catch
                // swallows it and the entry stays 0.
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Every constant method calls this first, so a failed lookup of Bootstraps.a is rethrown to
     * each of them and cached in their cells.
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
     * The shape matches the argument lists given to LinkCell.constant: lookup, name, class, long,
     * int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantValue1() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2657557817942155582L, 51951179), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue2() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3195137322166810344L, -1271100688), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue3() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 661210501151449903L, -820010289), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same name argument as constantValue3 but different numbers and cell 5, so the two results
     * are resolved and cached independently.
     */
    private static int constantValue4() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -965404654087704254L, -593959606), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 6, the last slot; supplies the EARLIER entry.
     */
    private static int constantValue5() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 2568516306628584078L, -1640472731), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    // Holds a lazily resolved value, or the linkage error raised while resolving it.
    private static final class LinkCell {

        /**
         * Slots 0 and 2 to 6 hold ints and slot 1 holds the bootstrap handle; each is null until
         * first resolved.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compare-and-set into a slot wins; a racing caller drops its own result
         * and returns the stored one.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        /**
         * The callers set exactly one of value and error; a stored error is rethrown on every call
         * and never cleared.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite callSite)) throw new ClassCastException();
                if (!callSite.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks for a leading Lookup parameter, then passes the bootstrap result through
         * identity(int.class), so a result that cannot become an int fails here.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return (Object) MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps each exception kind to its linkage error, for example IllegalAccessException to
         * IllegalAccessError; unmatched kinds become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError error) return error;
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the exception's own cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
