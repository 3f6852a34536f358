package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one run of position samples, starting from a single snapshot. Between start or advance and
 * reset the list is never empty, so getFirst and getLast always find an element.
 */
final class SampleTracker {
    private static final int maxSamples = maxSamplesValue();
    private static final long minGap = minGapValue();

    private final List samples = new ArrayList<>();
    private PredictionPlayer lastRequest;
    private Frame2 frame;
    private int cursor;
    private int stepCount;
    private boolean pending;
    private boolean started;
    private boolean valid;
    private boolean finished;
    private long period;
    private long startTime;
    private boolean cancelled;
    private long lastPollTime = minGapValue();

    /**
     * Overwrites all run state. The run counts as valid when physics is active or the player is
     * alive. Samples restart from one snapshot built with the given frame, not the derived one.
     */
    void start(Frame2 frame, PredictionPlayer player, long startTime, PredictionPlayer lastRequest, boolean finished, long period) {
        this.started = true;
        this.frame = frame;
        this.valid = player.physics.active || !player.isDead;
        this.startTime = startTime;
        this.lastRequest = lastRequest;
        this.finished = finished;
        this.period = period;
        this.stepCount = 0;
        this.cancelled = false;
        this.pending = false;
        this.samples.clear();
        this.samples.add(PlacedSnapshot.of(player, frame));
        this.cursor = 0;
        this.lastPollTime = unsetTimeValue();
    }

    /**
     * Calls before start are ignored. The run becomes invalid and pending, and samples collapse to
     * the current position. lastRequest is refreshed only when one already exists; a null stays
     * null.
     */
    void advance(PredictionPlayer player) {
        if (!started) return;

        valid = false;
        cancelled = false;
        pending = true;

        if (lastRequest != null) {
            lastRequest = player.copy();
        }

        samples.clear();
        samples.add(PlacedSnapshot.of(player, deriveFrame()));
        cursor = 0;
    }

    void resume() {
        finished = false;
    }

    /** Marks the run invalid, so it no longer counts as stable. */
    void invalidate() {
        valid = false;
    }

    /**
     * A copy is stored only when no request exists yet. A null player leaves it null. Either way
     * the run is marked finished.
     */
    void finish(PredictionPlayer player) {
        if (!started) return;
        if (lastRequest == null) {
            if (player == null) {
                finished = true;
                return;
            }
            lastRequest = player.copy();
        }
        finished = true;
    }

    /**
     * Clears the flag on read, so only the first caller after advance sees true.
     */
    boolean consumePending() {
        boolean value = pending;
        pending = false;
        return value;
    }

    boolean isStarted() {
        return started;
    }

    /**
     * Positions are compared with exact equality, so any drift counts as movement. A run with one
     * sample compares that sample with itself and reports stable.
     */
    boolean isStable() {
        // An idle tracker counts as stable
        if (!started) {
            return true;
        }
        if (!valid || cancelled) {
            return false;
        }

        PlacedSnapshot first = (PlacedSnapshot) samples.getFirst();
        PlacedSnapshot last = (PlacedSnapshot) samples.getLast();
        boolean unchanged = first.x() == last.x()
            && first.y() == last.y()
            && first.z() == last.z();
        if (unchanged) {
            return true;
        }
        return false;
    }

    Frame2 getFrame() {
        return frame;
    }

    void setFrame(Frame2 frame) {
        this.frame = frame;
    }

    Frame2 deriveFrame() {
        return frame.withoutFlag();
    }

    /**
     * Returns the steps still due at this time. Example: start 1000, period 50, time 1260 gives 5
     * elapsed, capped at the history limit, minus 3 steps taken gives 2. The result is raised to
     * the minimum step count, except that times at or before the start return 0. A period of 0
     * throws ArithmeticException.
     */
    int sampleCountAt(long time) {
        if (time <= startTime) {
            return 0;
        }
        long elapsed = (time - startTime) / period;
        long capped = Math.min(elapsed, NavigationHistory.historyLimit);
        return (int) Math.max(minStepValue(), capped - stepCount);
    }

    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    void addSample(PredictionPlayer player) {
        // stepCount is what sampleCountAt subtracts. Only start clears it; reset does not.
        stepCount++;
        samples.add(PlacedSnapshot.of(player, deriveFrame()));
    }

    /**
     * Returns null before start or while the poll gap is open. The gap is period / divisorValue()
     * in integer division.
     */
    PlacedSnapshot pollSample(long now) {
        if (!started) return null;
        // Rate-limit polling to a fraction of the period
        if (lastPollTime != unsetTimeValue() && now - lastPollTime < period / divisorValue()) {
            return null;
        }

        PlacedSnapshot sample = nextSample();
        // The poll time moves only on a real sample, so an empty poll does not delay the next one.
        if (sample != null) {
            lastPollTime = now;
        }
        return sample;
    }

