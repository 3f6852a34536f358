/*
 * Advances a PredictionPlayer's NodeState from per-tick history lists, and splits one session into
 * several when ground contact or stepping is uncertain. applyState sets grounded, then crouching,
 * then advances the pending node, refreshes physics and finally copies step flags from the
 * StepResult. retarget and expandBranches build alternatives with session.copy() and change only
 * the copies' flags. Integer guards come from constant getters that resolve ints once through
 * Bootstraps.a and cache them in ConstantCell slots shared by the whole class.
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
 * Updates a session's physics state from recorded history and branches sessions on uncertain flags.
 */
final class StateTransitions {
    private StateTransitions() {}

    /**
     * Mutates session.physics and session.isSynced in place. input may be null, and then
     * everything up to the refresh still runs.
     */
    static void applyState(
        PredictionPlayer session,
        StepResult input,
        boolean currentSynced,
        List<Boolean> contactHistory,
        StateHistory sneakHistory,
        List<Boolean> stepHistory
    ) {
        NodeState physics = session.physics;
        // A frozen state skips the grounded update and leaves isSynced untouched.
        if (!physics.frozen) {
            if (constantA() == 0) {
                while (true) {
                    // The loop body changes nothing, so whether it exits depends only on the
                    // cached constant.
                    if (constantB() == 0) {
                        break;
                    }
                }
            }
            // An empty contact history falls back to currentSynced. Otherwise the most recent
            // entry, the last one, decides.
            boolean grounded = contactHistory.isEmpty() ? currentSynced : contactHistory.getLast();
            // setGrounded, which also receives the tracker, is called only when the value changes.
            // isSynced is set on every non-frozen call.
            if (physics.grounded != grounded) {
                physics.setGrounded(grounded, session.tracker);
            }
            session.isSynced = grounded;
        }

        // Sneaking is the negation of the first sneak entry, unlike contact history, which reads
        // the last entry. An empty sneak history keeps the current crouching value.
        boolean sneaking = sneakHistory.entries().isEmpty()
            ? physics.crouching
            : !sneakHistory.entries().getFirst();
        boolean crouching;
        // Every path assigns crouching. With empty step history and not sneaking, it is false.
        // With empty step history and sneaking, it is physics.allowed. With a last step entry of
        // false, it is false; with true, it is physics.allowed and the sneak value is ignored.
        crouchCheck: {
            if (stepHistory.isEmpty()) {
                if (constantA() == 0) {
                    while (true) {
                        if (constantC() == 0) {
                            break;
                        }
                    }
                }
                if (!sneaking) {
                    crouching = false;
                    break crouchCheck;
                }
                if (constantD() == 0) {
                    while (true) {
                        if (constantD() == 0) {
                            break;
                        }
                    }
                }
            } else if (!stepHistory.getLast()) {
                crouching = false;
                break crouchCheck;
            }
            crouching = physics.allowed;
        }
        physics.crouching = crouching;
        pendingStep: {
            // The pending chain moves forward by one next() per call. When pending is null,
            // control goes straight to the guard loop below.
            if (physics.pending != null) {
                if (constantA() == 0) {
                    while (true) {
                        if (constantB() == 0) {
                            break;
                        }
                    }
                }
                physics.pending = physics.pending.next();
                // Leaves the labeled block without reaching the loop. If the constant is 0, the
                // loop breaks on its first pass instead.
                if (constantC() != 0) {
                    break pendingStep;
                }
            }
            while (true) {
                if (constantC() == 0) {
                    break;
                }
            }
        }

        // Runs after grounded, crouching and pending are updated and before the input's step flags
        // are copied, so it runs even when input is null.
        physics.refresh();

        // A null input leaves canStepX, canStepZ and stepping as they were.
        if (input == null) {
            return;
        }
        physics.canStepX = input.canStepX();
        physics.canStepZ = input.canStepZ();
        // When Z stepping is not allowed, stepping is cleared. Whether the method returns here
        // depends on the cached constantB.
        if (!physics.canStepZ) {
            physics.stepping = false;
            if (constantB() != 0) {
                return;
            }
        }
        while (true) {
            if (constantD() == 0) {
                break;
            }
        }
    }

