/*
 * Pairs a count with a flag as an Expression and exposes LIMIT, an int decoded once through
 * ConstantDecoder's bootstrap while the class initializes. resolveLimit caches the value in slot 0
 * of the nested LinkCell array and the bootstrap handle in slot 1. A failed decode is cached as a
 * LinkageError and thrown from the initializer. Because that is an Error, it propagates as is and
 * leaves the class unusable.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record CountRecord(int count, boolean flag) implements Expression {

    /**
     * cells lives in the nested LinkCell class, which initializes on its first access here, so the
     * array exists before resolveLimit reads it.
     */
    public static final int LIMIT = resolveLimit();

    /**
     * Called only from LIMIT's initializer. The slot caching still guards against racing
     * initialization paths, and a cached LinkageError is thrown unchanged.
     */
    private static int resolveLimit() {
        LinkCell linked = LinkCell.cells.get(0);

        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 4622639523376669567L, -25921741), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Finds ConstantDecoder's static a once, caches it in slot 1, and converts reflective failures
     * through failure.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);

        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class});
    }

    private static final class LinkCell {

        /**
         * Two slots: the decoded limit and the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(2);
        final   Object                              value;
        final   LinkageError                        error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored cell wins, and later callers get that cell back.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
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
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks for a leading Lookup parameter, then coerces the result to arguments[2], here
         * int.class. Non-Error failures become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is reused; otherwise the error is picked by exception kind and
         * chained to the cause, or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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

        /**
         * Rethrows any throwable unchecked through an erased cast.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