    /**
     * Moves the cursor by the stride, clamped to the last index. Example: 5 samples with stride 2
     * visit 2, then 4, then return null.
     */
    private PlacedSnapshot nextSample() {
        int lastIndex = samples.size() - 1;
        if (cursor >= lastIndex) {
            return null;
        }

        PlacedSnapshot current = (PlacedSnapshot) samples.get(cursor);
        cursor = Math.min(cursor + strideValue(), lastIndex);
        PlacedSnapshot next = (PlacedSnapshot) samples.get(cursor);
        boolean unchanged = current.x() == next.x()
            && current.y() == next.y()
            && current.z() == next.z();
        // The cursor has already moved, so a repeated position is skipped rather than retried.
        if (unchanged) {
            return null;
        }
        return next;
    }

    /**
     * After reset the list is empty, and this throws NoSuchElementException.
     */
    PlacedSnapshot latestSample() {
        return (PlacedSnapshot) samples.getLast();
    }

    PredictionPlayer getLastRequest() {
        return lastRequest;
    }

    boolean isFinished() {
        return finished;
    }

    /**
     * stepCount, period, startTime and lastPollTime keep their values until the next start.
     */
    void reset() {
        started = false;
        frame = null;
        valid = false;
        lastRequest = null;
        finished = false;
        cancelled = false;
        pending = false;
        samples.clear();
        cursor = 0;
    }

    /**
     * One cell per accessor, each written once by compareAndSet. Racing threads all get the first
     * stored value or error. A cached error is rethrown on every get.
     */
    private static final class Linkage {
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(11);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        private Object get() {
            if (error != null) throw error;
            return value;
        }

        private static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) result;
                if (!site.getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The bootstrap must take a Lookup first and at least two parameters. Its result is passed
         * through identity of the requested type, so a value of the wrong type ends as a
         * BootstrapMethodError.
         */
        private static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype and keeps the original
         * cause.
         */
        private static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Cell 1 holds the bootstrap handle. A failed lookup is stored there too, so every later
     * accessor rethrows that same error.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                link = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                link = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }

    /**
     * Signature (Lookup, String, Class, long, int) returning Object; it has to match the static
     * method being looked up.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = Class.class;
        parameters[3] = long.class;
        parameters[4] = int.class;
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cells 0 and 2 to 10 each cache one resolved value, so every accessor needs its own index.
     * Accessors called from static initializers run during class initialization, and a failure
     * there leaves the class unusable.
     */
    private static int maxSamplesValue() {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "d", int.class, -4594223747790458389L, -494949054), null);
            } catch (LinkageError error) {
                link = Linkage.keep(0, null, error);
            }
        }
        return (int) link.get();
    }

    private static long minGapValue() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "a", long.class, -4828966016155463313L, 97820516), null);
            } catch (LinkageError error) {
                link = Linkage.keep(2, null, error);
            }
        }
        return (long) link.get();
    }

    private static int probeA() {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "b", int.class, 6871744064069236428L, 2120752577), null);
            } catch (LinkageError error) {
                link = Linkage.keep(3, null, error);
            }
        }
        return (int) link.get();
    }

    private static int probeB() {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "c", int.class, -1836454863116661692L, 1774825949), null);
            } catch (LinkageError error) {
                link = Linkage.keep(4, null, error);
            }
        }
        return (int) link.get();
    }

    private static int probeC() {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "d", int.class, -8547262242119646146L, 1616474125), null);
            } catch (LinkageError error) {
                link = Linkage.keep(5, null, error);
            }
        }
        return (int) link.get();
    }

    private static int probeD() {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(6, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "a", int.class, -1832736954570025553L, 869797170), null);
            } catch (LinkageError error) {
                link = Linkage.keep(6, null, error);
            }
        }
        return (int) link.get();
    }

    private static long minStepValue() {
        Linkage link = Linkage.cells.get(7);
        if (link == null) {
            try {
                link = Linkage.keep(7, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "a", long.class, -2814238127038001753L, 2120752577), null);
            } catch (LinkageError error) {
                link = Linkage.keep(7, null, error);
            }
        }
        return (long) link.get();
    }

    private static long unsetTimeValue() {
        Linkage link = Linkage.cells.get(8);
        if (link == null) {
            try {
                link = Linkage.keep(8, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "d", long.class, -1399230874734637881L, 322570980), null);
            } catch (LinkageError error) {
                link = Linkage.keep(8, null, error);
            }
        }
        return (long) link.get();
    }

    private static long divisorValue() {
        Linkage link = Linkage.cells.get(9);
        if (link == null) {
            try {
                link = Linkage.keep(9, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "c", long.class, -2867962693081851370L, -494949054), null);
            } catch (LinkageError error) {
                link = Linkage.keep(9, null, error);
            }
        }
        return (long) link.get();
    }

    private static int strideValue() {
        Linkage link = Linkage.cells.get(10);
        if (link == null) {
            try {
                link = Linkage.keep(10, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "c", int.class, -2867832506574578345L, 1012039223), null);
            } catch (LinkageError error) {
                link = Linkage.keep(10, null, error);
            }
        }
        return (int) link.get();
    }
}
