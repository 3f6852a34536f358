/*
 * Answers two questions about one step, each choosing between two sources by the same test. When
 * the TeleportBatch context reports a horizontal collision, its own flag is used; otherwise the
 * PointerState collisionView is read. isOnGround pairs context.isOnGround with
 * collisionView.isPressed, and isBlocked pairs context.isSprinting with collisionView.isDragging.
 * Both methods set their result before any linkN check, so those checks only select the return
 * path. The nested ConstantLinkage caches decoded constants per class in five slots of its own.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

record StepCollision(TeleportBatch context, double stepX, double stepY, double stepZ, boolean sneaking, PointerState collisionView) {

    boolean isOnGround() {
        boolean onGround;
        // Example: with a horizontal collision and a context that reports on-ground, the result is
        // true whatever collisionView says.
        if (context.isHorizontalCollision()) {
            if (link0() == 0) {
                while (true) {
                    if (link1() == 0) {
                        break;
                    }
                }
            }
            // The link checks above never change onGround; they only decide which exit returns it.
            onGround = context.isOnGround();
        } else {
            // Without a horizontal collision the pointer state decides, and isPressed's value is
            // returned unchanged on either exit.
            onGround = this.collisionView.isPressed();
            if (link2() != 0) {
                return onGround;
            }
        }
        while (true) {
            if (link3() == 0) {
                break;
            }
        }
        return onGround;
    }

    boolean isBlocked() {
        boolean blocked;
        // Same source choice as isOnGround, so a call pair reads both answers from the same object
        // unless the context's collision flag changes between the calls.
        if (context.isHorizontalCollision()) {
            if (link0() == 0) {
                while (true) {
                    if (link1() == 0) {
                        break;
                    }
                }
            }
            // The result is the context's sprinting flag taken directly.
            blocked = context.isSprinting();
        } else {
            // The pointer's dragging flag is returned as is; the link check only picks the exit.
            blocked = this.collisionView.isDragging();
            if (link2() != 0) {
                return blocked;
            }
        }
        while (true) {
            if (link3() == 0) {
                break;
            }
        }
        return blocked;
    }

    // Each linkN() resolves its constant once through the decoder and caches the result.
    private static int link0() {
        // An unlocked read, where null means unresolved. Concurrent first calls may each run the
        // decoder, but keep returns only the first stored result.
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The lookup of this class, the name, int.class and two numbers go to the decoder;
                // constant() unboxes its result to int.
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "a", int.class, 3240415214318117816L,
                        157653103), null);
            } catch (LinkageError error) {
                // Every failure reported by constant() is a LinkageError, either rethrown or
                // wrapped as BootstrapMethodError, and it is cached here so each later call
                // rethrows it.
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // get() either returns the cached Integer for unboxing or throws the stored error.
        return (int) linked.get();
    }

    /**
     * Resolves the decoder method once into slot 1; each linkN calls this first, so an error
     * cached here surfaces from all of them.
     */
    private static MethodHandle handle0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", type0()), null);
            } catch (ReflectiveOperationException error) {
                // failure() maps reflective exceptions such as NoSuchMethodException to the
                // matching LinkageError before caching.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type0() {
        // The order must match the arguments passed to constant() by each linkN: Lookup, name,
        // type, long, int.
        Class<?>[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, ptypes);
    }

    private static int link1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "c", int.class, 3179152175686590486L,
                        15286924), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int link2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "d", int.class, 4881486971846196230L,
                        1428645248), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int link3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "b", int.class, 4120890338306934302L,
                        -1748971670), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class ConstantLinkage {
        /**
         * Separate from the other classes' arrays; slot 1 is the decoder handle and the rest are
         * ints.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            // The first value to reach an empty slot stays; losing callers get the stored winner
            // back.
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // Rethrows the same error object each time instead of retrying resolution.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Wraps anything that is not an Error, including the type-check exceptions thrown below,
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap without at least two parameters or without a leading Lookup;
                // handle0's has five with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // identity(int.class) forces the result to unbox, so null or a non-Integer
                    // throws here and becomes BootstrapMethodError.
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError failure;
            // An existing LinkageError cause is passed through unchanged.
            if (cause.getCause() instanceof LinkageError) {
                failure = (LinkageError)cause.getCause();
            } else {
                // Default mapping; IllegalAccessException, NoSuchMethodException and
                // NoSuchFieldException get their specific error types below, each keeping the
                // message.
                failure = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(cause.getMessage());
                }

                // Chains the underlying cause if present, otherwise the reflective exception
                // itself.
                failure.initCause(cause.getCause() != null ? cause.getCause() : cause);
            }

            return failure;
        }

        /**
         * Because of erasure the cast never checks, so any throwable escapes without a throws
         * clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }
    }
}
