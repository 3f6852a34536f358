/*
 * Fills four protocol stages for one player context and starts or stops all of them in array
 * order. The array length and two stage indexes are int constants. Private methods resolve each
 * constant lazily through a bootstrap method handle and cache it in a shared cell table. A failed
 * resolution is cached as a LinkageError and thrown from the constructor.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class CheckGroup {

    private final ProtocolStage[] checks;

    public CheckGroup(PlayerContext playerContext) {
        // Stages one and two sit at fixed indexes 0 and 1; the length and the indexes of the last
        // two stages come from resolved constants.
        ProtocolStage[] stages = new ProtocolStage[constantValue0()];
        stages[0] = new TextCommand(playerContext);
        stages[1] = new StatusWriter(playerContext);
        stages[constantValue1()] = new TextInsertAction(playerContext);
        stages[constantValue2()] = new PageLoader(playerContext);
        this.checks = stages;
    }

    /** The stages, in array order. */
    ProtocolStage[] stages() {
        // A shallow copy: callers can replace entries without changing this group, but the stage
        // objects are shared.
        return checks.clone();
    }

    /**
     * If one stage's stop throws, the loop ends and the stages after it keep running.
     */
    public void stop() {
        ProtocolStage[] checks = this.checks;
        for (ProtocolStage check : checks) {
            check.stop();
        }
    }

    /**
     * If one stage's start throws, the stages after it are not started.
     */
    public void start() {
        ProtocolStage[] checks = this.checks;
        for (ProtocolStage check : checks) {
            check.start();
        }
    }

    /**
     * On first call, runs the bootstrap with a lookup, a name, int.class and two numbers, then
     * caches the int or the LinkageError in cell 0, so later calls never call the bootstrap again.
     */
    private static int constantValue0() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 8361560929937420968L, -885473831), null);
            } catch (LinkageError error) {
                // The failure is cached too, so every later call rethrows this same error instead
                // of retrying.
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds static method a on Bootstraps once and keeps the handle in cell 1, which all three
     * constant methods share.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converting the reflective failure to a LinkageError lets the constant methods'
                // catch record it in their own cells as well.
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantValue1() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2387386226978653761L, -1261338118), null);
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
                linked = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4674801613546838150L, 55380691), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    // Holds a lazily resolved value, or the linkage error raised while resolving it.
    private static final class LinkCell {

        /**
         * Slots 0, 2 and 3 hold constants and slot 1 holds the bootstrap handle; each stays null
         * until first resolved.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Compare-and-set lets only the first store win; a racing caller drops its own result and
         * returns the stored value or error.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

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
         * Rejects a handle without a leading Lookup parameter, then passes the bootstrap result
         * through an identity handle of arguments[2] (int.class here), which rejects a result of
         * another type.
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
         * Example: a NoSuchMethodException from findStatic becomes a NoSuchMethodError; a
         * LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError error) return error;
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
