/*
 * Routes one recorded player action to the matching update on the player's entity data or
 * container, and returns the same player in a one-element list. Each action first marks the
 * tracker's inventory dirty, then a type-pattern switch picks the update. Dig frames go on to
 * handleDigging, which branches on the frame's origin and on whether its left and right values
 * match the player's hasFlagged modifier. Branch guards are int values resolved lazily through a
 * bootstrap handle on ConstantDecoder. They are cached per slot in ConstantLinkage's shared atomic
 * array, so later reads reuse the stored value or rethrow the stored LinkageError.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class InteractionHandler {

    private static final int FLAG = intConstant0();

    private InteractionHandler() {}

    /**
     * Returns List.of(player) on every normal path, so callers always get exactly one element.
     * Actions whose case is empty still leave the inventory marked dirty.
     */
    static List<PredictionPlayer> handleAction(PredictionPlayer player, RecordedAction pair) {
        PlayerData entityData = player.entityData;
        // Set before the switch so that every action type, including those that do nothing
        // further, flags the inventory.
        entityData.tracker.inventoryDirty = true;

        switch (pair.action()) {
        // Passes the current physics state and whether the container has a target; the reset logic
        // itself is in PlayerData.
        case Jump x -> entityData.resetAndHandle(player.physics.state(), player.container.hasTarget());
        case PositionDelta x -> entityData.syncState();
        // The RecordedAction's own flag is forwarded, so the same frame can take different START
        // and FINISH paths depending on how it was recorded.
        case Frame dig -> handleDigging(player, dig, pair.isFlagged());
        case UseItemAction x -> entityData.markStale();
        case BlockDigAction x -> entityData.markStale();
        case PlaceBlockAction x -> entityData.markStale();
        // The only action that touches the container rather than the entity data.
        case NoopAction x -> player.container.clearState();
        case EmptyAction2 x -> {}
        case EntityIdAction x -> {}
        case SlotIndex x -> {}
        case UuidAction x -> {}
        // Both exits return the same one-player list; the early return only skips the trailing
        // guard loop.
        case BlockPosition x -> {
            if (intConstant1() != 0) {
                return List.of(player);
            }
        }
        }
        // spins until the decoded guard reads zero
        while (intConstant2() != 0) {
        }
        return List.of(player);
    }

    /**
     * Reads the container's slot and target, the physics state and grounded flag, and the
     * modifiers at call time. Calls with different player state can therefore update the entity
     * data differently for identical frames.
     */
    private static void handleDigging(PredictionPlayer player, Frame dig, boolean flagged) {
        PlayerData entityData = player.entityData;
        switch (dig.origin()) {
        case START:
            // A flagged START only loads the position and skips the bottom() check below.
            if (flagged) {
                entityData.loadPosition(dig);
                break;
            }
            // An unflagged START with a non-zero bottom() changes nothing.
            if (dig.bottom() == 0) {
                if (intConstant0() == 0) {
                    while (intConstant1() != 0) {
                    }
                }
                entityData.loadAndRefresh(dig);
            }
            break;
        case PROGRESS:
            // Both conditions must hold. Without a target, matches is never called and the frame
            // always counts as unmatched.
            boolean isFlag = player.container.hasTarget() && player.modifiers.hasFlagged.matches(dig.left(), dig.right());
            if (!isFlag) {
                if (intConstant3() == 0) {
                    while (intConstant0() != 0) {
                    }
                }
                // The slot is read from the container now, not from the frame, so a slot change
                // between frames is reflected here.
                entityData.loadWithRotation(dig, player.container.slot());
                if (intConstant3() != 0) {
                    break;
                }
            }
            while (intConstant1() != 0) {
            }
            break;
        case FINISH:
            // The tile is looked up through the trigger handler from the frame's left, top and
            // right values. It is passed along with the slot, the recorded flag and the physics
            // state; FINISH runs whatever the flag or target state is.
            entityData.applyAction(dig, player.container.slot(),
                    player.triggerHandler.getTile(player, dig.left(), dig.top(), dig.right()), flagged,
                    player.physics.state());
            break;
        case CANCEL:
            boolean isFlag2;
            // Same match test as PROGRESS, recomputed here because the two cases do not share the
            // local.
            if (player.container.hasTarget() && player.modifiers.hasFlagged.matches(dig.left(), dig.right())) {
                if (intConstant3() == 0) {
                    while (intConstant0() != 0) {
                    }
                }
                isFlag2 = true;
            } else {
                isFlag2 = false;
            }
            if (!isFlag2) {
                if (intConstant1() == 0) {
                    while (intConstant2() != 0) {
                    }
                }
                // An unmatched CANCEL updates the entity data only while the player is grounded;
                // airborne cancels are ignored.
                if (player.physics.grounded) {
                    entityData.initFrom(dig, player.container.slot());
                    if (intConstant2() != 0) {
                        return;
                    }
                }
            }
            break;
        // Origins not listed above fall through with no update.
        default:
            break;
        }
        while (intConstant2() != 0) {
        }
    }

    /**
     * Cell 0. The first call resolves the value through the bootstrap handle; later calls read the
     * cached entry. The same method also initialises FLAG during class setup.
     */
    private static int intConstant0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments are the lookup, a name, the result type and two numbers, matching
                // bootstrapType. Name and numbers are passed through opaquely.
                linked = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 8941207929442213428L, 1120510055), null);
            } catch (LinkageError error) {
                // Every failure from constant reaches here as a LinkageError, because
                // BootstrapMethodError extends it. It is cached so each later call rethrows the
                // same error instead of retrying.
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the handle shared by all constant lookups in this class. It is the static
     * method ConstantDecoder.a, found with this class's lookup, so access follows this class's
     * rights.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are checked, so they are converted to the matching
                // LinkageError before caching.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, Class, long, int) returning Object. This must match ConstantDecoder.a
     * exactly, or findStatic fails.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType
                .methodType(
                        java.lang.Object.class,
                        new Class[] {
                                MethodHandles.Lookup.class, java.lang.String.class, java.lang.Class.class, long.class, int.class
                        });
    }

    /**
     * Cell 2; same lazy resolve-and-cache pattern as intConstant0.
     */
    private static int intConstant1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1698520492134550560L, -369414919), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3; same pattern.
     */
    private static int intConstant2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7349782371206410076L, 2059017907), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 4, the last of the five cells.
     */
    private static int intConstant3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7979793638382191564L, -1476678171), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * One immutable result per cell: either a value or the error that resolving it raised, never
     * retried.
     */
    private static final class ConstantLinkage {

        /**
         * Size 5 covers cells 0 to 4 used above; a new constant needs a larger array and its own
         * index.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells =
                new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored entry. If two threads resolve the same cell
         * concurrently, both get back the winner's entry, so all readers see one result.
         */
        static ConstantLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new ConstantLinkage(value, error));
            return cells.get(id);
        }

        /**
         * An entry holding an error rethrows that same error instance on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * A LinkageError already wrapped as the cause is returned as is. Otherwise the most
         * specific matching subtype wins: for example, NoSuchMethodException becomes
         * NoSuchMethodError, and unlisted types fall back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError error) {
                return error;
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
            // The cause chain keeps the underlying cause if there is one, otherwise the reflective
            // exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * args[2] is the requested result class, for example int.class in intConstant0.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a handle with fewer than two parameters or whose first is not Lookup
                // before invoking it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                // identity on the requested class converts the Object result to that type and
                // back. A value that is not an Integer for int.class fails here and is wrapped as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

    }
}
