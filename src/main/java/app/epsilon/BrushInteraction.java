/*
 * Decides whether a player can brush and shapes the brushing tick. applyBrush starts or clears the
 * pending maneuver held in the player's NodeState. collectBrushTargets turns the step into
 * branches through the vehicle. brushResults either takes the vehicle's split targets or forks the
 * player into a tagged original and copy. The guards share the held-item check against
 * ItemTypes.BRUSH, and a private Linkage table lazily builds, once per cell, the string recorded
 * when a pending maneuver no longer matches the world's chunk provider.
 */
package app.epsilon;

import ac.epsilon.Progress;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Brushing checks and the results of a brushing tick. */
final class BrushInteraction {
    /**
     * The class holds static helpers only, and this constructor blocks instantiation.
     */
    private BrushInteraction() {}

    /**
     * Returns early when brushing is disabled. With no pending maneuver, it resolves one only if
     * the brush checks pass, and otherwise clears the maneuver. A stale pending maneuver is
     * recorded in the metrics but still used. An anchored result with a limit starts a maneuver
     * with its time limit and speed; an anchored result without one clears it.
     */
    static void applyBrush(PredictionPlayer player, World world, YawRanges path,
            StepCounter stats) {
        NodeState physics = player.physics;
        if (!physics.state().brushEnabled()) {
            return;
        }

        ManeuverResult eventBpr = physics.pendingManeuver();
        if (eventBpr == null) {
            // These are the canUseBrush checks without the brush-target and world-state clause, so
            // a missing target does not block resolving here.
            boolean eventCanUseBrush = player.physics.state().brushEnabled() && player.isDead
                    && player.container.hasHeldItem()
                    && player.container.heldItem().getType() == ItemTypes.BRUSH;
            if (!eventCanUseBrush) {
                physics.clearManeuver();
                return;
            }
            eventBpr = ManeuverResult.resolveOrDefault(player, world.getChunkProvider(),
                    path, stats);
        } else if (!eventBpr.origin().matches(world.getChunkProvider())) {
            // The pending maneuver no longer fits the world: report it.
            player.metrics.record(linkedString());
        }
        // An unanchored result returns before any start or clear, so the maneuver state in physics
        // stays as it was.
        if (!eventBpr.hasAnchor()) {
            return;
        }
        if (eventBpr.hasLimit()) {
            physics.startManeuver(eventBpr.timeLimit(), eventBpr.speed());
        } else {
            physics.clearManeuver();
        }
    }

    /** Whether the player is brushing with the brush in hand and a target or an inactive world state. */
    static boolean canUseBrush(PredictionPlayer player) {
        // Every clause must hold. The last passes when a brush target is set or, failing that,
        // when the world state has nothing active.
        return player.physics.state().brushEnabled()
                && player.isDead
                && player.container.hasHeldItem()
                && player.container.heldItem().getType() == ItemTypes.BRUSH
                && (player.physics.brushTarget != null
                        || !player.worldState.hasActive());
    }

    /** Branches a brushing tick; without an anchored maneuver the player alone is returned. */
    static List collectBrushTargets(PredictionPlayer player, MoveResolver resolver,
            VehicleUtils vehicle, StepCounter stats) {
        NodeState physics = player.physics;
        // Keeps a step that was already advanced here, so advanceStep runs at most once per call.
        Arrival eventBraking = null;
        ManeuverResult eventBpr = physics.pendingManeuver();
        if (eventBpr == null) {
            // The trigger handler's frame is preferred. When it is absent, advancing a step
            // supplies the target's chunk provider as the frame instead.
            Shape3 triggers = player.triggerHandler.frameFor(player);
            if (triggers == null) {
                eventBraking = resolver.advanceStep(player);
                triggers = eventBraking.target().getChunkProvider();
            }
            eventBpr = ManeuverResult.resolveFor(player, triggers, stats);
        }
        if (!eventBpr.hasAnchor()) {
            // Without an anchor, no span is recorded and the player is the single result.
            return List.of(player);
        }
        // The span runs between the START and END controls toward the anchor, and it is recorded
        // in stats before branching.
        Progress eventSpan = Progress.createAndRecord(
                physics.control(ControlSlot.START), physics.control(ControlSlot.END),
                eventBpr.anchor(), stats);
        Arrival basePath = eventBraking != null ? eventBraking
                : resolver.advanceStep(player);
        return vehicle.branch(player, basePath.moves(), eventSpan, eventBpr);
    }

    /** Whether a target block can be brushed: the item is in use and it is the brush. */
    static boolean canBrushTarget(PredictionPlayer player, BlockDigAction action) {
        // Unlike canUseBrush, this needs the item to be in use rather than the death and target
        // checks, and it reads the hand from the action.
        return player.physics.state().brushEnabled()
                && player.physics.isUsingItem()
                && isBrushItem(player, action);
    }

    /** Whether the item in the action's hand is a brush. */
    static boolean isBrushItem(PredictionPlayer player, BlockDigAction action) {
        return player.container.itemIn(action.hand()).getType()
                == ItemTypes.BRUSH;
    }

    /** Uses the vehicle's split targets when no anchored maneuver applies, else forks the player into two. */
    static List brushResults(PredictionPlayer player,
            VehicleUtils vehicle, StepCounter stats) {
        // Becomes true only when splitting is allowed, the world state is active with no
        // interaction, and resolving from the default shape yields nothing anchored.
        boolean untriggered = false;
        if (player.physics.canSplit() && player.isDead
                && player.worldState.hasActive()
                && player.worldState.isNoInteraction()) {
            ManeuverResult anchored = ManeuverResult.resolveFromAnchor(player, Shape3.DEFAULT, stats);
            untriggered = anchored == null || !anchored.hasAnchor();
        }
        if (untriggered) {
            // A null from splitTargets falls through to the fork below.
            var targets = vehicle.splitTargets(player);
            if (targets != null) {
                return targets;
            }
        }
        // The fork tags both players, resets the vehicle, and returns the original first and the
        // copy second.
        PredictionPlayer clone = player.copy();
        // Tag the original and its copy so both branches can be told apart.
        player.entityData.chatSettings = Trigger.ORIGINAL;
        clone.entityData.chatSettings = Trigger.COPY;
        vehicle.reset();
        return List.of(player, clone);
    }

    /**
     * Reads cell 5 and builds it on first use by running the stringBootstrap handle through
     * Linkage.constant. A LinkageError is stored in the cell, so later calls rethrow it instead of
     * retrying.
     */
    private static String linkedString() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1673182071), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 6 caches a handle to ConstantBootstrap.a with the stringBootstrapType signature.
     * Reflective failures are mapped to a LinkageError by Linkage.failure and cached like other
     * linkage errors.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        // The signature is the constant-bootstrap shape: a lookup, a name and a type, followed by
        // a String and an int argument.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /** Lazily linked constants, each kept once in its cell together with any linkage failure. */
    private static final class Linkage {
        /**
         * Seven cells, of which indices 5 and 6 are used in this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first stored Linkage win when threads race. The losing value
            // is dropped, and the winner is returned.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every read.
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
         * Rejects a bootstrap with fewer than two parameters or without a Lookup first. Otherwise
         * it invokes the bootstrap and passes the result through an identity handle for the class
         * in arguments[2], here String.class. A result of another class raises ClassCastException,
         * which is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * A LinkageError cause is returned as is. Otherwise the exception kind picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default. The cause is attached, or the exception
         * itself when it has no cause.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
