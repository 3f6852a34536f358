/*
 * Listing pairs a raw List of items with an Obstacle tag, and hasItems reports whether that list
 * is non-empty. The guard values around its branches come from a private five-cell ConstantLinkage
 * cache, separate from Either's. Each cell is resolved once through ConstantDecoder's method a,
 * and a failure is cached and rethrown.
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
 * items is a raw List with no element type; if it is null, hasItems fails with
 * NullPointerException.
 */
public record Listing(List items, Obstacle tag) {

    /**
     * An immutable empty list with no tag, so hasItems returns false for it.
     */
    static final Listing EMPTY = new Listing(List.of(), null);

    /**
     * Returns true for a non-empty list and false for an empty one. The guard loops only decide
     * whether execution leaves early or after the trailing loop.
     */
    public boolean hasItems() {
        boolean result;
        if (!items.isEmpty()) {
            if (skipGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            result = true;
        } else {
            // The early return skips the trailing guard loop and returns the same value.
            result = false;
            if (exitGuard() != 0) {
                return result;
            }
        }
        while (true) {
            if (spinGuard() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Caches resolved constants and bootstrap handles, one cell each; a failed link is kept and rethrown.
     */
    private static final class ConstantLinkage {

        /**
         * Cells 0 to 4 belong to skipGuard, bootstrapHandle, loopGuard, exitGuard and spinGuard,
         * in that order.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first entry stored wins under a race, and every caller gets that stored entry.
         */
        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown as the same error object on each call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals args[2], and wraps non-Error throwables
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if(!(result instanceof CallSite))
                    throw new ClassCastException();
                if(!((CallSite)result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks the handle's shape, then converts the bootstrap result to the class in args[2]
         * through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns an existing LinkageError cause directly; otherwise builds the LinkageError
         * subtype matching the reflective exception.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if(exception.getCause()instanceof LinkageError e2)return e2;
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if(exception instanceof IllegalAccessException)error = new IllegalAccessError(exception.getMessage());
            if(exception instanceof NoSuchMethodException)error = new NoSuchMethodError(exception.getMessage());
            if(exception instanceof NoSuchFieldException)error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
            }
        /**
         * Rethrows any throwable unchecked through the cast to T.
         */
        static <T extends Throwable>RuntimeException pass(Throwable cause) throws T {
            throw (T)cause;
        }
        }

    /**
     * Cell 0 guard, resolved through the long-based bootstrap handle in cell 1.
     */
    private static int skipGuard() {
        var linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        0,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                6736695156605566885L,
                                -86251530),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
        }

    /**
     * A resolution failure is cached here as a LinkageError, so every later guard lookup rethrows
     * it.
     */
    private static MethodHandle bootstrapHandle() {
        var linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                ConstantDecoder.class,
                                "a",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException exception) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
        }

    /**
     * Consulted only while cell 1 is still empty.
     */
    private static MethodType bootstrapType() {
        var parameters = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                long.class,
                int.class
        };
        return MethodType.methodType(Object.class, parameters);
        }

    /**
     * Cell 2 guard.
     */
    private static int loopGuard() {
        var linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        2,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                6608748639441932751L,
                                -1620482645),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
        }

    /**
     * Cell 3 guard.
     */
    private static int exitGuard() {
        var linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        3,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -3100097086119638660L,
                                -150364087),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
        }

    /**
     * Cell 4 guard.
     */
    private static int spinGuard() {
        var linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(
                        4,
                        ConstantLinkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                6116337715530036137L,
                                -1378888884),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
        }
    }
