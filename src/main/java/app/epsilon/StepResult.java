/*
 * Turns a player's physics state and a TeleportBatch into a candidate step, then uses that step to
 * trim a step list and to run a move resolution. create returns null unless the physics node is
 * active and stepping; otherwise it picks the ground and collision flags and the target
 * coordinates, and asks the ConstantLinker two edge questions. filterStepList and resolveMove work
 * on the resulting record: the first may replace the step list with at most two flags, and the
 * second writes the blocked flags and the position into the player before resolving targets.
 * Values are set before each linkN check, so those checks only select exit paths.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

record StepResult(double moveX, double moveY, double moveZ, boolean canStepX, boolean canStepZ, boolean blockedX, boolean blockedZ) {

    /**
     * Callers must handle null: a result exists only for a node that is active and stepping.
     */
    static StepResult create(PredictionPlayer player, TeleportBatch teleport, ConstantLinker linker) {
        NodeState physics = player.physics;
        if (!physics.inactive) {
            if (link0() == 0) {
                while (true) {
                    if (link1() == 0) {
                        break;
                    }
                }
            }
            // Example: a batch that is not flying, a pointer that is pressed and not dragging, and
            // a batch position of (2.0, 70.0, -3.5) give onGround true and sprinting false. The
            // result is (2.0, 70.0, -3.5), canStepX comes from isUnsupportedAt, canStepZ is false
            // without calling isAtEdge, blockedX is true and blockedZ is false.
            if (physics.stepping) {
                // The batch's flags (ground and horizontal collision) are used when it came with a
                // movement packet. Otherwise the pointer state, which keeps the last ones, is read.
                boolean horizontal = teleport.isFlying();
                boolean onGround;
                onGroundCheck: {
                    if (horizontal) {
                        onGround = teleport.isOnGround();
                    } else {
                        // isPressed's value is kept whichever exit the link check picks from the
                        // labelled block.
                        onGround = physics.pointerState.isPressed();
                        if (link1() != 0) {
                            break onGroundCheck;
                        }
                    }
                    while (true) {
                        if (link2() == 0) {
                            break;
                        }
                    }
                }
                boolean sprinting;
                sprintingCheck: {
                    if (horizontal) {
                        // With a movement packet, the batch's horizontal-collision flag is what
                        // this method calls sprinting.
                        sprinting = teleport.horizontalCollision();
                    } else {
                        // The pointer's dragging flag is the fallback when the batch is not
                        // flying.
                        sprinting = physics.pointerState.isDragging();
                        if (link0() != 0) {
                            break sprintingCheck;
                        }
                    }
                    while (true) {
                        if (link3() == 0) {
                            break;
                        }
                    }
                }
                // Read once, so every axis that falls back uses the same velocity object.
                Vec3 velocity = player.velocity;
                // When the batch carries a position, its coordinates replace the player's velocity on
                // every axis. The same rule is applied to y and z below.
                double x = teleport.hasPosition() ? teleport.x() : velocity.x();
                double y;
                yCheck: {
                    if (teleport.hasPosition()) {
                        if (link0() == 0) {
                            while (true) {
                                if (link3() == 0) {
                                    break;
                                }
                            }
                        }
                        // The link checks around this branch never change y.
                        y = teleport.y();
                    } else {
                        y = velocity.y();
                        if (link1() != 0) {
                            break yCheck;
                        }
                    }
                    while (true) {
                        if (link3() == 0) {
                            break;
                        }
                    }
                }
                double z;
                if (teleport.hasPosition()) {
                    if (link2() == 0) {
                        while (true) {
                            if (link2() == 0) {
                                break;
                            }
                        }
                    }
                    z = teleport.z();
                } else {
                    // No link check on this path; z falls back to the velocity's z component.
                    z = velocity.z();
                }
                // Because && short-circuits, isUnsupportedAt runs only when onGround is true, and
                // isAtEdge only when sprinting is true. blockedX receives onGround and blockedZ
                // receives sprinting.
                return new StepResult(x, y, z, onGround && linker.isUnsupportedAt(physics, x, y, z), sprinting && linker.isAtEdge(physics, x, y, z), onGround, sprinting);
            }
        }
        // Reached when the node is inactive or not stepping.
        return null;
    }

    /**
     * Returns the step list, minus its trailing entry when the batch has one, or, when filtering
     * applies, a new immutable list of at most two Booleans.
     */
    List filterStepList(NodeState entity, StateHistory batch) {
        List steps;
        stepsCheck: {
            if (batch.hasTrailing()) {
                if (link0() == 0) {
                    while (true) {
                        if (link3() == 0) {
                            break;
                        }
                    }
                }
                // Precondition: a trailing batch has at least one item, since subList(0, -1)
                // throws IndexOutOfBoundsException. The result is a view over the batch's list,
                // not a copy.
                steps = batch.items().subList(0, batch.items().size() - 1);
            } else {
                // Without a trailing entry the batch's own list is used unchanged.
                steps = batch.items();
                if (link0() != 0) {
                    break stepsCheck;
                }
            }
            while (true) {
                if (link2() == 0) {
                    break;
                }
            }
        }
        boolean filter;
        filterCheck: {
            // Filtering needs canStepX, a clear stepBlocked flag, and either forceStep or a
            // trailing entry; canStepX is false whenever onGround was false in create.
            if ((entity.forceStep || batch.hasTrailing()) && this.canStepX && !entity.stepBlocked) {
                if (link0() == 0) {
                    while (true) {
                        if (link1() == 0) {
                            break;
                        }
                    }
                }
                filter = true;
            } else {
                filter = false;
                if (link1() != 0) {
                    break filterCheck;
                }
            }
            while (true) {
                if (link3() == 0) {
                    break;
                }
            }
        }
        // Unfiltered, the possibly trimmed list goes back as is; both returns below hand back the
        // same list.
        if (!filter) {
            if (link2() == 0) {
                while (true) {
                    if (link2() == 0) {
                        return steps;
                    }
                }
            }
            return steps;
        }
        List filtered;
        if (steps.isEmpty()) {
            // An empty trimmed list still yields a single false entry.
            filtered = List.of(false);
        } else {
            // Keeps only the first step and appends false. The first element must be a non-null
            // Boolean, since the cast and List.of reject anything else. Example: items [true,
            // true, false] with a trailing entry, canStepX true and stepBlocked false give steps
            // [true, true] and a result of [true, false].
            filtered = List.of((Boolean)steps.getFirst(), false);
            if (link3() != 0) {
                return filtered;
            }
        }
        while (true) {
            if (link1() == 0) {
                break;
            }
        }
        return filtered;
    }

    /**
     * Applies this step to the player and resolves targets from the new position.
     */
    List resolveMove(PredictionPlayer player, DirectionInput input, ConstantLinker linker, World world, MoveResolver resolver) {
        NodeState physics = player.physics;
        // Flags and position are written before resolving so resolveTargets sees them; they stay
        // in place afterwards and are not rolled back.
        physics.pointerState.setFlags(this.blockedX, this.blockedZ);
        player.setPosition(this.moveX, this.moveY, this.moveZ);
        // evalContext is cleared for the call and put back in finally, so an exception from
        // resolveTargets still restores it, and any value resolveTargets leaves in evalContext is
        // overwritten.
        EvalContext previous = physics.evalContext;
        physics.evalContext = null;

        try {
            // A new Vec3 with the same coordinates just passed to setPosition.
            return ConstantTable.resolveTargets(player, new Vec3(this.moveX, this.moveY, this.moveZ), input, linker, world, resolver);
        } finally {
            physics.evalContext = previous;
        }
    }

    // Each linkN() resolves its constant once through the decoder and caches the result.
    private static int link0() {
        // Null means no thread has stored slot 0 yet. Concurrent callers may all run the decoder,
        // but keep hands each of them the first stored result.
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                // constant() receives this class's lookup, a name, int.class and two numbers, and
                // returns the decoder's result unboxed to int.
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "a", int.class, -2448923103856224944L,
                        422026803), null);
            } catch (LinkageError error) {
                // Errors from constant() are rethrown LinkageErrors or BootstrapMethodError
                // wrappers; caching one here makes every later call throw it too.
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // Unboxes the cached Integer, or throws the stored error.
        return (int) linked.get();
    }

    /**
     * Slot 1 caches the decoder handle; an error stored here reaches every linkN through its call
     * to handle0.
     */
    private static MethodHandle handle0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", type0()), null);
            } catch (ReflectiveOperationException error) {
                // failure() turns the reflective exception into a LinkageError so it is cached
                // like any other.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type0() {
        // The argument order that every linkN passes to constant(): Lookup, String, Class, long,
        // int.
        Class<?>[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, ptypes);
    }

    private static int link1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "d", int.class, -6333497224539477010L,
                        -712823788), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int link2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "c", int.class, -42698053873861646L,
                        1704597176), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int link3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "b", int.class, 2566106029505304508L,
                        -792857537), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class ConstantLinkage {
        /**
         * Static, and per class: the slots here are independent of the other classes' copies.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            // An atomic swap into an empty slot only; the second read returns whichever value was
            // stored first.
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is thrown on every call; resolution is never retried.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Returns the bootstrap's result only when it is a CallSite whose target type equals
         * arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    // Like the ClassCastException above, this is not an Error, so the catch below
                    // wraps it in BootstrapMethodError.
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, which
                // handle0's five-parameter handle satisfies.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // The identity handle unboxes the decoder's Object result to the requested
                    // class; null or a wrong type throws and is wrapped.
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError failure;
            // A LinkageError carried as the cause is returned without wrapping.
            if (cause.getCause() instanceof LinkageError) {
                failure = (LinkageError)cause.getCause();
            } else {
                // Falls back to IncompatibleClassChangeError unless one of the three reflective
                // types below matches; the message carries over.
                failure = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(cause.getMessage());
                }

                // Chains the deepest given cause, or the reflective exception when it has none.
                failure.initCause(cause.getCause() != null ? cause.getCause() : cause);
            }

            return failure;
        }

        /**
         * The unchecked cast lets a checked throwable propagate undeclared; the return type allows
         * the form throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }
    }
}