    /**
     * Sets isSynced to currentSynced. If grounded already matches, only the session is returned.
     * Otherwise the copy is taken before setGrounded, so it keeps the old grounded value and has
     * isSynced set to that old side. Example: grounded true and currentSynced false give the
     * session grounded false and isSynced false, and the copy grounded true and isSynced true.
     */
    static List<PredictionPlayer> retarget(PredictionPlayer session, boolean currentSynced) {
        boolean currentSide = session.physics.grounded;
        session.isSynced = currentSynced;
        if (currentSide == currentSynced) return List.of(session);

        PredictionPlayer other = session.copy();
        other.isSynced = currentSide;
        session.physics.setGrounded(currentSynced, session.tracker);
        return List.of(session, other);
    }

    /**
     * Only appends to out. existing records where this call's entries start, so the doubling
     * further down touches only those entries and never earlier ones.
     */
    static void expandBranches(PredictionPlayer session, boolean currentSynced, boolean allowFriction, boolean canStep, List<BranchStep> out) {
        int existing = out.size();
        out.add(new BranchStep(session, false, canStep));
        groundBranch: {
            // A grounded alternative is added only when the state is not frozen and grounded
            // disagrees with currentSynced. The copy switches to currentSynced and the original is
            // left as it was.
            if (!session.physics.frozen && session.physics.grounded != currentSynced) {
                if (constantA() == 0) {
                    while (true) {
                        if (constantA() == 0) {
                            break;
                        }
                    }
                }
                PredictionPlayer other = session.copy();
                other.physics.setGrounded(currentSynced, other.tracker);
                other.isSynced = currentSynced;
                out.add(new BranchStep(other, false, canStep));
                if (constantB() != 0) {
                    break groundBranch;
                }
            }
            while (true) {
                if (constantC() == 0) {
                    break;
                }
            }
        }

        if (allowFriction) {
            if (constantD() == 0) {
                while (true) {
                    if (constantB() == 0) {
                        break;
                    }
                }
            }
            // canStepZ is read from the original session, not from the copies. size is captured
            // before the loop so new copies are not flipped again. Example: out holds 3 entries
            // and this call added 2, so size is 5, i runs over 3 and 4, and 2 flipped copies are
            // appended.
            if (session.physics.canStepZ) {
                int size = out.size();
                for (int i = existing; i < size; i++) {
                    PredictionPlayer other = ((PredictionPlayer) out.get(i).value()).copy();
                    other.physics.stepping = !other.physics.stepping;
                    out.add(new BranchStep(other, false, canStep));
                }
                return;
            }
        }
    }

    /**
     * Slot 0 is constantA, 1 is the bootstrap handle, 2 is constantB, 3 is constantC and 4 is
     * constantD. These cells belong to this class's own nested ConstantCell.
     */
    private static int constantA() {
        var linked = ConstantCell.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(0, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8737259761079808218L, 1654801167), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Reflective failures go through failure() so that every cached error is a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        var linked = ConstantCell.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantCell.keep(1, null, ConstantCell.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantB() {
        var linked = ConstantCell.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(2, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 7588003098687111748L, 403366008), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantC() {
        var linked = ConstantCell.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(3, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -6332228051059768006L, 1626400047), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantD() {
        var linked = ConstantCell.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(4, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4238734033443281303L, -2084597915), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Caches values resolved through the bootstrap method, or the error that resolving raised. */
    private static final class ConstantCell {
        /**
         * Holds five slots, one for each getter and one for the shared bootstrap handle. A null
         * slot means that entry is not resolved yet.
         */
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first cell stored in a slot is kept. Later callers get that cell back, even if
         * the value they tried to store was different.
         */
        static ConstantCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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

        /**
         * Rejects a bootstrap whose first parameter is not Lookup. arguments[2] gives the target
         * type for converting the result, here int.class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError subtype, keeping the
         * original cause when there is one.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

            return error;
        }

        /**
         * The unchecked cast lets a checked throwable propagate without a throws clause. The
         * return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
