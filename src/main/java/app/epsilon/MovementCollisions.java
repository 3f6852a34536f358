package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The collision test each movement action plugs into {@link Pipeline#splitBy} or
 * {@link Pipeline#partitionMapped}.
 */
final class MovementCollisions {
    private MovementCollisions() {}

    /**
     * Resolves the collision test for one action: a block action of the stepped kind tests
     * {@linkplain #testSteps steps}, a use-item action tests {@linkplain #testStepsAlong along}
     * the player's trigger, and anything else only splits by the predicate.
     */
    static ChainBuilder resolveMovement(Pipeline pipeline,
            Operation action, Predicate predicate) {
        // A block action of any other kind falls through to a plain split.
        if (action instanceof BlockAction blockAction) {
            if (blockAction.kind() == BlockKind.STEPPED) {
                return pipeline.partitionMapped((Function<PredictionPlayer, List>) player -> testSteps(player, predicate));
            }
        } else if (action instanceof UseItemAction) {
            UseItemAction useItem = (UseItemAction) action;
            return pipeline.partitionMapped((Function<PredictionPlayer, List>) player -> testStepsAlong(player,
                    player.triggerHandler.getBinding(player), useItem, predicate));
        }
        return pipeline.splitBy(predicate);
    }

    /**
     * Tests the player as it is. If the test added damage entries, a copy is also tested with
     * changed angles; a single result is returned when both tests agree and the copy matches the
     * player, else both.
     */
    private static List testSteps(PredictionPlayer player, Predicate predicate) {
        if (!player.entityData.isCollidable()) {
            return List.of(new Binding(player, predicate.test(player)));
        }

        int damageLength0 = player.damageState.items().size();
        // Copied before the predicate runs, so the second test starts from the untested state.
        PredictionPlayer copy = player.copy();
        boolean b = predicate.test(player);
        // An unchanged count of damage entries means the test added none, so no second test is
        // made.
        if (player.damageState.items().size() == damageLength0) {
            return List.of(new Binding(player, b));
        }

        float yaw = copy.entityData.prevYaw;
        copy.entityData.setAngle(yaw, probeAngle());
        boolean collision = predicate.test(copy);
        // Only when the test left the copy's yaw at prevYaw are the angles set again.
        if (copy.entityData.yaw == yaw) {
            copy.entityData.setAngle(restoreAngle(), yaw);
        }

        // The angles result in the same movement.
        if (collision == b && copy.matches(player)) {
            // The copy's binding stands for both; the player's binding is dropped.
            return List.of(new Binding(copy, collision));
        }

        // The copy's binding always comes first.
        return List.of(new Binding(copy, collision), new Binding(player, b));
    }

    /**
     * Tests a use-item movement once with the full mask of the move state and once per mask
     * limit, each on its own copy. Reduces to a single test when the used item cannot collide
     * ({@link #canCollideAt}).
     */
    static List testStepsAlong(PredictionPlayer player, BlockStateLookup binding,
            UseItemAction useItem, Predicate predicate) {
        if (!canCollideAt(player, binding, useItem)) {
            return List.of(new Binding(player, predicate.test(player)));
        }
        PredictionPlayer copy = player.copy();
        StepState moveState = player.physics.moveState;
        BitMask mask = BitMask.ofRange(moveState);
        List list = new ArrayList(listCapacity());
        // The first test uses the player itself with the full mask.
        list.add(testWithState(player, mask, predicate));
        int c = mask.size();
        // Example: a mask of size 3 gives tests with limits 0, 1 and 2 plus the full test, so 4
        // bindings. Every limit but the last runs on a fresh copy of copy; the last uses copy
        // itself, as nothing runs after it.
        for (int i = 0; i < c; i++) {
            list.add(testWithState(i == c - 1 ? copy : copy.copy(),
                    BitMask.ofRangeLimit(moveState, i), predicate));
        }
        return list;
    }

    /**
     * Runs the {@code predicate} with {@code state} as the trigger state, resetting the trigger
     * state afterwards; on a passing test the move state is masked to {@code state}.
     */
    private static Binding testWithState(PredictionPlayer player, BitMask state, Predicate predicate) {
        // Read before the test, so the masked state is built from the move state the test started
        // with.
        StepState moveState = player.physics.moveState;
        player.physics.triggerState = state;
        try {
            boolean test = predicate.test(player);
            if (test) {
                player.physics.moveState = state.toMaskedRange(moveState);
            }
            return new Binding(player, test);
        } finally {
            // The trigger state returns to DEFAULT even when the predicate throws.
            player.physics.triggerState = BitMask.DEFAULT;
        }
    }

    /**
     * Whether the used item can cause a collision: false for an empty hand, true while the
     * handler, queue or container is set, else a block query within range of the eye position.
     */
    private static boolean canCollideAt(PredictionPlayer player, BlockStateLookup binding,
            UseItemAction useItem) {
        if (player.container.itemIn(useItem.hand()).isEmpty()) {
            return false;
        }
        NodeState physics = player.physics;
        // Any one of these being set counts as able to collide, with no block query.
        if (physics.handler != null || physics.queue != null || physics.container != null) {
            return true;
        }
        // Reach in whole blocks plus one. Example: a range of 4.5 gives 6, so the box runs from
        // blockX - 6 to blockX + 6 on each axis.
        int ceil = (int) Math.ceil(physics.getAttributes().getValue(AttributeType.RANGE)) + 1;
        int blockX = MathHelper.floorToInt(physics.posX);
        // The box is centred on the eye block, not the feet.
        int blockY = MathHelper.floorToInt(physics.posY + physics.eyeHeight());
        int blockZ = MathHelper.floorToInt(physics.posZ);
        return player.modifiers.overlaps(binding, 1, blockX - ceil,
                blockX + ceil, blockY - ceil, blockY + ceil, blockZ - ceil, blockZ + ceil,
                player.tracker);
    }

    private static MethodHandle bootstrap() {
        // The handle is resolved at most once; a failed lookup is kept and rethrown on every later
        // call.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looked up with the signature from bootstrapType: (Lookup, String, Class, long,
                // int) returning Object.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static float probeAngle() {
        // Each constant has its own cell and is resolved at most once; a linkage error is kept and
        // rethrown on later calls.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", float.class, -5764235203923623707L,
                        -1311499627), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float restoreAngle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", float.class, 1856079348143530167L,
                        -1023099448), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int listCapacity() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -5424985890404831291L,
                        207601251), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Lazily resolved constants, each kept once in its cell together with any linkage error. */
    private static final class Linkage {
        /**
         * Cells 1, 5, 6 and 7 are used; an index of 8 or more throws.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a cell is kept; a caller that loses the race returns
            // the stored one, so every caller sees the same value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the requested type converts it to that
                // type, so a result of another type fails here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                // Errors are rethrown unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default when the exception is none of the three
            // kinds below.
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
            // The cause is the exception's own cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
