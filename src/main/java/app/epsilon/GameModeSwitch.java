/*
 * Builds two lookup tables that map enum ordinals to case numbers, one for packetevents GameMode
 * and one for AimVerdict, and fills them in the static initializer. Some slots get the literal 1.
 * The others get an int produced on first use by invoking the static method Bootstraps.a through a
 * method handle, passing a name, a long and an int. Each produced value, or the LinkageError
 * raised while producing it, is stored once in a shared five-slot AtomicReferenceArray, so later
 * reads return the same value or rethrow the same error. Slot 1 holds the decoder handle itself,
 * and slots 0, 2, 3 and 4 hold the four ints.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class GameModeSwitch {
    /**
     * Indexed by AimVerdict ordinal; any ordinal not assigned below keeps the array default of 0.
     */
    static final int[] $SwitchMap$ac$epsilon$aim$Aiming$Verdict;
    /**
     * Sized by GameMode.values().length so every ordinal has a slot; ordinals other than SPECTATOR
     * and ADVENTURE stay 0.
     */
    static final int[] $SwitchMap$com$github$retrooper$packetevents$protocol$player$GameMode = new int[GameMode.values().length];

    static {
        // constants missing at runtime are skipped
        try {
            // Each assignment has its own try, so a NoSuchFieldError for one constant leaves only
            // that slot at 0 and the remaining assignments still run.
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$GameMode[GameMode.SPECTATOR.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }
        try {
            // Only NoSuchFieldError is caught, so any other LinkageError from the decoder, such as
            // BootstrapMethodError, escapes the static initializer and fails class initialization.
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$GameMode[GameMode.ADVENTURE.ordinal()] = adventureCase();
        } catch (NoSuchFieldError e) { }
        // Allocated here rather than at its declaration; its length is the AimVerdict constant
        // count at run time.
        $SwitchMap$ac$epsilon$aim$Aiming$Verdict = new int[AimVerdict.values().length];
        try {
            $SwitchMap$ac$epsilon$aim$Aiming$Verdict[AimVerdict.CERTAIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$ac$epsilon$aim$Aiming$Verdict[AimVerdict.PROBABLE.ordinal()] = probableCase();
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$ac$epsilon$aim$Aiming$Verdict[AimVerdict.SUSPICIOUS.ordinal()] = suspiciousCase();
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$ac$epsilon$aim$Aiming$Verdict[AimVerdict.CLEAN.ordinal()] = cleanCase();
        } catch (NoSuchFieldError e) { }
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it; every keep call in this
     * class passes exactly one of the two as non-null.
     */
    private static final class LinkageCell {
        /**
         * Slot use: 0 for ADVENTURE, 1 for the decoder handle, 2 for PROBABLE, 3 for SUSPICIOUS, 4
         * for CLEAN.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first writer win; a racing thread's cell is dropped
            // and the stored one returned, so all threads observe one outcome.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.<LinkageCell>get(cell);
        }

        Object get() {
            // The same stored error instance is rethrown on every read, so a failed resolution is
            // never retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    MethodType resolved = ((CallSite) site).getTarget().type();
                    // args[2] must be the expected MethodType; WrongMethodTypeException and
                    // ClassCastException are RuntimeExceptions, so the catch below wraps them in
                    // BootstrapMethodError.
                    if (!resolved.equals(args[2])) throw new WrongMethodTypeException();
                } else {
                    throw new ClassCastException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least one more argument, otherwise
                // it is rejected before being invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // args[2] is the requested class, int.class for every caller here; invoking the
                // identity handle converts the bootstrap's Object result to int and back to a
                // boxed Object, and a result that can't convert fails and is wrapped in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException re) {
            // A LinkageError cause is returned as-is; otherwise the checks below overwrite the
            // default IncompatibleClassChangeError, for example NoSuchMethodException becomes
            // NoSuchMethodError.
            if (re.getCause() instanceof LinkageError) return (LinkageError) re.getCause();
            LinkageError e = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) e = new IllegalAccessError(re.getMessage());
            if (re instanceof NoSuchMethodException) e = new NoSuchMethodError(re.getMessage());
            if (re instanceof NoSuchFieldException) e = new NoSuchFieldError(re.getMessage());
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            e.initCause(re.getCause() != null ? re.getCause() : re);
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast is erased, so any Throwable, checked or not, is rethrown
            // undeclared; the return type lets a caller write throw pass(t).
            throw (T) thrown;
        }
    }

    private static MethodHandle decoderHandle() {
        var c = LinkageCell.cells.get(1);
        if (c != null) return (MethodHandle) c.get();
        try {
            // Resolves the static method a on Bootstraps with the type built by decoderType,
            // (Lookup, String, Class, long, int) returning Object.
            MethodHandle h = MethodHandles.lookup().findStatic(Bootstraps.class, "a", decoderType());
            c = LinkageCell.keep(1, h, null);
        } catch (ReflectiveOperationException e) {
            // A lookup failure is turned into the matching LinkageError and cached, so every later
            // call rethrows it.
            c = LinkageCell.keep(1, null, LinkageCell.failure(e));
        } catch (LinkageError e) {
            c = LinkageCell.keep(1, null, e);
        }
        return (MethodHandle) c.get();
    }

    private static MethodType decoderType() {
        Class<?>[] params = new Class<?>[5];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = Class.class;
        params[3] = long.class;
        params[4] = int.class;
        return MethodType.methodType(Object.class, params);
    }

    private static int adventureCase() {
        var c = LinkageCell.cells.get(0);
        if (c != null) return (int) c.get();
        try {
            // The args array is lookup, name, target class, long, int; constant reads index 2,
            // int.class, as the result type.
            c = LinkageCell.keep(0, LinkageCell.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 6676635493382499553L, 1960233587), null);
        } catch (LinkageError e) {
            c = LinkageCell.keep(0, null, e);
        }
        return (int) c.get();
    }

    private static int probableCase() {
        var c = LinkageCell.cells.get(2);
        if (c != null) return (int) c.get();
        try {
            // Same pattern as adventureCase, cached in slot 2 under name "b".
            c = LinkageCell.keep(2, LinkageCell.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, -5496901844802206924L, -688596431), null);
        } catch (LinkageError e) {
            c = LinkageCell.keep(2, null, e);
        }
        return (int) c.get();
    }

    private static int suspiciousCase() {
        var c = LinkageCell.cells.get(3);
        if (c != null) return (int) c.get();
        try {
            // Cached in slot 3 under name "c".
            c = LinkageCell.keep(3, LinkageCell.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, 8642591136875444890L, -846861471), null);
        } catch (LinkageError e) {
            c = LinkageCell.keep(3, null, e);
        }
        return (int) c.get();
    }

    private static int cleanCase() {
        var c = LinkageCell.cells.get(4);
        if (c != null) return (int) c.get();
        try {
            // Cached in slot 4 under name "d".
            c = LinkageCell.keep(4, LinkageCell.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, -8454786152180366759L, 1680103749), null);
        } catch (LinkageError e) {
            c = LinkageCell.keep(4, null, e);
        }
        return (int) c.get();
    }
}
