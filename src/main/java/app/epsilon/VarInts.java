/*
 * Decodes a variable-length integer from a Netty buffer, reading bytes until one has its
 * continuation bit clear. The limits, masks and error messages it uses are not literals; each
 * comes from a small accessor that, on first call, invokes a static method a on ConstantBootstrap
 * through a method handle and caches the outcome in a Linkage cell. Cells 1 and 3 hold the two
 * bootstrap handles, the other six hold the constants, and a cached failure is rethrown on each
 * later call instead of retried.
 */
package app.epsilon;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class VarInts {

    /**
     * Private constructor: only static members are used.
     */
    private VarInts() {
    }

    /**
     * Byte i contributes its value bits shifted left by shiftPerByte() times i, so the first byte
     * supplies the lowest group and each later byte the next group up.
     */
    static int readVarInt(ByteBuf buffer) {
        int readable = buffer.readableBytes();
        int result = 0;
        for (int i = 0; i < maxBytes(); i++) {
            // Checked before each read so a short buffer fails with this method's own message;
            // bytes already consumed stay consumed, having moved the reader index.
            if (i == readable) {
                throw new IndexOutOfBoundsException(truncatedMessage());
            }
            byte part = buffer.readByte();
            result |= (part & valueMask()) << shiftPerByte() * i;
            if ((part & continuationBit()) == 0) {
                return result;
            }
        }
        // Reached only when every one of maxBytes() bytes had the continuation bit set.
        throw new IllegalArgumentException(oversizedMessage());
    }

    // The constants below are resolved once through a bootstrap method and cached per cell.
    private static int maxBytes() {
        // A null cell means no attempt yet; concurrent first callers may each run the bootstrap,
        // but keep stores only the first result.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments go to the bootstrap as lookup, empty name, result type, then a long
                // and an int, matching intBootstrapType.
                linked = Linkage.keep(0,
                        Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 3393262501685764024L,
                        -1303691954), null);
            } catch (LinkageError error) {
                // The error is cached, so every later call rethrows it through get without trying
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle intBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic reports a missing or inaccessible method as a
                // ReflectiveOperationException, which is converted below into the matching
                // LinkageError.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", intBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        // Declared to return Object, so the int constant arrives boxed and constant converts it
        // back through int.class.
        return MethodType.methodType(Object.class, parameters);
    }

    private static String truncatedMessage() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Same shape as the int path, except that the fourth argument is a String and the
                // result type is String.class.
                linked = Linkage.keep(2,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 452347994), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int valueMask() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 768779031260352186L,
                        1364897773), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int shiftPerByte() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -5802687216625539988L,
                        -415693789), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int continuationBit() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 6693025998982120290L,
                        -2129894441), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String oversizedMessage() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1078355573), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static final class Linkage {
        /**
         * Eight cells, indices 0 to 7, one per accessor above; a cell is written only while it is
         * still null, so it never changes once set.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Returns whatever the cell holds after the attempt, which is the earlier winner's
            // Linkage if another thread stored first.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A Linkage holds either a value or an error; the error takes precedence when present.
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
                // Rejects a bootstrap with fewer than two parameters or with a first parameter
                // other than Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the requested type; passing the result through identity of that
                // type converts it, for example unboxing an Integer for int.class, and throws if
                // it does not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable, including a failed
                // conversion, is wrapped in BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from IncompatibleClassChangeError and narrows it for access, missing-method
            // and missing-field failures.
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
            // The cause is the reflective exception's own cause when it has one, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
