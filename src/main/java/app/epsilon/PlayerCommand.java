/*
 * Defines a command that flips a per-player toggle in a ToggleStore and answers with an on or off
 * message; any sender that is not a player gets a players-only message. The name, alias,
 * description, usage and every message text are Strings resolved on first use through a
 * String-returning bootstrap handle. Three guard ints that steer the loops in execute are resolved
 * through an Object-returning one. Each value is cached in its own Linkage slot, and each message
 * passes through Messages.format before it is sent.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PlayerCommand implements CommandDefinition {
    /**
     * execute only calls toggle on it and treats a true result as the on case.
     */
    private final ToggleStore store;

    public PlayerCommand(ToggleStore store) {
        this.store = store;
    }

    @Override
    public String name() {
        return nameText();
    }

    @Override
    public List aliases() {
        // List.of yields an immutable one-element list and throws NullPointerException if the
        // alias resolves to null.
        return List.of(aliasText());
    }

    @Override
    public String description() {
        return descriptionText();
    }

    @Override
    public String usage() {
        return usageText();
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // The cast to Player below depends on this check.
        if (sender instanceof Player) {
            // Each guard loop only exits once its link-time guard value reads zero.
            if (firstGuard() == 0) {
                while (true) {
                    if (secondGuard() == 0) {
                        break;
                    }
                }
            }
            Player player = (Player) sender;
            // A true result sends the on message; false sends the off message.
            if (this.store.toggle(player)) {
                if (secondGuard() == 0) {
                    while (true) {
                        if (thirdGuard() == 0) {
                            break;
                        }
                    }
                }
                sender.sendMessage(Messages.format(onMessage()));
            } else {
                sender.sendMessage(Messages.format(offMessage()));
                // When thirdGuard is non-zero, the off branch returns here and skips the final
                // loop. Otherwise it falls through to that loop like the on branch.
                if (thirdGuard() != 0) {
                    return true;
                }
            }
            while (true) {
                if (firstGuard() == 0) {
                    break;
                }
            }
            return true;
        }
        sender.sendMessage(Messages.format(playersOnlyMessage()));
        // Every path that returns gives true, for players and non-players alike.
        return true;
    }

    /**
     * Same lazy slot pattern as every accessor here. On first use it resolves through textHandle
     * with an empty name, String.class and two keys, caches the value or LinkageError in slot 0,
     * and rethrows that error on each later call.
     */
    private static String nameText() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(textHandle(), MethodHandles.lookup(), "", String.class, "", -1650115291),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Caches in slot 1 the Bootstraps.a overload whose fourth parameter is a String. findStatic
     * needs the exact type, and textType and magicType differ in that parameter and the return
     * type, so each finds its own method under the shared name.
     */
    private static MethodHandle textHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", textType()), null);
            } catch (ReflectiveOperationException error) {
                // Converting the reflective failure lets get rethrow it like any other link
                // failure cached in the slot.
                linked = Linkage.keep(1, null, Linkage.linkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType textType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2; aliases wraps this value in a list.
     */
    private static String aliasText() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(textHandle(), MethodHandles.lookup(), "", String.class, "",
                        -268982358), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String descriptionText() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(textHandle(), MethodHandles.lookup(), "", String.class,
                        "", 993430040), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String usageText() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(textHandle(), MethodHandles.lookup(), "", String.class,
                        "", -991707982), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 5, resolved through the long-keyed handle. execute reads it before the toggle and again
     * in the closing loop.
     */
    private static int firstGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(magicHandle(), MethodHandles.lookup(), "", int.class, -5036023561820981800L,
                        -726548514), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 6 holds the long-keyed overload, used only by the three guard accessors.
     */
    private static MethodHandle magicHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(Bootstraps.class, "a", magicType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.linkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType magicType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 7; read both in the loop of the first guard and before the on message.
     */
    private static int secondGuard() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(magicHandle(), MethodHandles.lookup(), "", int.class, 6719994405763916239L,
                        1896031567), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 8; decides both the loop before the on message and the early return after the off
     * message.
     */
    private static int thirdGuard() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(magicHandle(), MethodHandles.lookup(), "", int.class, -782854336046804074L,
                        510548759), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String onMessage() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(textHandle(), MethodHandles.lookup(), "", String.class, "",
                        1333446895), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String offMessage() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(textHandle(), MethodHandles.lookup(), "", String.class, "",
                        2017835633), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 11, the last index the cells array allows; read only for senders that are not players.
     */
    private static String playersOnlyMessage() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(textHandle(), MethodHandles.lookup(), "", String.class,
                        "", 1696328061), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    // Caches each lazily resolved constant, or the link error it raised, in its own slot.
    private static final class Linkage {
        /**
         * Twelve slots, indices 0 to 11 hard-coded in the accessors. A new accessor needs an
         * unused index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only an empty slot accepts a value, so concurrent first calls all end up returning the
         * same cached entry.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Throwing the stored error keeps a failed text or guard failing on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * After checking that the bootstrap starts with a Lookup parameter, the result goes
         * through an identity handle for arguments[2]. For String.class this checks the result is
         * a String or null; for int.class it must convert to int.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception's kind picks the
         * subtype, with IncompatibleClassChangeError as the fallback, and the original cause, or
         * the exception itself, becomes the new error's cause.
         */
        static LinkageError linkageError(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException linkageThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
