package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Tracks whether a simulated session reaches the start of the trail and caches the outcome
 * in the owning solve session.
 */
final class PositionTracker {
    /**
     * Session whose trailIds and entries lists this tracker reads and writes; every tracker built
     * with the same owner works on the same entries list.
     */
    final SolveSession owner;
    /**
     * Slot in owner.entries that store() writes to; it starts at initialIndex() and is changed
     * only inside resolve().
     */
    private int index;
    private boolean resolved;
    /**
     * Result found for a trail already seen; it stays null until resolve() meets a filled slot, so
     * isEntryFinished() and getPositions() need hasEntry() to be true first.
     */
    private SolveResult entry;

    PositionTracker(final SolveSession owner) {
        this.owner = Objects.requireNonNull(owner);
        this.index = PositionTracker.initialIndex();
    }

    /**
     * Lazily resolved constants, each cached once in its own cell.
     */
    private static final class ConstantLinkage {
        /**
         * One cell per accessor below: 0 initialIndex, 1 bootstrapHandle, 2 flowGuard, 3
         * entryGuard, 4 returnGuard, 5 loopGuard, 6 missingIndex.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored in a cell is kept; a racing thread's value is dropped and
         * the stored one returned, so all callers see the same value or the same error.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call and never retried.
         */
        Object get() {
            if (error == null) return value;
            throw error;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take a Lookup first and at least two parameters. Its result goes
         * through identity(args[2]), so it is converted to that type before caching. Errors pass
         * through unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error forms, and anything else becomes
         * IncompatibleClassChangeError, with the cause (or the exception itself) attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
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
            return (LinkageError) error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {

            throw (T) thrown;

        }
    }



    /**
     * Checks the session against the start of the trail the first time it gets there.
     *
     * @param sprite the session to check
     * @return a copy when a new slot was reserved, otherwise the given session
     */
    @SuppressWarnings("unchecked")
    PredictionPlayer resolve(final PredictionPlayer sprite) {
        if (!this.resolved) {
            // Only the first call that sees an EMPTY damage state does the lookup, because
            // resolved is set at once; every later call just returns the session.
            if (sprite.damageState.equals(Trail.EMPTY)) {
                // We found the first tile of the trail, discover if the rest can be reached
                this.resolved = true;
                // indexOf matches by equals, so an equal session from an earlier trail finds that
                // trail's slot.
                final var trailId = this.owner.engine.addEntry(sprite);
                // A trailId equal to initialIndex() is taken as a trail not yet listed.
                if (trailId == PositionTracker.initialIndex()) {
                    if (flowGuard() == 0) {
                        while (true) {
                            if (flowGuard() == 0) {
                                break;
                            }
                        }
                    }
                    // This trail has not been seen yet, reserve a slot for its result
                    this.index = this.owner.entries.size();
                    this.owner.entries.add(null);
                    return sprite.copy();
                }
                this.entry = this.owner.entries.get(trailId);
                // A null slot was reserved but not stored yet; this tracker takes over that index
                // so its store() fills it.
                if (this.entry == null) {
                    if (entryGuard() == 0) {
                        while (true) {
                            if (entryGuard() == 0) {
                                break;
                            }
                        }
                    }
                    this.index = trailId;
                    if (returnGuard() != 0) {
                        return sprite;
                    }
                }
                while (true) {
                    if (returnGuard() == 0) {
                        break;
                    }
                }
                return sprite;
            }
            if (flowGuard() != 0) {
                return sprite;
            }
        }
        while (true) {
            if (loopGuard() == 0) {
                break;
            }
        }
        return sprite;
    }

    /**
     * Returns if the sprite has already reached the first trail.
     *
     * @return if the trail has been reached
     */
    boolean isResolved() {
        return this.resolved;
    }

    /**
     * Returns whether a cached result was found for the trail.
     *
     * @return if a cached result exists
     */
    boolean hasEntry() {
        return this.entry != null;
    }

    /**
     * Returns whether the cached result is finished.
     *
     * @return if the cached result is finished
     */
    boolean isEntryFinished() {
        // Throws NullPointerException when hasEntry() is false.
        return this.entry.finished();
    }

    /**
     * Returns copies of the cached sessions.
     *
     * @return the copied sessions
     */
    List<PredictionPlayer> getPositions() {
        // The caller always gets a new list of copy() results, never the cached list itself.
        final ArrayList<PredictionPlayer> clones = new ArrayList<>(this.entry.positions().size());
        for (final var response : this.entry.positions()) {
            clones.add(response.copy());
        }
        return clones;
    }

    /**
     * Stores copies of the sessions in the slot reserved by this tracker.
     *
     * @param r        the sessions
     * @param finished if the end of the path is reached
     */
    void store(final List<PredictionPlayer> r, final boolean finished) {
        // A tracker whose index equals missingIndex() has no slot, and its results are dropped.
        if (this.index == PositionTracker.missingIndex()) {
            // No slot was reserved for this tracker
            if (returnGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        return;
                    }
                }
            }
            return;
        }
        // Sessions go through copy() into a new list, so later changes to r itself do not reach
        // the cache.
        final List<PredictionPlayer> clones = new ArrayList<>(r.size());
        for (final var x : r) {
            clones.add(x.copy());
        }
        // Overwrites whatever the slot held, including a result stored earlier by another tracker
        // sharing this index.
        this.owner.entries.set(this.index, new SolveResult(clones, finished));
    }

    /**
     * Resolved once through the bootstrap and cached in cell 0; a failure is cached as well and
     * rethrown on each later call.
     */
    private static int initialIndex() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8920077021117887079L,
                        -1730440445), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Reflective lookup failures become LinkageErrors via failure() and are cached like any other
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, Class, long, int) -> Object, the same shape as the argument lists passed to
     * constant() in this class.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int flowGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 7992042022659098356L,
                        390526886), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int entryGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2503503041539621028L,
                        -449226560), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int returnGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4709288267058418593L,
                        -562702185), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loopGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4443167465258413600L,
                        -620102343), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int missingIndex() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6021549774166652791L,
                        1413435332), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

}
