/*
 * Builds two tables, from DiggingAction and from entity action Action ordinals, to small case
 * numbers. Both are filled once when the class initializes. The first constant of each enum maps
 * to 1, and every later listed constant gets an int resolved through a bootstrap method handle on
 * Bootstraps. Those ints are cached in slots 0 and 2 to 8 of the shared Linkage cell array, with
 * the handle in slot 1. Unlisted constants, and any whose field is missing at run time, keep zero.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class PlayerActionSwitchMap {
    /**
     * Final but without an initializer; the static block assigns it after the DiggingAction
     * entries are filled.
     */
    static final int[] $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action;
    /**
     * Sized from values().length, so every DiggingAction ordinal indexes within bounds.
     */
    static final int[] $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction = new int[DiggingAction.values().length];

    static {
        try {
            // Each entry has its own try, so a NoSuchFieldError for one constant leaves only that
            // slot at zero.
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.START_DIGGING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            // Linking the value happens inside the try, so a NoSuchFieldError from the link is
            // also swallowed here. Any other LinkageError aborts class initialization.
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.FINISHED_DIGGING.ordinal()] = finishedDiggingId();
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.CANCELLED_DIGGING.ordinal()] = cancelledDiggingId();
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.CHANGE_DESTROY_DIRECTION.ordinal()] = changeDestroyDirectionId();
        } catch (NoSuchFieldError ignored) {}
        // Created here, between the two groups of assignments, so the Action entries below always
        // write into an array sized to the running enum.
        $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action = new int[WrapperPlayClientEntityAction.Action.values().length];
        try {
            // OPEN_HORSE_INVENTORY gets the literal 1. The remaining five actions take linked
            // values from cells 4 to 8.
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action[WrapperPlayClientEntityAction.Action.OPEN_HORSE_INVENTORY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action[WrapperPlayClientEntityAction.Action.START_FLYING_WITH_ELYTRA.ordinal()] = startFlyingWithElytraId();
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action[WrapperPlayClientEntityAction.Action.START_JUMPING_WITH_HORSE.ordinal()] = startJumpingWithHorseId();
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action[WrapperPlayClientEntityAction.Action.START_SPRINTING.ordinal()] = startSprintingId();
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action[WrapperPlayClientEntityAction.Action.STOP_SPRINTING.ordinal()] = stopSprintingId();
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$client$WrapperPlayClientEntityAction$Action[WrapperPlayClientEntityAction.Action.LEAVE_BED.ordinal()] = leaveBedId();
        } catch (NoSuchFieldError ignored) {}
    }

    /**
     * Cell 0. The first call invokes the bootstrap handle with the name "a" and the type int.class
     * and caches the result or the LinkageError.
     */
    private static int finishedDiggingId() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1398320590284949933L,
                        1509134181), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the shared bootstrap handle. Every other cell in this class depends on it, so a
     * failure here is rethrown by each of them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                linked = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter list matches the lookup, name, type, long and int arguments passed to
     * constant.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
            Object.class,
            new Class[] {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class}
        );
    }

    /**
     * Cell 2, linked with the name "b".
     */
    private static int cancelledDiggingId() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -698631574987011545L,
                        1821533678), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3, linked with the name "c".
     */
    private static int changeDestroyDirectionId() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -8027359403438605206L,
                        1639245364), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 4, linked with the name "d".
     */
    private static int startFlyingWithElytraId() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 4059344609868423524L,
                        1105759850), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5. It reuses the name "a" with different numeric arguments, so its value is cached
     * separately from cell 0.
     */
    private static int startJumpingWithHorseId() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -7986960540386895842L,
                        -1417098607), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 6, linked with the name "b".
     */
    private static int startSprintingId() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6253841408619076636L,
                        334458618), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 7, linked with the name "c".
     */
    private static int stopSprintingId() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 195397421826165561L,
                        -461980362), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 8, the last slot; it is linked with the name "d".
     */
    private static int leaveBedId() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -872434019263730875L,
                        -1832597705), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each lazily linked value, or the linkage error raised while linking it.
    private static final class Linkage {
        /**
         * Nine slots: index 1 is the handle, and 0 and 2 to 8 are the case numbers.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A slot is set only while it is empty, so concurrent linkers all end up using the first
         * stored outcome.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on every call, so one failed link makes every later lookup
         * of that slot throw the same error.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Requires a CallSite whose target type equals args[2], and wraps any non-Error throwable
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Validates that the handle takes a Lookup first, then coerces the bootstrap result to the
         * args[2] class through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception becomes
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError,
         * keeping the original cause.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError)err.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(err.getMessage());
            }
            replacement.initCause(err.getCause() == null ? err : err.getCause());
            return replacement;
        }

        /**
         * The generic cast lets a checked Throwable leave without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
