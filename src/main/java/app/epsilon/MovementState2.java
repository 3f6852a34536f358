package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Tracks the flags of one movement cycle that decide canApply. reset arms the state, and
 * updateState, while armed, copies its enable argument into enabled and records flight. checkSpeed
 * and markConfirmed record confirmation, and canApply is true only when the state is enabled,
 * speed-checked, unconfirmed, not flying, not sprinting and not blocked. finish ends a cycle and
 * re-arms only if the cycle was confirmed or flying. The speed threshold and the int branch guards
 * are resolved lazily and cached in ConstantLinkage.
 */
final class MovementState2 {
    private boolean enabled;
    /**
     * While true, the next updateState overwrites enabled with its argument; enable clears it.
     */
    private boolean armed;
    private boolean confirmed;
    private boolean flying;
    /**
     * Set by checkSpeed and cleared only by reset; finish leaves it set.
     */
    private boolean speedChecked;
    private boolean sprinting;
    /**
     * Set by block and cleared only by unblock or reset.
     */
    private boolean blocked;

    void disable() {
        this.enabled = false;
    }

    /**
     * Starts a fresh cycle with armed set, so the next updateState decides enabled.
     */
    void reset() {
        this.enabled = false;
        this.armed = true;
        this.confirmed = false;
        this.flying = false;
        this.speedChecked = false;
        this.sprinting = false;
        this.blocked = false;
    }

    void finish() {
        // armed must be computed before confirmed and flying are cleared below, or it would always
        // end up false. Example: confirmed=false and flying=true give armed=true.
        this.armed = this.confirmed || this.flying;
        this.enabled = false;
        this.confirmed = false;
        this.flying = false;
        this.sprinting = false;
    }

    /**
     * Clearing armed keeps the next updateState from overwriting the enabled flag set here.
     */
    void enable() {
        this.enabled = true;
        this.armed = false;
    }

    void markConfirmed() {
        this.confirmed = true;
    }

    void checkSpeed(float currentSpeed) {
        // The check counts as done even when the speed is above the threshold. Only a speed at or
        // below floatValue0 confirms.
        this.speedChecked = true;
        if (currentSpeed <= floatValue0()) this.markConfirmed();
    }

    void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    void block() {
        // Sprinting is cleared as well, and unblock does not restore it.
        this.sprinting = false;
        this.blocked = true;
    }

    void unblock() {
        this.blocked = false;
    }

    /**
     * enabled changes only while armed. flyable=true sets flying, and flyable=false leaves flying
     * as it was.
     */
    void updateState(boolean enable, boolean flyable) {
        armedCheck: {
            if (this.armed) {
                if (intValue1() == 0) {
                    while (true) {
                        if (intValue2() == 0) break;
                    }
                }
                // Example: after reset (armed=true), updateState(true, false) sets enabled to true
                // and leaves flying unchanged.
                this.enabled = enable;
                // A nonzero intValue1 jumps past the closing loop; otherwise the loop runs until
                // intValue3 returns zero.
                if (intValue1() != 0) break armedCheck;
            }
            while (true) {
                if (intValue3() == 0) break;
            }
        }
        if (flyable) {
            if (intValue2() == 0) {
                while (true) {
                    if (intValue4() == 0) break;
                }
            }
            // flying is never cleared here; only finish and reset clear it.
            this.flying = true;
            if (intValue3() != 0) return;
        }
        while (true) {
            if (intValue4() == 0) break;
        }
    }

    /**
     * Each nested test must hold to reach result=true, and any failed test falls to result=false.
     * Example: after reset, updateState(true, false) and a checkSpeed above the threshold, this
     * returns true unless setSprinting(true) or block was called.
     */
    boolean canApply() {
        boolean result;
        decided: {
            if (this.enabled) {
                if (intValue1() == 0) {
                    while (true) {
                        if (intValue2() == 0) break;
                    }
                }
                if (this.speedChecked) {
                    if (intValue1() == 0) {
                        while (true) {
                            if (intValue1() == 0) break;
                        }
                    }
                    if (!this.confirmed) {
                        if (intValue4() == 0) {
                            while (true) {
                                if (intValue2() == 0) break;
                            }
                        }
                        if (!this.flying && !this.sprinting) {
                            if (intValue3() == 0) {
                                while (true) {
                                    if (intValue4() == 0) break;
                                }
                            }
                            if (!this.blocked) {
                                if (intValue3() == 0) {
                                    while (true) {
                                        if (intValue3() == 0) break;
                                    }
                                }
                                result = true;
                                break decided;
                            }
                        }
                    }
                }
            }
            result = false;
            // A nonzero intValue4 returns false here; otherwise false is returned after the
            // closing loop, the same exit a true result takes.
            if (intValue4() != 0) return result;
        }
        while (true) {
            if (intValue2() == 0) break;
        }
        return result;
    }

    /**
     * Threshold for checkSpeed, resolved once into slot 0 through the bootstrap in slot 1 and
     * unboxed to float.
     */
    private static float floatValue0() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",float.class,7138206361612272378L,-1985295296), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(0, null, error);
            }
        }
        return (float) linkage.get();
    }
/**
 * Caches in slot 1 the static method a of ConstantDecoder, which every accessor in this class
 * uses; a lookup failure is stored as a LinkageError.
 */
private static MethodHandle bootstrapHandle0() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic( ConstantDecoder.class, "a", bootstrapType0() ), null);
            } catch (ReflectiveOperationException error) {
                linkage = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }private static MethodType bootstrapType0() {
        {
            final Class<?>[] ptypes$ = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
            return MethodType.methodType(Object.class, ptypes$);
        }
    }

        /**
         * Slot 2; the int guard read most often in updateState and canApply.
         */
        private static int intValue1() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",int.class,-8586911610439158545L,-1193060475), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Slot 3; resolved like intValue1.
     */
    private static int intValue2() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",int.class,3049780344032272604L,-1057449237), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Slot 4; resolved like intValue1.
     */
    private static int intValue3() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",int.class,-2153760349265156602L,1200324391), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Slot 5; resolved like intValue1.
     */
    private static int intValue4() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",int.class,591504049372571428L,1620325228), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linkage.get();
    }



    // Lazily resolves each encoded constant once and caches the value or the linkage failure.
    private static final class ConstantLinkage {
        /**
         * Six cells: 0 for the float, 1 for the bootstrap handle and 2 to 5 for the ints.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int slot, Object value, LinkageError error) {
            // Only the first entry stored in a slot survives, even when two threads resolve at
            // once.
            cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the cached LinkageError instead of returning a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Wraps any failure other than an Error in BootstrapMethodError, after checking that the
         * result is a CallSite whose target type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object raw = bootstrap.invokeWithArguments(arguments);
                if (!(raw instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) raw).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return raw;
            } catch (Error escaped) {
                throw escaped;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The identity call casts or unboxes the bootstrap result to the class in arguments[2],
         * for example a Float to float for floatValue0.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object raw = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(raw);
            } catch (Error escaped) {
                throw escaped;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup failure into the LinkageError subtype that matches it, so
         * bootstrapHandle0 can cache it.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
