/*
 * Countdown is a player action record whose limit is bounded when it is built, and whose decrement
 * returns a copy with count one lower. The upper bound and four guard values each come from a
 * static helper. On first use the helper resolves an int through a bootstrap handle on
 * ConstantDecoder.a and stores the result, or the LinkageError it raised, in a fixed slot of
 * ConstantLinkage.cells. The handle has its own slot, 1, and the first helper to run looks it up.
 * Once a slot is filled, every later call reuses it, so a cached failure is rethrown each time
 * instead of being retried.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record Countdown(String label, int count, int limit, boolean active, boolean visible, boolean enabled) implements PlayerAction {
    /**
     * The canonical constructor is written out so that limit is bounded before it is stored. With
     * a resolved bound of 10, a limit of -3 stores 0 and 25 stores 10. Label, count and the flags
     * are stored as given, and count is not bounded.
     */
    public Countdown(String label, int count, int limit, boolean active, boolean visible, boolean enabled) {
        // maxLimit() runs on every construction, so a cached linkage failure makes every new
        // Countdown throw. Math.clamp throws IllegalArgumentException if the resolved bound is
        // negative.
        int bounded = Math.clamp(limit, 0, maxLimit());
        this.label = label;
        this.count = count;
        this.limit = bounded;
        this.active = active;
        this.visible = visible;
        this.enabled = enabled;
    }

    /**
     * A positive count gives a copy one lower, so 3 gives 2 and 1 gives 0. At 0 or below the same
     * instance comes back and count does not decrease further.
     */
    Countdown decrement() {
        Countdown next;
        if (count > 0) {
            // The guard values are resolved before the copy is built, so a cached failure in slot
            // 2 or 3 throws out of decrement instead of returning a copy.
            if (countingGuard() == 0) while (countingLoopGuard() != 0) { }
            next = new Countdown(label, count - 1, limit, active, visible, enabled);
        } else {
            next = this;
            // A nonzero idle guard returns the unchanged instance at once and skips the trailing
            // guard below.
            if (idleGuard() != 0) return next;
        }
        // Both other paths consult the slot 5 guard before returning.
        while (trailingLoopGuard() != 0) { }
        return next;
    }

    /** A record is immutable, so the copy is this same instance. */
    Countdown copy() {
        return this;
    }

    /**
     * Resolves the upper bound for limit through slot 0. The first caller passes the lookup, the
     * name a, the type int and the two numeric arguments to the bootstrap handle, and later
     * callers read the stored result.
     */
    private static int maxLimit() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // keep stores only into an empty slot, so when two threads race, both continue
                // with whichever entry landed first.
                linkage = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapMethod(), MethodHandles.lookup(), "a", int.class, -7764733829854462919L,
                        258995261), null);
            } catch (LinkageError linkageFailure) {
                // Caching the failure means the bootstrap is not retried, and each later call
                // rethrows this same error from get.
                linkage = ConstantLinkage.keep(0, null, linkageFailure);
            }
        }
        // get either rethrows a cached error or yields the boxed result, which the cast unboxes to
        // int.
        return (int) linkage.get();
    }

    /**
     * Same resolve-and-cache pattern as maxLimit, using slot 2 and the name b.
     */
    private static int countingGuard() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapMethod(), MethodHandles.lookup(), "b", int.class, -3873034825289874878L,
                        1768845035), null);
            } catch (LinkageError linkageFailure) {
                linkage = ConstantLinkage.keep(2, null, linkageFailure);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Same pattern, using slot 3 and the name d.
     */
    private static int countingLoopGuard() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(bootstrapMethod(), MethodHandles.lookup(), "d", int.class, -3030699062911920642L,
                        -1952313790), null);
            } catch (LinkageError linkageFailure) {
                linkage = ConstantLinkage.keep(3, null, linkageFailure);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Same pattern, using slot 4 and the name a.
     */
    private static int idleGuard() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(bootstrapMethod(), MethodHandles.lookup(), "a", int.class, 4519564009685216251L,
                        720209367), null);
            } catch (LinkageError linkageFailure) {
                linkage = ConstantLinkage.keep(4, null, linkageFailure);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Same pattern, using slot 5 and the name c.
     */
    private static int trailingLoopGuard() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(5,
                        ConstantLinkage.constant(bootstrapMethod(), MethodHandles.lookup(), "c", int.class, 7464933629323979026L,
                        -1770366427), null);
            } catch (LinkageError linkageFailure) {
                linkage = ConstantLinkage.keep(5, null, linkageFailure);
            }
        }
        return (int) linkage.get();
    }

    // Caches each lazily resolved constant, or the linkage failure it produced, in its own slot.
    private static final class ConstantLinkage {
        /**
         * Slots 0 and 2 through 5 hold the int constants and slot 1 holds the bootstrap handle.
         * Each slot starts null and is written at most once, through keep.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        /**
         * A non-null error marks the entry as failed, and get then ignores value.
         */
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a new entry only if the slot is still null, then returns whatever the slot
         * holds. That may be another caller's entry rather than the arguments given.
         */
        static ConstantLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2].
         * Anything else raises ClassCastException or WrongMethodTypeException, which the catch
         * below wraps in BootstrapMethodError.
         */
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
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, then passes its
         * result through identity for arguments[2]. An int.class request must therefore yield an
         * Integer, and a null or another type fails that conversion.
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
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is, and IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * their Error counterparts. Anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError linkage) {
                return linkage;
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
            // The new error's cause is the original's cause when it has one, otherwise the
            // original exception itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * The unchecked cast to T lets any throwable, checked or not, leave without a throws
         * clause. The declared return type lets a caller write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Finds the static method a on ConstantDecoder that takes Lookup, String, Class, long and int
     * and returns Object. It caches that handle, or its lookup failure, in slot 1.
     */
    private static MethodHandle bootstrapMethod() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object method = lookup.findStatic(ConstantDecoder.class, "a", MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class}));
                linkage = ConstantLinkage.keep(1, method, null);
            } catch (ReflectiveOperationException reflectiveFailure) {
                // Reflective failures are converted by failure first, so this slot holds a
                // LinkageError like the other slots.
                linkage = ConstantLinkage.keep(1, null, ConstantLinkage.failure(reflectiveFailure));
            } catch (LinkageError mirrorFailure) {
                linkage = ConstantLinkage.keep(1, null, mirrorFailure);
            }
        }
        return (MethodHandle) linkage.get();
    }
}
