/*
 * Interface for sinks that receive the cells of a walked shape as segments or flat runs. It gives
 * default behaviour for optional range folding, activity and bounds checks, closing and counter
 * access. Of these defaults, accumulate is the one that does not return quietly: it throws
 * UnsupportedOperationException, with message text that constantString0 resolves lazily. That
 * resolution uses a bootstrap handle to ConstantDecoder.a, which is looked up once. The handle and
 * the string are both cached in the two cells of ConstantLinkage, together with any LinkageError
 * raised while getting them.
 */
package app.epsilon;

/**
 * Receives the cells of a walked {@link ShapeFunction} and, where supported,
 * the ranges of a {@link Sampler}.
 */
interface Plotter {
    void pushSegment(ShapeFunction shape, Axis axis, long from, long to,
                     Axis crossAxis, long crossFrom, long crossTo);

    void pushFlat(ShapeFunction shape, Axis axis, long from, long to, float plane);

    /**
     * Folds the range {@code [outerStart, outerEnd]} of a sampler. Unsupported
     * unless an implementation overrides it.
     */
    default void accumulate(Sampler sampler, long outerStart, long outerEnd) {
        // The message is built before the exception is thrown, so if the constant cannot be
        // resolved, the cached LinkageError from constantString0 escapes instead of
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(constantString0());
    }

    /**
     * @return {@code false} unless overridden
     */
    default boolean isActive() {
        return false;
    }

    /**
     * @param box the bounds to test
     * @return {@code false} unless overridden
     */
    default boolean accepts(BoundingBox2 box) {
        return false;
    }

    /**
     * Releases the plotter; does nothing unless overridden.
     */
    default void close() {
    }

    /**
     * @return the counters this plotter reports to, or {@code null}
     */
    default StepCounter world() {
        return null;
    }

    /**
     * Returns the string in cell 0, resolving it on first use by calling the bootstrap handle with
     * a lookup, String.class as the expected type and two fixed arguments.
     */
    private static String constantString0() {
        ConstantLinkage g = ConstantLinkage.cells.get(0);
        // Racing threads may each run the bootstrap here, but keep lets only the first stored
        // outcome stick, and every thread returns that one.
        if (g == null) {
            try {
                g = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, "", 244462502), null);
            } catch (LinkageError t) {
                // A failure is cached too, so every later call rethrows the same error rather than
                // trying again.
                g = ConstantLinkage.keep(0, null, t);
            }
        }
        // get throws the stored error if resolution failed; otherwise the cast holds because
        // constant already converted the value to String.class.
        return (String) g.get();
    }

    /**
     * Finds the static method a of ConstantDecoder with the type from bootstrapType and caches the
     * handle in cell 1, where constantString0 reads it.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        ConstantLinkage bm = ConstantLinkage.cells.get(1);
        if (bm == null) {
            try {
                bm = ConstantLinkage.keep(1,
                    java.lang.invoke.MethodHandles.lookup().findStatic(
                        ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                // Reflective failures such as a missing method or denied access are turned into
                // the matching LinkageError by failure, so callers only ever see a LinkageError
                // from get.
                bm = ConstantLinkage.keep(1, null, ConstantLinkage.failure(t));
            } catch (LinkageError t) {
                bm = ConstantLinkage.keep(1, null, t);
            }
        }
        return (java.lang.invoke.MethodHandle) bm.get();
    }

    /**
     * Bootstrap signature: a Lookup, a String, a Class, a String and an int, returning a String;
     * findStatic fails unless the target has exactly this type.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] p = { java.lang.invoke.MethodHandles.Lookup.class,
            String.class, Class.class,
            String.class, int.class };
        return java.lang.invoke.MethodType.methodType(String.class, p);
    }

    /**
     * Holds either one resolved value or the LinkageError that stopped its resolution; the keep
     * calls in this interface pass one of the two as null.
     */
    final class ConstantLinkage {
        /**
         * Slot 0 holds the message string and slot 1 the bootstrap handle; each slot is filled
         * once through compareAndSet.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells
            = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet only writes into an empty slot, so the first stored outcome wins, and
            // the returned cell may be another thread's rather than the one built here.
            cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // Rethrowing the stored error makes a failed resolution fail the same way on every
            // call.
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget()
                        .type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap,
                Object... args) {
            try {
                // Rejects a handle that cannot take a Lookup as its first argument before invoking
                // it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
                    .parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] is the expected class; invoking an identity handle for it converts the
                // bootstrap result to that class, so a result of another type raises an exception
                // that is wrapped below.
                java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles
                    .identity((Class<?>) args[2]);
                return identity.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable becomes a
                // BootstrapMethodError, which is a LinkageError and so is cached by the callers'
                // catch blocks.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An underlying LinkageError is returned as
         * is. IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, otherwise the
            // exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
