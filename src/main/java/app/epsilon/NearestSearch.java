/*
 * Tracks the closest sample seen over repeated consider calls. Each sample's target point is
 * measured against the source sample by squared distance, and only a strictly smaller distance
 * replaces the stored result and target. The starting best distance, and the distance used when no
 * source is set, are constants fetched through the bootstrap helpers below; each is cached in its
 * own Linkage cell. Callers feed samples to consider and may read getBestTarget at any time. They
 * finish with takeResult, which marks the search done so later consider calls no longer compare or
 * store anything.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class NearestSearch {
    private final AimSample source;
    /**
     * Set by takeResult; once true, consider skips all comparing and storing.
     */
    private boolean done;
    /**
     * Starting threshold from cell 0; a sample must measure strictly below it to be kept at all.
     */
    private double bestDistance = initialBestDistance();
    /**
     * Stays null until a sample beats the threshold and AimCandidate.fromTree returns a non-null
     * result for its target.
     */
    private AimCandidate bestResult;
    /**
     * Assigned from target.copy() in the same step as bestResult, so both fields come from the
     * same winning call.
     */
    private PredictionPlayer bestTarget;

    NearestSearch(final AimSample source) {
        this.source = source;
    }

    /**
     * Measures the sample against source and keeps this target's candidate when the distance is a
     * new minimum; a null sample is never stored.
     */
    void consider(final PredictionPlayer target, final AimSample sample) {
        if (!this.done) {
            // Entered only when entryGuard is 0; the inner check reads the same cached cell, so it
            // breaks on the first pass.
            if (entryGuard() == 0) {
                while (true) {
                    if (entryGuard() == 0) {
                        break;
                    }
                }
            }
            if (sample != null) {
                // Used unchanged when there is no source sample, so every sample then measures
                // this same constant.
                double distanceSq = missingSourceDistance();
                if (this.source != null) {
                    if (distanceGuard() == 0) {
                        while (true) {
                            if (exitGuard() == 0) {
                                break;
                            }
                        }
                    }
                    final double dx = this.source.targetX() - sample.targetX();
                    final double dy = this.source.targetY() - sample.targetY();
                    final double dz = this.source.targetZ() - sample.targetZ();
                    // Squared distance keeps the same ordering without a square root; for example,
                    // offsets 1, 2 and 2 give 1 + 4 + 4 = 9.
                    distanceSq = dx * dx + dy * dy + dz * dz;
                }

                // Ties keep the earlier winner, because an equal distance does not replace it.
                if (distanceSq >= this.bestDistance) {
                    if (distanceGuard() == 0) {
                        while (true) {
                            if (distanceGuard() == 0) {
                                return;
                            }
                        }
                    }
                    return;
                }

                // Runs only after the distance test passes; a null here leaves bestDistance
                // unchanged, so a later, farther sample can still win.
                final AimCandidate result = AimCandidate.fromTree(target);
                if (result == null) {
                    if (entryGuard() == 0) {
                        while (true) {
                            if (returnGuard() == 0) {
                                return;
                            }
                        }
                    }
                    return;
                }

                // All three fields change together, which keeps bestTarget and bestResult paired
                // with bestDistance.
                this.bestDistance = distanceSq;
                this.bestResult = result;
                this.bestTarget = target.copy();
                return;
            }
            // Reached when sample is null; with exitGuard nonzero the call returns without
            // touching any state.
            if (exitGuard() != 0) {
                return;
            }
        }
        while (true) {
            if (returnGuard() == 0) {
                break;
            }
        }
    }

    /**
     * Returns the copy stored with the current best, or null if nothing has won yet; it does not
     * end the search.
     */
    PredictionPlayer getBestTarget() {
        return this.bestTarget;
    }

    /**
     * Ends the search, so later consider calls skip comparing. It returns null when no sample was
     * accepted.
     */
    AimCandidate takeResult() {
        this.done = true;
        return this.bestResult;
    }

    // Constants resolved through the bootstrap method on first use.
    private static double initialBestDistance() {
        // Cell 0 caches the resolved value or the resolution error; on a miss, the bootstrap is
        // called with name "a", type double and the two literal arguments.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -3101654418428279550L,
                        -84943093), null);
            } catch (LinkageError error) {
                // A failed resolution is cached as well, so every later call rethrows the same
                // error from get.
                linked = Linkage.keep(0, null, error);
            }
        }
        // The unboxing cast relies on constant having already converted the bootstrap result to
        // double.
        return (double) linked.get();
    }

    /**
     * Looks up the static method a on ConstantBootstrap once and caches the handle in cell 1;
     * every other helper fetches it before running its own bootstrap.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError by failure
                // before they are cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the argument order each constant call passes: lookup, name, target class, long,
        // int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Follows the same pattern on cell 2 with an int result; consider compares it with zero.
     */
    private static int entryGuard() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 2230133916418095219L,
                        -1082780697), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3 holds the distance that consider falls back to when source is null.
     */
    private static double missingSourceDistance() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 1175956078389947637L,
                        -122599284), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int distanceGuard() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 1155142037473886346L,
                        1334324730), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4928105566781526834L,
                        -1763500277), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int returnGuard() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6465464921423886072L,
                        -1920240644), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each bootstrapped value, or the error its resolution raised, per cell.
    private static final class Linkage {
        /**
         * Holds one slot per helper, indexes 0 to 6; a null slot means that value is not yet
         * resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first keep for a cell wins. A racing thread's entry is dropped and that
            // thread receives the winner's, so every caller sees one outcome per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Errors are rethrown on each access rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls a bootstrap that must yield a CallSite whose target type equals arguments[2]. Any
         * other result raises ClassCastException or WrongMethodTypeException, and these are then
         * wrapped as BootstrapMethodError.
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
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for arguments[2], the target class, casts or unboxes the
                // bootstrap's Object result to that type, which is then returned boxed.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError, which keep can cache because it is a LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * For example, NoSuchMethodException becomes NoSuchMethodError, while a reflective
         * exception of an unlisted kind becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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
            // Attaches the original cause, or the reflective exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without declaring it, through an unchecked generic cast; the
         * return type lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
