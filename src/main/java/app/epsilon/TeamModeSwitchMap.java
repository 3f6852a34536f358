/*
 * Builds a table from each packetevents team mode to an integer case number, filled once when the
 * class initializes. CREATE gets 1 directly. Each other mode gets its number from a small method
 * that, on first call, looks up a static method on ConstantDecoder and calls it with a name, the
 * int type and two numbers. Each result, or each linkage failure, is cached in a shared atomic
 * array, so later calls reuse it.
 */
package app.epsilon;

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class TeamModeSwitchMap {
    /**
     * Indexed by TeamMode ordinal and sized to the enum's constant count at runtime; any slot not
     * assigned below keeps Java's default of 0.
     */
    static final int[] $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerTeams$TeamMode = new int[WrapperPlayServerTeams.TeamMode.values().length];

    // Case numbers after the first are resolved at runtime through ConstantDecoder.
    static {
        // Each assignment has its own try, so a TeamMode constant absent from the packetevents
        // version on the classpath fails only its own slot with NoSuchFieldError, leaving it 0,
        // while the other modes are still filled.
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerTeams$TeamMode[WrapperPlayServerTeams.TeamMode.CREATE.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerTeams$TeamMode[WrapperPlayServerTeams.TeamMode.UPDATE.ordinal()] = updateCode();
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerTeams$TeamMode[WrapperPlayServerTeams.TeamMode.REMOVE.ordinal()] = removeCode();
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerTeams$TeamMode[WrapperPlayServerTeams.TeamMode.ADD_ENTITIES.ordinal()] = addEntitiesCode();
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerTeams$TeamMode[WrapperPlayServerTeams.TeamMode.REMOVE_ENTITIES.ordinal()] = removeEntitiesCode();
        }
        catch (NoSuchFieldError e) {
        }
    }

    private static int updateCode() {
        // Slot 0 caches this mode's number, resolved with name "a" and int as the requested type.
        // A LinkageError is cached in place of a value, so later calls rethrow the same error
        // instead of retrying.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3269351613577712195L, -2029650995), null);
            }
            catch (LinkageError e) {
                linked = LinkageCell.keep(0, null, e);
            }
        }
        return (Integer)linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle reused by all four code methods; reflective lookup failures are
        // converted to the matching LinkageError so they cache like other linkage failures.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
            }
            catch (LinkageError e) {
                linked = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Describes a static method taking a Lookup, a String, a Class, a long and an int and
        // returning Object, the argument order that constant passes.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int removeCode() {
        // Same caching scheme as updateCode, using slot 2 and name "b".
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8986207148964894808L, -1584870560), null);
            }
            catch (LinkageError e) {
                linked = LinkageCell.keep(2, null, e);
            }
        }
        return (Integer)linked.get();
    }

    private static int addEntitiesCode() {
        // Same scheme, using slot 3 and name "c".
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1972271285999933355L, 153909797), null);
            }
            catch (LinkageError e) {
                linked = LinkageCell.keep(3, null, e);
            }
        }
        return (Integer)linked.get();
    }

    private static int removeEntitiesCode() {
        // Same scheme, using slot 4 and name "d".
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 3905326520440319261L, 1633485384), null);
            }
            catch (LinkageError e) {
                linked = LinkageCell.keep(4, null, e);
            }
        }
        return (Integer)linked.get();
    }

    private static final class LinkageCell {
        /**
         * Index 1 holds the handle and indexes 0 and 2 to 4 hold mode numbers; a null slot means
         * not yet resolved.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored for an index; a thread that loses a race
         * drops its own result and returns the winner's, so all callers see one value or one
         * error.
         */
        static LinkageCell keep(int cellIndex, Object value, LinkageError error) {
            cells.compareAndSet(cellIndex, null, new LinkageCell(value, error));
            return cells.get(cellIndex);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle linker, Object ... args) {
            try {
                Object t = linker.invokeWithArguments(args);
                if (!(t instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)t).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return t;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle linker, Object ... args) {
            try {
                // The handle must take a Lookup first. Its result passes through identity of
                // args[2]; for int.class an Integer unboxes, any other type throws
                // ClassCastException, wrapped below in BootstrapMethodError.
                if (linker.type().parameterCount() < 2 || linker.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(linker.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, with IncompatibleClassChangeError as default. The new error's cause is the
            // exception's own cause, or the exception itself: a causeless NoSuchMethodException
            // becomes a NoSuchMethodError caused by it.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                t = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(error.getMessage());
            }
            t.initCause(error.getCause() == null ? error : error.getCause());
            return t;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
