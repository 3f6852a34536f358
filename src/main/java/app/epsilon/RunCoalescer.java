/*
 * Joins ranges into runs. While a run is pending, a range whose start equals the run's end key
 * plus the step from constantLong2 only moves the end key. Any other range first flushes the
 * pending run to the sink and then starts a new one. The pending run lives in active, startKey and
 * endKey, so ranges must arrive in key order to join. flush must be called after the last range,
 * or that run never reaches the sink. The step is resolved once through a bootstrap handle and
 * cached in this class's ConstantLinkage cells.
 */
package app.epsilon;

/**
 * Merges consecutive ranges into one pending run and hands each finished run
 * to a {@link RunSink}.
 *
 * <p>A new range extends the pending run when it starts a fixed step after the
 * run's end key; otherwise the pending run is flushed and the new range
 * becomes the pending run.</p>
 */
final class RunCoalescer {

    /**
     * Receives each finished run once, in the order the runs are closed.
     */
    private final RunSink sink;

    /**
     * True while startKey and endKey describe a run not yet handed to the sink.
     */
    private boolean active;
    /**
     * First key of the pending run; it stays fixed while later ranges extend the run.
     */
    private long startKey;
    /**
     * Last key of the pending run, replaced by each range that extends it.
     */
    private long endKey;

    RunCoalescer(RunSink sink) {
        this.sink = sink;
    }

    /**
     * Extends the pending run if {@code start} continues it, else flushes the
     * pending run and starts a new one.
     */
    void addRange(long start, long end) {
        // With no pending run there is nothing to extend, so the range always starts a new run.
        if (active) {
            if (constantInt0() == 0) {
                for (; constantInt1() != 0; ) ;
            }
            // The key a continuing range must start at; the addition wraps if endKey is near
            // Long.MAX_VALUE.
            long contigStart = endKey + constantLong2();
            // Only an exact match extends the run. With step s and a pending run [10, 19], a range
            // starting at 19 + s extends it, while one starting anywhere else, even inside the
            // run, starts a new run.
            if (start == contigStart) {
                // The end is taken as given, so the run now spans from startKey to this range's
                // end.
                endKey = end;
                return;
            }
        }
        // Flushing before the fields are overwritten hands the old run to the sink instead of
        // losing it; when nothing is pending, flush hands nothing.
        flush();
        active = true;
        startKey = start;
        endKey = end;
    }

    /**
     * Hands the pending run, if any, to the sink and clears it.
     */
    void flush() {
        // Only a pending run is handed on, so calling flush twice hands it once.
        if (active) {
            sink.hand(startKey, endKey);
        }
        // Cleared unconditionally, so the next addRange starts a fresh run.
        active = false;
    }

    /**
     * Resolves the int in cell 0 on first use through the bootstrap handle and caches either the
     * value or the LinkageError that stopped it.
     */
    private static int constantInt0() {
        ConstantLinkage g = ConstantLinkage.cells.get(0);
        if (g == null) {
            try {
                g = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", Integer.TYPE, -3803483316754878743L, -298172607), null);
            } catch (LinkageError t) {
                g = ConstantLinkage.keep(0, null, t);
            }
        }
        return (int) g.get();
    }

    /**
     * Looks up ConstantDecoder.a once and keeps the handle in cell 1 for all constants here.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        ConstantLinkage bm = ConstantLinkage.cells.get(1);
        if (bm == null) {
            try {
                bm = ConstantLinkage.keep(1,
                    java.lang.invoke.MethodHandles.lookup().findStatic(
                        ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                // Reflective failures are mapped to a LinkageError, so the failure is cached and
                // rethrown like any other.
                bm = ConstantLinkage.keep(1, null, ConstantLinkage.failure(t));
            } catch (LinkageError t) {
                bm = ConstantLinkage.keep(1, null, t);
            }
        }
        return (java.lang.invoke.MethodHandle) bm.get();
    }

    /**
     * Expected bootstrap type: Lookup, String, Class, long, int, returning Object.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] p = { java.lang.invoke.MethodHandles.Lookup.class,
            String.class, Class.class,
            long.class, int.class };
        return java.lang.invoke.MethodType.methodType(Object.class, p);
    }

    /**
     * Cell 2, resolved the same way.
     */
    private static int constantInt1() {
        ConstantLinkage g = ConstantLinkage.cells.get(2);
        if (g == null) {
            try {
                g = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", Integer.TYPE, -243628921762536632L, -1658623533), null);
            } catch (LinkageError t) {
                g = ConstantLinkage.keep(2, null, t);
            }
        }
        return (int) g.get();
    }

    /**
     * Cell 3, with Long.TYPE expected; addRange adds this value to endKey to find where a
     * continuing range must start.
     */
    private static long constantLong2() {
        ConstantLinkage g = ConstantLinkage.cells.get(3);
        if (g == null) {
            try {
                g = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", Long.TYPE, 8099186796510548268L, 1319807399), null);
            } catch (LinkageError t) {
                g = ConstantLinkage.keep(3, null, t);
            }
        }
        return (long) g.get();
    }

    private static final class ConstantLinkage {
        /**
         * Four cells: slot 1 holds the bootstrap handle, and slots 0, 2 and 3 hold the constants;
         * each is written once.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells
            = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet into an empty slot means the first outcome stored is the one every
            // caller gets back.
            cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // Rethrows a cached failure on every read instead of retrying.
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
                // Refuses a bootstrap whose first parameter is not a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
                    .parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for args[2] converts the bootstrap result to the expected
                // type, so a value of another type fails with an exception.
                java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles
                    .identity((Class<?>) args[2]);
                return identity.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                // Errors stay as they are; other throwables are wrapped in BootstrapMethodError,
                // so the constant methods' LinkageError catch stores them.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError, returning an underlying
         * LinkageError directly.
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
            // Chains the underlying cause if there is one, otherwise the exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
