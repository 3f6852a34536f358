/*
 * Holds a Cursor2 together with a finished flag and a trailing flag recorded when finishing. Every
 * operation returns a new Progress, or this one when nothing changed, so instances can be shared.
 * push forwards to the cursor and keeps this Progress when the cursor comes back identical. The
 * message and branch constants come from this class's own static cache, separate from Cursor2's,
 * with each slot linked once through a method handle and any failure cached and rethrown.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * finished and trailing change only through finish; withCursor and push carry them over unchanged.
 */
public record Progress(Cursor2 cursor, boolean finished, boolean trailing) {

    /**
     * Has no cursor, so push on it throws NullPointerException; of gives a start that can be
     * pushed to.
     */
    public static final Progress EMPTY = new Progress(null, false, false);

    public static Progress of(List values) {
        // Starts unfinished at position 0 with nothing pushed.
        return new Progress(Cursor2.of(values), false, false);
    }

    public Progress withCursor(Cursor2 cursor) {
        return new Progress(cursor, finished, trailing);
    }

    public Progress finish(boolean trailing) {
        // finish works only once: a second call throws IllegalStateException, whose message comes
        // from stringConstant.
        if (finished) throw new IllegalStateException(stringConstant());
        return new Progress(cursor, true, trailing);
    }

    /**
     * Returns this when values is empty, because Cursor2.push then returns the same cursor;
     * otherwise it returns a copy with the new cursor and the same flags.
     */
    public Progress push(int tag, List values, StepCounter stats) {
        Cursor2 cursor2 = cursor.push(tag, values, stats);
        Progress out;
        if (cursor2 == cursor) {
            // These loops exit only once the constant they read is zero, and each constant is
            // linked once, so it reads the same on every call.
            if (intConstant1() == 0) {
                while (true) {
                    if (intConstant2() == 0) break;
                }
            }
            out = this;
        } else {
            out = withCursor(cursor2);
            if (intConstant3() != 0) return out;
        }
        while (true) {
            if (intConstant4() == 0) break;
        }
        return out;
    }

    // Each constant is linked once through a ConstantDecoder bootstrap method and cached in its cell.
    private static String stringConstant() {
        // Slot 0 supplies the message for finish; a link failure is cached and rethrown on every
        // later call.
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) try {
            linked = LinkCell.keep(0, LinkCell.constant(stringHandle(), MethodHandles.lookup(), "", String.class, "", -1784806686), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(0, null, error);
        }
        return (String) linked.get();
    }

    private static MethodHandle stringHandle() {
        // Slot 1 holds the static handle found on ConstantDecoder with stringType's signature;
        // lookup failures are turned into LinkageErrors by failure.
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) try {
            linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringType()), null);
        } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(1, null, LinkCell.failure(error));
        } catch (LinkageError error) {
            linked = LinkCell.keep(1, null, error);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class);
    }

    private static int intConstant1() {
        // Slots 2, 4, 5 and 6 use the int handle in slot 3, each with its own long and int
        // arguments.
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) try {
            linked = LinkCell.keep(2, LinkCell.constant(intHandle(), MethodHandles.lookup(), "", int.class, -3172667200677936253L, -937898788), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(2, null, error);
        }
        return (int) linked.get();
    }

    private static MethodHandle intHandle() {
        // Slot 3, filled by whichever int constant is read first.
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) try {
            linked = LinkCell.keep(3, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", intType()), null);
        } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(3, null, LinkCell.failure(error));
        } catch (LinkageError error) {
            linked = LinkCell.keep(3, null, error);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intType() {
        // The Object result is converted to int by LinkCell.constant.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class);
    }

    private static int intConstant2() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) try {
            linked = LinkCell.keep(4, LinkCell.constant(intHandle(), MethodHandles.lookup(), "", int.class, -1916743152803216368L, 1881197093), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(4, null, error);
        }
        return (int) linked.get();
    }

    private static int intConstant3() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) try {
            linked = LinkCell.keep(5, LinkCell.constant(intHandle(), MethodHandles.lookup(), "", int.class, 2544060622355683457L, 533431210), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(5, null, error);
        }
        return (int) linked.get();
    }

    private static int intConstant4() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) try {
            linked = LinkCell.keep(6, LinkCell.constant(intHandle(), MethodHandles.lookup(), "", int.class, 9201531339342110751L, -605078690), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(6, null, error);
        }
        return (int) linked.get();
    }

    private static final class LinkCell {
        /**
         * Static to Progress, so all instances share the seven cells, each filled at most once.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int id, Object value, LinkageError error) {
            // Only the first cell stored in a slot stays; a thread that loses the race returns the
            // winner's cell.
            cells.compareAndSet(id, null, new LinkCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object out = bsm.invokeWithArguments(args);
                if (!(out instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) out).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return out;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // Invokes a handle that takes a Lookup first and at least two parameters, then
                // converts the result to the Class in args[2]; non-Error throwables are wrapped in
                // BootstrapMethodError.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Keeps a LinkageError cause as is, otherwise picks the Error matching the reflective
            // exception, with IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
