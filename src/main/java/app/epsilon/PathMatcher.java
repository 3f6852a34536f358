package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Tracks whether multiple simulations reach the same sprite state on one tick.
 */
final class PathMatcher {
    private PathMatcher() {
    }

    /**
     * True only when both lists are non-empty, every simulation has a position on its tick, all
     * those positions are equal, each later session merges into the first one, and every branch
     * result sits at that position. Any empty list gives false.
     */
    static boolean matchesAll(final List<SpriteState> states, final List<BranchStep> sim) {
        if (!states.isEmpty()) {
            if (entryGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            if (!sim.isEmpty()) {
                LocationRecord position = null;
                PredictionPlayer reference = null;

                // The first simulation becomes the reference. Each later one is compared with it,
                // not with its predecessor, so the order only decides which session the others
                // merge into.
                for (final SpriteState simulation : states) {
                    final var moved = simulation.current() == null ? null : LocationRecord.fromLocation(simulation.current());
                    // One simulation without a position on its tick fails the whole match at once,
                    // before any later simulation is counted.
                    if (moved == null) {
                        return false;
                    }
                    if (position == null) {
                        position = moved;
                        reference = simulation.owner();
                        continue;
                    }
                    // Count the comparison against the first simulation
                    final StepCounter stats = simulation.findOwnerPart();
                    // The counter is optional; a null one is skipped.
                    if (stats != null) {
                        stats.increment(1);
                    }
                    // Check equality on this tick
                    if (!moved.equals(position)
                            || (!simulation.owner().mergeWith(reference))) {
                        // mergeWith runs only for equal positions because || short-circuits.
                        // Merges already done for earlier simulations are kept when a later one
                        // fails.
                        return false;
                    }
                }

                // Every branch must end at the position agreed on above. The cast requires each
                // result to be an PredictionPlayer.
                for (final var candidate : sim) {
                    final NodeState state = ((PredictionPlayer) candidate.result()).physics;
                    // Rebuilt from the physics state so it can be compared with equals against the
                    // simulations' position.
                    final var branchPosition = new LocationRecord(
                            state.posX,
                            state.posY,
                            state.posZ,
                            state.yaw,
                            state.pitch,
                            state.roll,
                            state.onGround
                    );
                    if (!branchPosition.equals(position)) {
                        return false;
                    }
                }

                return true;
            }
            if (emptyGuard() != 0) {
                return false;
            }
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Lazily resolved constants, each cached once in its own cell.
     */
    private static final class ConstantLinkage {
        /**
         * One cell per accessor: 0 entryGuard, 1 bootstrapHandle, 2 loopGuard, 3 emptyGuard, 4
         * exitGuard.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored value wins; a losing thread gets the winner's value or error.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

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
         * Requires a Lookup-first bootstrap with at least two parameters. The result is converted
         * to args[2] before caching, and non-Error throwables are wrapped in BootstrapMethodError.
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
         * A LinkageError cause is returned unchanged; other reflective failures map to the
         * matching LinkageError, with the cause attached.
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
    private static int entryGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4069411272531829567L,
                        287892739), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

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

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int loopGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 485740291186976502L,
                        -407267201), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int emptyGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7500937549810219255L,
                        1473198781), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2955843850832597100L,
                        1057143764), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }
}
