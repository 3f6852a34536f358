package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class MoveResolver implements NodeFactory {

    private final long timestamp;
    private final PlayerState settings;
    private final StepCounter world;
    private final MovementSolver physics;
    private final TeleportBatch bounds;
    private final DirectionInput origin;
    private final List inputs;
    private final List subSteps;
    private final int tickIndex;
    private final List hooks;
    private final List outputs;
    private final TickRecorder recorder;
    private final boolean nested;
    private final boolean preferDirect;
    private RenderSnapshot parentBranch;
    private static final boolean ASSERTIONS_DISABLED = !MovementPredictor.class.desiredAssertionStatus();

    MoveResolver(long timestamp, PlayerState settings, StepCounter world, MovementSolver physics, TeleportBatch bounds,
                 DirectionInput origin, List inputs, List subSteps, int tickIndex, List hooks, List outputs,
                 TickRecorder recorder, boolean nested) {
        this(timestamp, settings, world, physics, bounds, origin, inputs, subSteps, tickIndex, hooks, outputs, recorder,
                nested, false);
    }

    private MoveResolver(long timestamp, PlayerState settings, StepCounter world, MovementSolver physics,
                         TeleportBatch bounds, DirectionInput origin, List inputs, List subSteps, int tickIndex,
                         List hooks, List outputs, TickRecorder recorder, boolean nested, boolean preferDirect) {
        this.timestamp = timestamp;
        this.settings = settings;
        this.world = world;
        this.physics = physics;
        this.bounds = bounds;
        this.origin = origin;
        this.inputs = inputs;
        this.subSteps = subSteps;
        this.tickIndex = tickIndex;
        this.hooks = hooks;
        this.outputs = outputs;
        this.recorder = recorder;
        this.nested = nested;
        this.preferDirect = preferDirect;
    }

    public long getTimestamp() { return this.timestamp; }
    public PlayerState getSettings() { return this.settings; }
    @Override
    public StepCounter getWorld() { return this.world; }
    public MovementSolver getPhysics() { return this.physics; }
    public TeleportBatch getBounds() { return this.bounds; }
    public DirectionInput getOrigin() { return this.origin; }
    public List getInputs() { return this.inputs; }
    public List getSubSteps() { return this.subSteps; }
    public int getTickIndex() { return this.tickIndex; }
    public List getHooks() { return this.hooks; }
    public List getOutputs() { return this.outputs; }
    public TickRecorder getRecorder() { return this.recorder; }
    public boolean isNested() { return this.nested; }

    List resolveCandidates(PredictionPlayer session) {
        BlockStateLookup binding = session.triggerHandler.getBinding(session);
        return StepCollisions.canStepOn(session, binding)
                ? StepCollisions.collectSteps(session, s -> this.resolveAlternate((PredictionPlayer) s), this.world)
                : CollisionResolver.hasCollision(session, binding)
                        ? CollisionResolver.resolveSteps(session, this::simulate)
                        : this.simulate(session);
    }

    private List resolveAlternate(PredictionPlayer session) {
        BlockStateLookup binding = session.triggerHandler.getBinding(session);
        return CollisionResolver.hasCollision(session, binding)
                ? CollisionResolver.resolveSteps(session, this::simulate)
                : this.simulate(session);
    }

    private List simulate(PredictionPlayer session) {
        ArrayList steps = new ArrayList<>();
        this.recorder.startTick(session);
        RenderSnapshot previousBranch = this.parentBranch;
        this.parentBranch = !this.nested && session.physics.placement != null && session.physics.placement.hasSegments()
                ? RenderSnapshot.capture(session) : null;
        try {
            World level = session.triggerHandler.getAttributes(session);
            int groundY = session.getGroundY();
            level.prepare();
            session.applyFallDistance(groundY);
            if (!session.branching || !level.isActive()) {
                return this.simulateOnce(session, level);
            }
            NodeState state = session.physics;
            if (state.obstacle != null) {
                if (!this.nested && state.shapeOverride == null && state.obstacle.trajectory() != null
                        && !state.obstacle.isCleared(session.tracker)
                        && session.worldState.getGameMode(session.entityData.uuid) != GameMode.SPECTATOR
                        && session.worldState.isActive() && session.worldState.isControlled()) {
                    state.releaseObstacle();
                }
            }
            PredictionPlayer paired = this.prepareBranch(session, level);
            if (paired != null) {
                session.physics.flushPending();
                paired.physics.flushPending();
            }
            DirectionInput input = this.origin == null ? session.lastInputState : this.origin;
            this.emitSession(session, input, this.createSolver(session, input, level), level, steps);
            if (paired != null) {
                World pairedLevel = paired.triggerHandler.getAttributes(paired);
                this.emitSession(paired, input, this.createSolver(paired, input, pairedLevel), pairedLevel, steps);
            }
            return steps;
        } finally {
            this.parentBranch = previousBranch;
        }
    }

    ConstantLinker createSolver(PredictionPlayer session, DirectionInput input, World level) {
        return new ConstantLinker(this.buildBox(session, input, level), this.settings, this.physics, this.preferDirect);
    }

    Collider buildBox(PredictionPlayer session, DirectionInput input, World level) {
        BlockStateLookup binding = session.triggerHandler.getBinding(session);
        return new Collider(session.modifiers, binding, this.world)
                .configure(session.physics, session.container.isBlocking(), input.down(), level::findBlocks);
    }

    Arrival advanceStep(PredictionPlayer session) {
        Arrival arrival = MovementPredictor.simulateFor(session, this.world);
        if (arrival.target().isActive()) {
            PredictionPlayer arrived = arrival.event();
            World arrivedLevel = arrival.target();
            NodeState state = arrived.physics;
            if (this.settings.tracksPaths() && state.path != null) {
                state.path.nextNode();
                this.world.addPathNodes(state.path.plan().nodes().size());
                arrived.entityData.sneakInput = arrived.inputState.down();
                ConstantLinker.filterReachable(state, shape -> this.canStandAt(arrived, arrivedLevel, shape),
                        arrived.modifiers.collisionMask(), this.world);
                if (state.box != null) {
                    state.box.finish(state);
                }
                state.finishFrame();
            }
            arrival.target().suspend();
        }
        return arrival;
    }

    PredictionPlayer prepareBranch(PredictionPlayer session, World level) {
        NodeState state = session.physics;
        if (this.settings.tracksPaths() && state.path != null) {
            state.flushPending();
        }

        CaptureIndex index = state.placement != null && state.placement.hasSegments() ? state.captureIndex() : null;
        state.airborne = !session.worldState.isControlled();
        state.sneakLocked = session.container.canSneak()
                && session.worldState.sneakRules.allows(session.entityData.sneakKey);
        if (state.airborne) {
            state.motion = level.currentMotion();
        }
        state.grounded = session.worldState.isActive();
        state.refreshAll();
        Path2 node = null;
        if (this.settings.tracksPaths() && state.path != null) {
            node = state.path.nextNode();
            this.world.addPathNodes(state.path.plan().nodes().size());
            session.entityData.sneakInput = session.inputState.down();
            ConstantLinker.filterReachable(state, shape -> this.canStandAt(session, level, shape),
                    session.modifiers.collisionMask(), this.world);
            if (state.box != null) {
                state.box.finish(state);
            }
            state.finishFrame();
        }
        state.setPath(node);
        PathApplier.apply(session, level, node, this.world);
        state.applyAirborne(session.worldState.getGameMode(session.entityData.uuid) == GameMode.SPECTATOR);
        state.prevFlag = state.pendingFlag;
        PredictionPlayer paired = null;
        if (state.hasRotation && state.pendingRotation.isPresent()) {
            int yawBits = Float.floatToRawIntBits(state.attribute(ControlSlot.PRIMARY));
            int pitchBits = Float.floatToRawIntBits(state.attribute(ControlSlot.SECONDARY));
            paired = level.pairedSession();
            state.setRotationBits(yawBits, pitchBits);
            if (paired != null) {
                paired.physics.setRotationBits(yawBits, pitchBits);
            }
        }
        PredictionPlayer resolved = this.resolveArrival(session, level, index);
        if (paired == null) {
            return resolved;
        }
        if (resolved == null && this.resolveArrival(paired, paired.triggerHandler.getAttributes(paired), index) == null) {
            return paired;
        }
        throw new IllegalStateException(conflictMessage());
    }

    private PredictionPlayer resolveArrival(PredictionPlayer session, World level, CaptureIndex index) {
        NodeState state = session.physics;
        int groundY = session.getGroundY();
        state.resetState();
        MovementPredictor2.moveEntity(state, level);
        MovementPredictor2.updateFlag(state, level);
        state.resetStep();
        session.entityData.sneakInput = session.inputState.down();
        session.entityData.resetMove();
        session.entityData.jumpTicks = 0;
        session.container.schedule((Runnable) level::tickContainer);
        if (session.entityData.isTeleporting()) {
            state.airborne = false;
            session.applyFallDistance(groundY);
            if (index != null) {
                state.applyIndex(index);
            }

            level.flush();
            return null;
        } else {
            session.beginTick();
            DirectionInput input = this.origin == null ? session.lastInputState : this.origin;
            session.entityData.sneakInput = input.down();
            this.createSolver(session, input, level).updateCrouching(state, session.inputState, input, level);
            session.applyFallDistance(groundY);
            if (index != null) {
                state.applyIndex(index);
            }

            level.flush();
            return TransitionResolver.resolve(session, input, level::finishTransition);
        }
    }

    private List simulateOnce(PredictionPlayer session, World level) {
        if (session.isSame(false)) {
            return this.emitStepResults(session, level);
        }
        if (level.isActive()) {
            session.physics.airborne = session.worldState.damageState.isAirborne();
            this.recorder.recordState(session.physics);
            session.physics.refreshAll();
            NodeState state = session.physics;
            if (this.settings.tracksPaths() && state.path != null) {
                state.path.nextNode();
                this.world.addPathNodes(state.path.plan().nodes().size());
                session.entityData.sneakInput = session.inputState.down();
                ConstantLinker.filterReachable(state, shape -> this.canStandAt(session, level, shape),
                        session.modifiers.collisionMask(), this.world);
                if (state.box != null) {
                    state.box.finish(state);
                }
                state.finishFrame();
            }
        } else {
            session.physics.airborne = !session.worldState.isControlled();
            this.recorder.recordState(session.physics);
        }

        boolean customized = this.bounds.isPending() || !this.inputs.isEmpty() || this.origin != null
                || !this.subSteps.isEmpty() || this.tickIndex != 0 || !this.outputs.isEmpty();
        PathCost cost = null;
        if (customized && !this.recorder.finalized) {
            ClipBounds clip = ClipBounds.fromEntity(this.collisionFor(session));
            cost = PathCost.create(session.physics, null, this.bounds, clip, false, !this.bounds.hasPosition());
        }

        if (!this.nested && this.bounds.hasPosition()) {
            session.setPosition(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
            session.velocity = new Vec3(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
            session.idleTicks = 0;
        }

        level.markDirty();
        level.beginUpdate();
        float speed = session.triggerHandler.getHealth(session);
        if (session.moveBuffer.isActive() && !Float.isNaN(speed)) {
            ManeuverResult maneuver = session.physics.maneuver();
            Shape3 frame = maneuver != null && maneuver.followUp() != null ? maneuver.followUp().region() : Shape3.DEFAULT;
            float scaled = session.moveBuffer.scale(session.physics.attribute(ControlSlot.PRIMARY), speed, frame);
            session.physics.setSpeed(scaled);
            if (!this.settings.lockFrameSpeed() || !session.physics.isFrameLocked()) {
                session.physics.setFrameSpeed(scaled);
            }
        }

        if (level.isActive()) {
            session.moveBuffer = session.moveBuffer.update(speed, session.physics.attribute(ControlSlot.PRIMARY));
        } else {
            session.moveBuffer = session.moveBuffer.clear();
        }

        level.endUpdate();
        commitState(session, level);
        session.shouldRequestSync = false;
        boolean stable = session.entityData.isStable();
        boolean isolated = session.ready
                && stable
                && !this.bounds.isPending()
                && this.inputs.isEmpty()
                && this.origin == null
                && this.subSteps.isEmpty()
                && this.tickIndex == 0
                && this.outputs.isEmpty()
                && session.actionBuffer.equals(this.hooks);
        String reason = this.describeFlags(session, null);
        boolean matched = isolated && reason == null;
        session.actionBuffer = List.of();
        if (!matched) {
            this.recorder.flag(isolated ? reason : divergedReason());
            session.pendingPath = cost;
        }
        return List.of(new BranchStep(session, matched));
    }

    private List emitStepResults(PredictionPlayer session, World level) {
        NodeState state = session.physics;
        boolean wasSynced = session.isSynced;
        state.airborne = !session.worldState.isControlled();
        state.grounded = session.worldState.isActive();
        this.recorder.recordState(state);
        this.refreshPhysics(session, level);
        String stateReason = this.describeState(session, session.inputState, level, true);
        boolean inputMatched = MovementPredictor.matchesInput(session, this.bounds);
        String outcome = this.describeOutcome(session, StateHistory.EMPTY, null, stateReason,
                this.describeFlags(session, null), true, true);
        boolean clean = outcome == null;
        boolean settled = clean && inputMatched;
        PathCost cost = !settled && !this.recorder.finalized
                ? PathCost.create(state, null, this.bounds, ClipBounds.fromEntity(this.collisionFor(session)), clean, inputMatched)
                : null;
        if (!settled) {
            this.recorder.flag(clean ? fallbackReason() : outcome);
        }

        session.actionBuffer = List.of();
        if (this.nested) {
            session.lastAttack = null;
            float speed = session.triggerHandler.getHealth(session);
            if (session.moveBuffer.isActive() && !Float.isNaN(speed)) {
                ManeuverResult maneuver = session.physics.maneuver();
                Shape3 frame = maneuver != null && maneuver.followUp() != null ? maneuver.followUp().region() : Shape3.DEFAULT;
                float scaled = session.moveBuffer.scale(session.physics.attribute(ControlSlot.PRIMARY), speed, frame);
                session.physics.setSpeed(scaled);
                if (!this.settings.lockFrameSpeed() || !session.physics.isFrameLocked()) {
                    session.physics.setFrameSpeed(scaled);
                }
            }

            session.moveBuffer = session.moveBuffer.clear();
            state.applyAirborneFlag();
            commitState(session, level);
            return List.of(new BranchStep(session, false, clean));
        } else {
            if (settled) {
                session.physics.applyAirborneFlag();

                if (this.bounds.hasPosition()) {
                    session.setPosition(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
                    session.velocity = new Vec3(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
                    session.idleTicks = 0;
                }

                commitState(session, level);
                return List.of(new BranchStep(session, true, true));
            } else {
                boolean sneaking = state.sneaking;
                StateTransitions.applyState(session, null, wasSynced, this.inputs, StateHistory.EMPTY, this.subSteps);
                float speed = session.triggerHandler.getHealth(session);
                if (session.moveBuffer.isActive() && !Float.isNaN(speed)) {
                    ManeuverResult maneuver = session.physics.maneuver();
                    Shape3 frame = maneuver != null && maneuver.followUp() != null ? maneuver.followUp().region() : Shape3.DEFAULT;
                    float scaled = session.moveBuffer.scale(session.physics.attribute(ControlSlot.PRIMARY), speed, frame);
                    session.physics.setSpeed(scaled);
                    if (!this.settings.lockFrameSpeed() || !session.physics.isFrameLocked()) {
                        session.physics.setFrameSpeed(scaled);
                    }
                }

                session.moveBuffer = session.moveBuffer.clear();
                session.physics.applyAirborneFlag();

                if (this.bounds.hasPosition()) {
                    session.setPosition(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
                    session.velocity = new Vec3(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
                    session.idleTicks = 0;
                }

                commitState(session, level);
                List steps = new ArrayList<>(stepListCapacity());
                StateTransitions.expandBranches(session, sneaking, false, clean, steps);

                Iterator iterator = steps.iterator();
                while (iterator.hasNext()) {
                    ((PredictionPlayer) ((BranchStep) iterator.next()).session()).pendingPath = cost;
                }

                return steps;
            }
        }
    }

    private boolean needsCorrection(PredictionPlayer session) {
        NodeState state = session.physics;
        if (!session.branching || !session.worldState.damageState.allowsCorrection()
                || state.pendingMove.isFloat()) {
            return false;
        } else {
            DirectionInput input = this.origin == null ? session.lastInputState : this.origin;
            boolean jumping = state.jumpPending;
            if (state.collided) {
                jumping |= state.sprintPending;
            } else if (state.inputChanged(session.inputState, input)) {
                jumping = !jumping;
            }

            if (!jumping) {
                return false;
            } else if (state.grounded && input.up() != input.down()) {
                return true;
            } else if (!state.airborne && !state.frozen) {
                return ConstantLinker.resolveMovement(session.physics, input, session.physics.attributes,
                        session.container.heldState(), session.entityData.inputFlags).flag();
            } else {
                return false;
            }
        }
    }

    MotionParams buildResultState(PredictionPlayer session) {
        NodeState state = session.physics;
        DirectionInput input = this.origin == null ? session.lastInputState : this.origin;
        CircleBounds evaluated = ConstantLinker.resolveMovement(session.physics, input, session.physics.attributes,
                session.container.heldState(), session.entityData.inputFlags);
        return new MotionParams(
            evaluated.x(), evaluated.y(),
            evaluated.flag() ? state.stepX() : defaultStepX(),
            evaluated.flag() ? state.stepZ() : defaultStepZ(),
            state.sneaking,
            (input.up() ? 1 : 0) - (input.down() ? 1 : 0)
        );
    }

    private void emitSession(PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level, List steps) {
        PredictionPlayer split = null;
        if (!session.entityData.isPassive() && session.physics.needsSplit(session.inputState, input)) {
            PredictionPlayer copy = session.copy();
            copy.physics.itemUseTicks = 0;
            copy.physics.stateBits &= stateMask();
            if (session.physics.itemUseTicks <= 0) {
                session.physics.stateBits = 1;
            }

            split = copy;
        }

        if (split != null) {
            session.physics.flushPending();
            split.physics.flushPending();
        }

        this.emitCandidates(session, input, solver, level, steps);
        if (split != null) {
            World splitLevel = split.triggerHandler.getAttributes(split);
            ConstantLinker splitSolver = this.createSolver(split, input, splitLevel);
            this.emitCandidates(split, input, splitSolver, splitLevel, steps);
        }
    }

    private void emitCandidates(PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level, List steps) {
        NodeState state = session.physics;
        this.recorder.recordState(state);
        Either saved = state.pendingMove;
        int start = steps.size();
        if (!this.nested
                && this.needsCorrection(session)
                && this.tryCollisionReplay(session, input, level, steps)) {
            for (int i = start; i < steps.size(); i++) {
                BranchStep step = (BranchStep) steps.get(i);
                if (!step.isTerminal()) {
                    ((PredictionPlayer) step.session()).physics.pendingMove = saved;
                }
            }
            return;
        }

        if (!this.nested && state.placement != null) {
            boolean handled;
            if (session.entityData.isPassive()) {
                handled = false;
            } else {
                boolean replan = state.grounded && !state.airborne && state.shapeOverride == null
                        && state.obstacle == null && !this.needsCorrection(session);
                if (!replan) {
                    handled = PathPlanner.advance(session.physics);
                } else {
                    level.flush();
                    handled = PathPlanner.plan(this, session, input, steps);
                }
            }

            if (handled) {
                return;
            }
        }

        if (state.obstacle == null && state.shapeOverride == null && !this.needsCorrection(session)) {
            this.emitMove(session, input, solver, level, steps, null, EmitMode.DEFAULT);
            return;
        }

        this.emitFallback(session, input, solver, level, steps);
        for (int i = start; i < steps.size(); i++) {
            BranchStep step = (BranchStep) steps.get(i);
            if (!step.isTerminal()) {
                ((PredictionPlayer) step.session()).physics.pendingMove = saved;
            }
        }
    }

    private void emitFallback(PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level, List steps) {
        NodeState state = session.physics;
        if (this.shouldSnap(session)) {
            this.emitBounce(session, input, solver, level, steps);
            return;
        }

        if (!this.bounds.hasPosition()) {
            boolean landing = state.inAir && state.collided && (state.jumpPending || state.sprintPending)
                    && !state.frozen && state.grounded && session.worldState.isControlled();
            if (landing && !session.entityData.isPassive()) {
                this.emitLanding(session, input, solver, level, steps);
                return;
            }
        }

        if (state.airborne && state.inAir && !state.noCollide && this.needsCorrection(session) && !state.isLocked()) {
            Either saved = state.pendingMove;
            double baseY = state.baseY;
            int direction = (input.up() ? 1 : 0) - (input.down() ? 1 : 0);
            state.pendingMove = Either.ofOther(saved.asQuantity().advance(forwardMode(), session.tracker));
            this.emitMove(session, input, solver, level, steps, (arrived, arrivedLevel) -> {
                arrived.physics.pendingMove = saved;
                if (!arrived.physics.pendingReset || !arrived.physics.syncedFlag || !arrived.container.isBlocking()) {
                    if (arrived.physics.isLocked() || arrived.physics.placement != null) {
                        arrived.physics.rollback();
                        return;
                    }

                    arrived.physics.obstacle = Obstacle.of(
                            ConstantLinker.createMovementSnapshot(arrived.physics, arrived.entityData.attributes, saved.asQuantity(),
                                    baseY, direction),
                            arrived.tracker
                    );
                }
            }, EmitMode.DEFAULT);
            return;
        }

        if (!this.needsCorrection(session) && !state.isLocked()) {
            StepCounter tracker = session.tracker;
            boolean cleared = state.obstacle == null || state.obstacle.isCleared(tracker);
            if (cleared) {
                state.obstacle = null;
                if (state.shapeOverride != null) {
                    state.shapeOverride = Arc.EMPTY;
                }

                EmitMode mode;
                if (state.shapeOverride == null) {
                    mode = EmitMode.DEFAULT;
                } else {
                    mode = session.physics.grounded && !session.physics.airborne ? EmitMode.GROUNDED : EmitMode.DEFAULT;
                }
                this.emitMove(session, input, solver, level, steps, null, mode);
                return;
            }
        }

        this.emitStandard(session, input, solver, level, steps);
    }

    private boolean tryCollisionReplay(PredictionPlayer session, DirectionInput input, World level, List steps) {
        if (session.entityData.isPassive()) {
            return false;
        }
        NodeState state = session.physics;
        if (!state.grounded || state.airborne || state.inAir || state.shapeOverride != null || state.isLocked()) {
            return false;
        }
        boolean changed = state.inputChanged(session.inputState, input);
        if (!(state.jumpPending ^ changed) || (changed && state.frozen)) {
            return false;
        }
        if (state.noCollide || state.isSettled()) {
            return false;
        }
        if (state.path != null && !this.settings.tracksPaths()) {
            return false;
        }

        Series trajectory;
        boolean matches;
        if (state.placement != null) {
            if (state.placement.hasSegments() || state.placement.partner() != null) {
                return false;
            }

            PathSource source = state.placement.source();
            if (!(source instanceof PathExpander)) {
                return false;
            }

            PathExpander expander = (PathExpander) source;
            if (state.obstacle != null) {
                return false;
            }

            trajectory = expander.target();
            matches = PathSolution.matchesCurrent(trajectory, state.pendingMove);
        } else {
            boolean cleared = state.obstacle == null || state.obstacle.isCleared(session.tracker);
            if (!cleared) {
                return false;
            }

            trajectory = new SortedPointSet(new double[]{state.baseX}, new double[]{state.baseY}, new double[]{state.baseZ}, null, null);
            matches = false;
        }

        Collision collision = new Collision(trajectory, state.pendingMove.asQuantity(), matches, this.buildResultState(session), state.frozen);
        if (collision.outcome() == rollbackMode()) {
            return false;
        }
        Vec3 point = collision.pointAt(jumpMode(), session.tracker);
        if (collision.hit(session.tracker) != null) {
            state.setBase(point.x(), point.y(), point.z());
            if (collision.curve().mode() == unitStep()) {
                state.pendingMove = Either.ofOther(collision.curve().advance(forwardMode(), session.tracker));
            }

            level.flush();
            MoveResolver replay = new MoveResolver(this.timestamp, this.settings, this.world, this.physics, this.bounds,
                    this.origin, this.inputs, this.subSteps, this.tickIndex, this.hooks, this.outputs, this.recorder,
                    this.nested, true);
            replay.parentBranch = this.parentBranch;
            replay.emitMove(session, input, replay.createSolver(session, input, level), level, steps, null, EmitMode.DEFAULT);
            return true;
        }

        double previousX = state.baseX;
        double previousY = state.baseY;
        double previousZ = state.baseZ;
        state.setBase(point.x(), point.y(), point.z());
        state.placement = Placement.fromCollision(collision);
        level.flush();
        MoveResolver replay = new MoveResolver(this.timestamp, this.settings, this.world, this.physics, this.bounds,
                this.origin, this.inputs, this.subSteps, this.tickIndex, this.hooks, this.outputs, this.recorder,
                this.nested, true);
        replay.parentBranch = this.parentBranch;
        if (PathPlanner.plan(replay, session, input, steps)) {
            return true;
        }
        state.setBase(previousX, previousY, previousZ);
        state.rollback();
        return false;
    }

    @Override
    public void addOffset(int time, int elapsed) {
        this.recorder.lastTime += (long) time;
        this.recorder.elapsed += (long) elapsed;
    }

    @Override
    public StepCollision collisionFor(PredictionPlayer session) {
        return new StepCollision(this.bounds, session.velocity.x(), session.velocity.y(), session.velocity.z(),
                MovementPredictor.isOnLadder(session), session.physics.pointerState);
    }

    @Override
    public PredictionPlayer cloneBranch(PredictionPlayer source, PredictionPlayer template) {
        PredictionPlayer copy;
        if (this.parentBranch != null) {
            copy = this.parentBranch.restore(template);
        } else {
            copy = template.copy();
        }

        copy.physics.copyFrom(source.physics);
        copy.physics.modifierState = source.physics.modifierState.copy();
        copy.physics.setPosition(source.physics.posX, source.physics.posY, source.physics.posZ);
        if (this.parentBranch != null) {
            copy.physics.restoreSnapshot(this.parentBranch.state());
        } else {
            MovementPredictor.applyInputState(copy, this.bounds);
        }

        World level = copy.triggerHandler.getAttributes(copy);
        level.prepare();
        return copy.branching && level.isActive() ? copy : null;
    }

    @Override
    public ResolveSnapshot resolveWithMode(PredictionPlayer session, DirectionInput input, PairMode mode) {
        this.world.beginResolve();
        NodeState state = session.physics;
        state.box = new ResolveBox(state, this.world);
        World level = session.triggerHandler.getAttributes(session);
        if (mode == PairMode.PAIRED && this.prepareBranch(session, level) != null) {
            state.box.markRejected();
        }

        BoundedShape shape = state.boundingShape();
        Collider box = this.buildBox(session, input, level).setChunkLookup(level::getState);
        if (this.resolveCollisions(session, input, new ConstantLinker(box, this.settings, this.physics, this.preferDirect), level, false).source().hasBranch()) {
            state.box.markRejected();
        }

        ResolveBox result = state.box;
        state.box = null;
        return new ResolveSnapshot(state, result, box, shape);
    }

    @Override
    public WorldResult resolveAll(PredictionPlayer session, DirectionInput input, StepMode stepMode, PairMode pairMode, List steps) {
        int start = steps.size();
        World level = session.triggerHandler.getAttributes(session);
        EmitMode mode = stepMode == StepMode.DIRECT ? EmitMode.DIRECT : EmitMode.DEFAULT;
        PredictionPlayer paired = pairMode == PairMode.PAIRED ? this.prepareBranch(session, level) : null;
        this.emitMove(session, input, this.createSolver(session, input, level), level, steps, null, mode);
        if (paired != null) {
            World pairedLevel = paired.triggerHandler.getAttributes(paired);
            this.emitMove(paired, input, this.createSolver(paired, input, pairedLevel), pairedLevel, steps, null, mode);
        }

        if (stepMode != StepMode.SIMPLE) {
            for (int i = start; i < steps.size(); i++) {
                if (((PredictionPlayer) ((BranchStep) steps.get(i)).session()).spatialIndex instanceof PathExpander pending) {
                    List expanded = new ArrayList<>(expandCapacity());
                    pending.expandInto(expanded);
                    steps.remove(i);
                    steps.addAll(i, expanded);
                    i += expanded.size() - 1;
                }
            }
        }

        return level.result();
    }

    private boolean shouldSnap(PredictionPlayer session) {
        if (!this.bounds.hasPosition()) {
            return false;
        } else if (Double.isFinite(this.bounds.targetX()) && Double.isFinite(this.bounds.targetY())
                && Double.isFinite(this.bounds.targetZ())) {
            NodeState state = session.physics;
            boolean landing = state.inAir && state.collided && (state.jumpPending || state.sprintPending)
                    && !state.frozen && state.grounded && session.worldState.isControlled();
            return landing && !session.entityData.isPassive();
        } else {
            return false;
        }
    }

    private void emitLanding(PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level, List steps) {
        NodeState state = session.physics;
        if (state.isLocked()) {
            this.emitStandard(session, input, solver, level, steps);
            return;
        }

        boolean resting = state.shapeOverride == null
                && state.obstacle != null
                && !BounceSolver.isIdle(this.buildResultState(session))
                && state.posX == session.velocity.x()
                && state.posY == session.velocity.y()
                && state.posZ == session.velocity.z()
                && BounceSolver.isSettled(state.obstacle);
        if (resting) {
            state.setBase(landingBaseFirst(), landingBaseSecond(), landingBaseThird());
            this.emitMove(session, input, solver, level, steps, null, EmitMode.DEFAULT);
            return;
        }

        Either saved = state.pendingMove;
        FloatSet curve = saved.unwrap().asQuantity();
        MotionParams motion = this.buildResultState(session);
        boolean onLadder = MovementPredictor.isOnLadder(session);
        List targets;
        if (onLadder) {
            targets = List.of();
        } else if (state.shapeOverride != null) {
            Pair7 target = state.shapeOverride.continueTrace(motion, curve, session.tracker);
            targets = target == null ? List.of() : List.of(target);
        } else {
            Obstacle obstacle = state.obstacle != null ? state.obstacle : Obstacle.at(state.baseX, state.baseY, state.baseZ);
            targets = Arc.findPaths(new Point32(state.posX, state.posY, state.posZ),
                    new Point32(session.velocity.x(), session.velocity.y(), session.velocity.z()), obstacle, motion, curve,
                    session.tracker);
        }

        if (targets.isEmpty()) {
            this.recorder.flag(onLadder ? ladderFallbackReason() : landingFallbackReason());
            state.pendingMove = Either.ofOther(saved.asQuantity().advance(rollbackMode(), session.tracker));
            this.emitMove(session, input, solver, level, steps, (arrived, arrivedLevel) -> {
                arrived.physics.pendingMove = saved;
                arrived.physics.shapeOverride = null;
                arrived.physics.obstacle = null;
            }, EmitMode.SNAPSHOT);
            return;
        }

        level.flush();
        List sessions = new ArrayList<>(targets.size());
        for (int i = 0; i < targets.size(); i++) {
            sessions.add(i == 0 ? session : session.copy());
        }

        for (int i = 0; i < targets.size(); i++) {
            PredictionPlayer branch = (PredictionPlayer) sessions.get(i);
            Pair7 target = (Pair7) targets.get(i);
            Point32 end = target.head().endpoint();
            World branchLevel = i == 0 ? level : branch.triggerHandler.getAttributes(branch);
            branch.physics.pendingMove = Either.ofOther(curve.advanceAll(target.rest(), session.tracker).advance(jumpMode(), session.tracker));
            this.emitMove(branch, input, i == 0 ? solver : this.createSolver(branch, input, branchLevel), branchLevel, steps,
                    (arrived, arrivedLevel) -> {
                        NodeState arrivedState = arrived.physics;
                        arrivedState.setPosition(end.x(), end.y(), end.z());
                        arrivedState.setBase(landingBaseOffset(), landingBaseFirst(), landingBaseSecond());
                        arrivedState.shapeOverride = target.head();
                        arrivedState.pendingMove = saved;
                        arrivedLevel.markDirty();
                    }, EmitMode.DEFAULT);
        }
    }

    private void emitStandard(PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level, List steps) {
        NodeState state = session.physics;
        Either saved = state.pendingMove;
        boolean correcting = this.needsCorrection(session);
        if (correcting) {
            state.pendingMove = Either.ofOther(saved.asQuantity().advance(rollbackMode(), session.tracker));
        }

        boolean blocked = correcting
                || state.obstacle != null && !state.obstacle.isCleared(session.tracker);
        boolean clearShape = state.shapeOverride != null || blocked;
        if (!blocked) {
            state.obstacle = null;
        }

        ArrivalListener restore = (arrived, arrivedLevel) -> {
            arrived.physics.pendingMove = saved;
            if (clearShape) {
                arrived.physics.shapeOverride = Arc.EMPTY;
            }

            if (blocked) {
                arrived.physics.rollback();
            }
        };
        EmitMode mode;
        if (session.physics.grounded && !session.physics.airborne) {
            mode = EmitMode.GROUNDED;
        } else {
            mode = EmitMode.DEFAULT;
        }

        this.emitMove(session, input, solver, level, steps, restore, mode);
    }

    private void emitBounce(PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level, List steps) {
        NodeState state = session.physics;
        FloatSet curve = state.pendingMove.asQuantity();
        Point32 from = new Point32(state.posX, state.posY, state.posZ);
        Point32 to = new Point32(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
        if (state.shapeOverride != null) {
            this.emitSlide(session, input, solver, level, steps, to);
            return;
        }

        boolean fresh = state.obstacle == null;
        Obstacle obstacle = fresh ? Obstacle.at(state.baseX, state.baseY, state.baseZ) : state.obstacle;
        TimeRanges sample;
        if (obstacle.trajectory() != null) {
            PathSolution solution = PathSolution.create(
                    obstacle.trajectory(),
                    state.pendingMove,
                    from,
                    this.buildResultState(session),
                    to,
                    ConstantLinker.computeWalkSpeed(this.settings, state.attributes),
                    session.tracker
            );
            if (solution != null && !solution.isEmpty()) {
                Vec3 position = solution.getBounds();
                state.setBase(position.x(), position.y(), position.z());
                state.pendingMove = Either.ofFloat(solution.getScale());
                Obstacle next = solution.getResult();
                this.emitMove(session, input, solver, level, steps, (arrived, arrivedLevel) -> {
                    arrived.physics.pendingMove = solution.getOrigin();
                    if (next == null) {
                        return;
                    }
                    arrived.physics.setBase(next.x(), next.y(), next.z());
                    arrived.physics.obstacle = next;
                }, EmitMode.DEFAULT);
                return;
            }

            sample = solution == null
                    ? CurveSolver.solveIntervals(curve, from, obstacle, this.buildResultState(session), to, session.tracker)
                    : TimeRanges.EMPTY;
        } else {
            sample = CurveSolver.solveIntervals(curve, from, obstacle, this.buildResultState(session), to, session.tracker);
        }

        if (fresh && !sample.isEmpty()) {
            List moves = new ArrayList<>(sample.points().length + 1);
            for (long mark : sample.points()) {
                moves.add(Either.ofOther(curve.advance(mark, session.tracker)));
            }

            if (!sample.ranges().isEmpty()) {
                moves.add(Either.ofOther(curve.advanceAll(sample.ranges(), session.tracker)));
            }

            level.flush();
            List sessions = new ArrayList<>(moves.size());
            for (int i = 0; i < moves.size(); i++) {
                sessions.add(i == 0 ? session : session.copy());
            }

            for (int i = 0; i < moves.size(); i++) {
                PredictionPlayer branch = (PredictionPlayer) sessions.get(i);
                Either move = (Either) moves.get(i);
                World branchLevel = i == 0 ? level : branch.triggerHandler.getAttributes(branch);
                branch.physics.pendingMove = move.isFloat() ? move : Either.ofOther(move.asQuantity().advance(forwardMode(), session.tracker));
                this.emitMove(branch, input, i == 0 ? solver : this.createSolver(branch, input, branchLevel), branchLevel, steps,
                        move.isFloat() ? null : (arrived, arrivedLevel) -> arrived.physics.pendingMove = move,
                        EmitMode.DEFAULT);
            }
            return;
        }

        if (sample.isEmpty()) {
            this.emitBranch(session, input, solver, level, steps, to);
            return;
        }

        Either after = Either.ofOther(curve.advance(sample.end(), session.tracker));
        Obstacle between = CurveSolver.buildShape(from, to, ConstantLinker.computeWalkSpeed(this.settings, state.attributes));
        state.pendingMove = Either.ofOther(curve.advance(sample.start(), session.tracker));
        this.emitMove(session, input, solver, level, steps, (arrived, arrivedLevel) -> {
            arrived.setPosition(to.x(), to.y(), to.z());
            if (!between.equals(Obstacle.NONE)) {
                arrived.physics.setBase(between.x(), between.y(), between.z());
            }

            arrived.physics.obstacle = between;
            arrived.physics.pendingMove = after;
        }, EmitMode.DEFAULT);
    }

    private void emitBranch(PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level, List steps, Point32 target) {
        NodeState state = session.physics;
        Either saved = state.pendingMove;
        Point32 from = new Point32(state.posX, state.posY, state.posZ);
        Series trajectory = state.obstacle == null ? null : state.obstacle.trajectory();
        SlipShape stop;
        if (trajectory != null) {
            stop = ValueSearch.search(trajectory, PathSolution.matchesCurrent(trajectory, saved), saved.asQuantity(), from,
                    this.buildResultState(session), target, this.world);
        } else {
            stop = ValueSearch.resultOf(new Vec3(state.baseX, state.baseY, state.baseZ), saved.asQuantity(), from,
                    this.buildResultState(session), target, this.world);
        }

        if (trajectory != null) {
            state.setBase(stop.shape().x(), stop.shape().y(), stop.shape().z());
        }

        this.recorder.bounced = true;
        state.pendingMove = Either.ofFloat(stop.friction());
        this.emitMove(session, input, solver, level, steps, (arrived, arrivedLevel) -> {
            arrived.setPosition(target.x(), target.y(), target.z());
            arrived.physics.obstacle = null;
            arrived.physics.pendingMove = saved;
        }, EmitMode.SNAPSHOT);
    }

    private void emitSlide(PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level, List steps, Point32 target) {
        NodeState state = session.physics;
        Either saved = state.pendingMove;
        FloatSet curve = saved.asQuantity();
        if (state.shapeOverride.isSentinel()) {
            state.pendingMove = Either.ofOther(curve.advance(forwardMode(), session.tracker));
            this.emitMove(session, input, solver, level, steps, (arrived, arrivedLevel) -> {
                Obstacle none = Obstacle.NONE;
                arrived.setPosition(target.x(), target.y(), target.z());
                if (!none.equals(Obstacle.NONE)) {
                    arrived.physics.setBase(none.x(), none.y(), none.z());
                }

                arrived.physics.obstacle = none;
                arrived.physics.pendingMove = saved;
            }, EmitMode.DEFAULT);
            return;
        }

        Listing result = state.shapeOverride.traceTo(this.buildResultState(session), curve, target,
                ConstantLinker.computeWalkSpeed(this.settings, state.attributes), session.tracker);
        if (!result.hasItems()) {
            this.emitBranch(session, input, solver, level, steps, target);
            return;
        }

        Either after = Either.ofOther(curve.advanceAll(result.items(), session.tracker));
        state.pendingMove = Either.ofOther(curve.advance(((LongRange2) result.items().getFirst()).min(), session.tracker));
        this.emitMove(session, input, solver, level, steps, (arrived, arrivedLevel) -> {
            Obstacle obstacle = result.tag();
            arrived.setPosition(target.x(), target.y(), target.z());
            if (!obstacle.equals(Obstacle.NONE)) {
                arrived.physics.setBase(obstacle.x(), obstacle.y(), obstacle.z());
            }

            arrived.physics.obstacle = obstacle;
            arrived.physics.pendingMove = after;
        }, EmitMode.DEFAULT);
    }

    private void emitMove(PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level, List steps,
                          ArrivalListener listener, EmitMode mode) {
        this.recorder.moveCount += unitStep();
        this.world.countMove();
        if (session.entityData.isPassive()) {
            input = session.inputState;
        }

        String flags = this.describeFlags(session, input);
        Resolution resolution = this.resolveCollisions(session, input, solver, level, true);
        if (resolution.event() != null) {
            PredictionPlayer branch = resolution.event();
            session.physics.flushPending();
            branch.physics.flushPending();
        }

        this.applyArrival(session, input, solver, resolution.source(), level, flags, steps, listener, mode);
        if (resolution.event() != null) {
            this.applyArrival(resolution.event(), input, resolution.path(), resolution.source(), resolution.target(),
                    flags, steps, listener, mode);
        }
    }

    private void applyArrival(PredictionPlayer session, DirectionInput input, ConstantLinker solver, StateHistory history,
                              World level, String flags, List steps, ArrivalListener listener, EmitMode mode) {
        NodeState state = session.physics;
        Sidebar snapshot = mode == EmitMode.SNAPSHOT ? Sidebar.capture(state) : null;
        if (listener != null) {
            listener.arrive(session, level);
        }

        List splits = state.splitStates();
        if (splits == null) {
            this.finishEmit(session, input, solver, history, level, flags, steps, mode, snapshot);
        } else {
            level.flush();
            List sessions = new ArrayList<>(splits.size());
            for (int i = 0; i < splits.size(); i++) {
                sessions.add(i == 0 ? session : session.copy());
            }
            for (int i = 0; i < sessions.size(); i++) {
                PredictionPlayer branch = (PredictionPlayer) sessions.get(i);
                branch.physics.applySplit((SplitState) splits.get(i));
                this.finishEmit(branch, input, solver, history, i == 0 ? level : branch.triggerHandler.getAttributes(branch),
                        flags, steps, mode, snapshot);
            }
        }
    }

    String describeFlags(PredictionPlayer session, DirectionInput input) {
        LaPermission container = session.container;
        String reason = null;
        if (input != null) {
            if (container.isTracked() || container.isRecording()) {
                boolean strict = this.settings.strictInput();
                int bits = input.toBitmask() & inputMask();
                int using = session.physics.itemUseTicks > 0 ? usingItemFlag() : 0;
                if (container.isTracked()) {
                    if (!container.matches(bits, using, strict)) {
                        reason = flagMismatchReason();
                    }
                } else {
                    container.record(bits, using, strict);
                }
            }
        }

        if (reason == null && container.isDismounting()) {
            reason = containerReason();
        }

        return reason;
    }

    StateHistory resolveDelta(PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level) {
        return this.resolveCollisions(session, input, solver, level, false).source();
    }

    private Resolution resolveCollisions(PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level,
                                         boolean withBranch) {
        if (session.entityData.isPassive()) {
            return Resolution.NONE;
        } else {
            NodeState state = session.physics;
            ComputedSafeRange range = ManeuverResult.computeSafeRange(session,
                    this.settings.options().followUpsEnabled() ? level.getChunkProvider() : Shape3.DEFAULT, this.world);
            if (range == null) {
                StateHistory history = solver.simulateTick(state, session.inputState, input, state.attributes,
                        session.container.heldState(), session.entityData.inputFlags, session.entityData.attributes,
                        session.container.isBlocking(), session.container::refresh, level);
                if (!history.hasBranch()) {
                    return new Resolution(history, null, null, null);
                } else {
                    PredictionPlayer branch = level.pendingBranch();
                    if (withBranch && branch != null) {
                        World branchLevel = branch.triggerHandler.getAttributes(branch);
                        ConstantLinker branchSolver = solver.withCollider(this.buildBox(branch, input, branchLevel));
                        branchSolver.finishTick(branch.physics, input.down(), branchLevel);
                        return new Resolution(history, branch, branchLevel, branchSolver);
                    } else {
                        return new Resolution(history, null, null, null);
                    }
                }
            } else {
                float yaw = state.attribute(ControlSlot.PRIMARY);
                double baseX = state.baseX;
                double baseZ = state.baseZ;
                boolean ignoreLimit = state.ignoreLimit;
                double impulseX = state.impulseX;
                double impulseZ = state.impulseZ;
                boolean moving = state.motionX * state.motionX + state.motionY * state.motionY
                        + state.motionZ * state.motionZ > motionEpsilon();
                state.setPrimaryAttribute(range.yaw());
                StateHistory history = solver.simulateTick(
                        state, session.inputState, input,
                        state.attributes,
                        session.container.heldState(), session.entityData.inputFlags, session.entityData.attributes,
                        session.container.isBlocking(), session.container::refresh, level
                );
                this.applyImpulse(session, solver, range, yaw, baseX, baseZ, ignoreLimit, impulseX, impulseZ, moving);
                if (!history.hasBranch()) {
                    return new Resolution(history, null, null, null);
                } else {
                    PredictionPlayer branch = level.pendingBranch();
                    if (withBranch && branch != null) {
                        World branchLevel = branch.triggerHandler.getAttributes(branch);
                        ConstantLinker branchSolver = solver.withCollider(this.buildBox(branch, input, branchLevel));
                        branchSolver.finishTick(branch.physics, input.down(), branchLevel);
                        this.applyImpulse(branch, branchSolver, range, yaw, baseX, baseZ, ignoreLimit, impulseX, impulseZ, moving);
                        return new Resolution(history, branch, branchLevel, branchSolver);
                    } else {
                        return new Resolution(history, null, null, null);
                    }
                }
            }
        }
    }

    private void applyImpulse(PredictionPlayer session, ConstantLinker solver, ComputedSafeRange range, float yaw,
                              double baseX, double baseZ, boolean ignoreLimit, double impulseX, double impulseZ,
                              boolean moving) {
        NodeState state = session.physics;
        state.setPrimaryAttribute(yaw);
        state.applySpeed();
        if (!this.nested && range.impulse() != null) {
            DirectionInput input = this.origin == null ? session.lastInputState : this.origin;
            if (ConstantLinker.resolveMovement(session.physics, input, session.physics.attributes,
                    session.container.heldState(), session.entityData.inputFlags).flag() || state.noCollide) {
                boolean sprinting = state.lastSprint;
                if (this.bounds.isPending()) {
                    sprinting = this.bounds.isSprinting();
                }

                solver.updatePath(state, session.entityData.attributes, range.yaw(), range.impulse(), baseX, baseZ,
                        ignoreLimit, impulseX, impulseZ, moving, sprinting);
            }
        }
    }

    private void finishEmit(PredictionPlayer session, DirectionInput input, ConstantLinker solver, StateHistory history,
                            World level, String flags, List steps, EmitMode mode, Sidebar snapshot) {
        NodeState state = session.physics;
        boolean wasSynced = session.isSynced;
        session.inputState = input;
        ItemType heldType = session.container.heldItem().type();
        int slot = session.entityData.canUseItem(heldType) ? session.triggerHandler.getTickCount(session) : 0;
        session.entityData.updateItem(heldType, slot, session.tracker);
        if (session.actionHandler != null) {
            session.actionHandler = session.actionHandler.refresh(session.tracker);
        }

        boolean synced = session.isSame(true);
        if (this.settings.options().followUpsEnabled()) {
            this.refreshPhysics(session, level);
        }

        String stateReason;
        if (synced) {
            stateReason = this.describeState(session, input, level, mode != EmitMode.DIRECT);
        } else if (!this.inputs.isEmpty()) {
            stateReason = inputsReason();
        } else {
            if (mode != EmitMode.DIRECT && !this.recorder.finalized) {
                this.recorder.simpleMove = true;
            }

            stateReason = this.origin == null ? null : originReason();
        }

        boolean skipPath = switch (mode) {
            case DEFAULT -> synced ? MovementPredictor.matchesInput(session, this.bounds) : !this.bounds.isPending();
            case DIRECT -> false;
            case SNAPSHOT, GROUNDED -> synced ? MovementPredictor.shouldSkip(session, this.bounds) : true;
        };

        StepResult result = !skipPath && mode != EmitMode.DIRECT ? StepResult.create(session, this.bounds, solver) : null;
        String outcome = this.describeOutcome(session, history, result, stateReason, flags, synced, mode != EmitMode.DIRECT);
        boolean clean = outcome == null;
        if (outcome != null) {
            this.recorder.flag(outcome);
        }

        boolean done = clean && skipPath;
        PathCost cost = !done && !this.recorder.finalized && mode != EmitMode.DIRECT
                ? PathCost.create(state, snapshot, this.bounds, ClipBounds.fromEntity(this.collisionFor(session)), clean, skipPath)
                : null;
        session.actionBuffer = List.of();
        if (this.nested) {
            session.lastAttack = null;
            if (synced) {
                session.physics.applyAirborneFlag();
            }

            this.settleStep(session, level);
            steps.add(new BranchStep(session, false, clean));
        } else if (mode == EmitMode.DIRECT) {
            if (synced) {
                session.physics.applyAirborneFlag();
            }

            if (this.bounds.hasPosition()) {
                session.setPosition(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
                session.velocity = new Vec3(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
                session.idleTicks = 0;
            }

            this.settleStep(session, level);
            steps.add(new BranchStep(session, done, clean));
        } else if (done) {
            if (synced) {
                session.physics.applyAirborneFlag();
            }

            if (this.bounds.hasPosition()) {
                session.setPosition(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
                session.velocity = new Vec3(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
                session.idleTicks = 0;
            }

            this.settleStep(session, level);
            session.physics.markStopped();
            steps.add(new BranchStep(session, true, true));
        } else {
            boolean sneaking = state.sneaking;
            StateTransitions.applyState(session, result, wasSynced, this.inputs, history, this.subSteps);
            if (synced) {
                session.physics.applyAirborneFlag();
            }

            if (this.bounds.hasPosition()) {
                session.setPosition(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
                session.velocity = new Vec3(this.bounds.targetX(), this.bounds.targetY(), this.bounds.targetZ());
                session.idleTicks = 0;
            }

            PathExpander pending = new PathExpander(this, session, input, solver, level, result, sneaking, clean, cost);
            if (!pending.isTerminal()) {
                pending.expandInto(steps);
                return;
            }
            level.suspend();
            session.spatialIndex = pending;
            session.pendingPath = cost;
            steps.add(new BranchStep(session, false, clean));
        }
    }

    private String describeState(PredictionPlayer session, DirectionInput input, World level, boolean track) {
        NodeState state = session.physics;
        boolean repeatedOrigin = this.origin != null && this.origin.equals(session.lastInputState);
        boolean originMatches = this.origin == null || this.origin.equals(input);
        session.lastInputState = input;
        boolean consistent;
        if (!state.airborne) {
            consistent = TransitionResolver.matchesSneak(session.isSynced, state.sneaking, this.inputs);
            session.isSynced = state.sneaking;
            if (state.grounded) {
                session.idleTicks++;
            }
        } else {
            consistent = this.inputs.isEmpty();
            AimSample sample = level.getWeather();
            if (sample != null) {
                session.lastAttack = new Toggle(sample, session.isSynced == state.sneaking ? null : Boolean.valueOf(state.sneaking));
                session.isSynced = state.sneaking;
                this.recorder.markAttack();
            }
        }

        if (consistent && track && !this.recorder.finalized) {
            this.recorder.simpleMove = true;
        }

        if (!consistent) {
            return unsyncedReason();
        } else if (repeatedOrigin) {
            return repeatedOriginReason();
        } else {
            return originMatches ? null : originMismatchReason();
        }
    }

    private String describeOutcome(PredictionPlayer session, StateHistory history, StepResult result,
                                   String stateReason, String flags, boolean synced, boolean track) {
        NodeState state = session.physics;
        boolean stable = session.entityData.isStable();
        boolean tracked = synced && session.container.isTracked() && !state.airborne && !session.physics.isRestricted();
        boolean syncRequested = session.shouldRequestSync && tracked && this.bounds.hasFacing();
        session.shouldRequestSync = tracked;
        boolean tickMatches = this.tickIndex == (history.ticked() ? 1 : 0);
        if (tickMatches && track && !this.recorder.finalized) {
            this.recorder.tickMatched = true;
        }

        if (synced && (state.airborne || state.grounded) && !syncRequested && !session.moveBuffer.isActive()
                && !session.physics.isDelayed()
                && (!session.physics.tracksFacing() || !this.bounds.hasFacing()
                        || session.physics.isFacing(this.bounds.yaw(), this.bounds.pitch()))
                && track && !this.recorder.finalized) {
            this.recorder.bufferReady = true;
        }

        if (!session.ready) {
            return notReadyReason();
        }
        if (!session.actionBuffer.equals(this.hooks)) {
            return hooksMismatchReason();
        }
        List produced = result == null ? history.items() : result.filterStepList(state, history);
        if (!produced.equals(this.subSteps)) {
            return subStepsMismatchReason();
        }
        if (!tickMatches) {
            return tickMismatchReason();
        }
        if (!history.extras().equals(this.outputs)) {
            return outputsMismatchReason();
        }
        if (stateReason != null) {
            return stateReason;
        }
        if (!stable) {
            return entityStateReason();
        }
        if (flags != null) {
            return flags;
        }
        if (syncRequested) {
            return syncRequestReason();
        }
        if (session.moveBuffer.isActive()) {
            return moveBufferReason();
        }
        if (session.physics.isDelayed()) {
            return delayedReason();
        }
        if (session.physics.tracksFacing() && this.bounds.hasFacing()
                && !session.physics.isFacing(this.bounds.yaw(), this.bounds.pitch())) {
            return facingReason();
        }
        return null;
    }

    private void refreshPhysics(PredictionPlayer session, World level) {
        level.markDirty();
        if (session.entityData.hasSneakChange()) {
            session.worldState.applySneak(session.entityData.sneakKey);
        }

        NodeState state = session.physics;
        double x = state.posX;
        double y = state.posY;
        double z = state.posZ;
        boolean followUps = this.settings.options().followUpsEnabled();
        Shape3 frame = followUps ? level.getChunkProvider() : Shape3.DEFAULT;
        level.beginUpdate();
        if (followUps) {
            CacheKey followUp = ManeuverResult.pickFollowUp(session, frame, state.attribute(ControlSlot.PRIMARY), state.getPendingBoost(), this.world);
            ManeuverResult.applyFollowUp(session, frame, followUp, this.world);
            session.moveBuffer = session.moveBuffer.updateWith(session.triggerHandler.getHealth(session), followUp);
        }

        level.endUpdate();
        if (state.posX != x || state.posY != y || state.posZ != z) {
            ResolveBox.invalidate(state);
            if (state.shapeOverride != null) {
                state.shapeOverride = Arc.EMPTY;
            }
        }
    }

    final void settleStep(PredictionPlayer session, World level) {
        if (!this.settings.options().followUpsEnabled()) {
            this.refreshPhysics(session, level);
        }

        float speed = session.triggerHandler.getHealth(session);
        if (session.moveBuffer.isActive() && !Float.isNaN(speed)) {
            ManeuverResult maneuver = session.physics.maneuver();
            Shape3 frame = maneuver != null && maneuver.followUp() != null ? maneuver.followUp().region() : Shape3.DEFAULT;
            float scaled = session.moveBuffer.scale(session.physics.attribute(ControlSlot.PRIMARY), speed, frame);
            session.physics.setSpeed(scaled);
            if (!this.settings.lockFrameSpeed() || !session.physics.isFrameLocked()) {
                session.physics.setFrameSpeed(scaled);
            }
        }

        session.moveBuffer = session.moveBuffer.update(speed, session.physics.attribute(ControlSlot.PRIMARY));
        commitState(session, level);
        if (this.recorder.getSession() != null && !this.recorder.getSession().accepts(session)) {
            this.recorder.penalty += checkPenalty();
        }
    }

    private static void commitState(PredictionPlayer session, World level) {
        if (!ASSERTIONS_DISABLED
                && !session.worldState.checkPosition(session.physics.posX, session.physics.posY, session.physics.posZ)) {
            throw new AssertionError(positionAssertMessage());
        }

        level.flush();
        session.modifiers.settle();
        session.physics.commit();
        session.entityData.phase = EntityPhase.SETTLED;
        if (session.actionHandler != null) {
            session.actionHandler = session.actionHandler.refresh(session.tracker);
        }
    }

    private boolean canStandAt(PredictionPlayer session, World level, BoundedShape shape) {
        return this.buildBox(session, session.inputState, level).canStandIn(shape);
    }

    private static MethodHandle numberBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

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
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String conflictMessage() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -509830618), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String divergedReason() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        708062907), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fallbackReason() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -174249606), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int stepListCapacity() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -4093688658354795626L,
                        -828709518), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static float defaultStepX() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 8262294271728662846L,
                        -1341273206), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float defaultStepZ() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 3859089851352387195L,
                        -516470410), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int stateMask() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -5613382745298793346L,
                        -2130298687), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long forwardMode() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 3329246537923939044L,
                        13800598), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long rollbackMode() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 724527513022118716L,
                        -238373950), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long jumpMode() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 2317572021232161685L,
                        -17526169), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long unitStep() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 6593599128927356781L,
                        1998688642), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int expandCapacity() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 633212418487879806L,
                        139104953), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double landingBaseFirst() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -5919922453711688468L,
                        1720282315), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double landingBaseSecond() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -4504389328159668552L,
                        -1738414816), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double landingBaseThird() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -1827362948250559286L,
                        -1341273206), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (double) linked.get();
    }

    private static String ladderFallbackReason() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1384935614), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String landingFallbackReason() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1837929096), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (String) linked.get();
    }

    private static double landingBaseOffset() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 5028277640631956897L,
                        572176193), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int inputMask() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -6832073332148385009L,
                        -1551072508), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int usingItemFlag() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 8011275254675321521L,
                        -1859808198), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String flagMismatchReason() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -70207437), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String containerReason() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 769977113), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    private static double motionEpsilon() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 5141259619364291850L,
                        1863516171), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        return (double) linked.get();
    }

    private static String inputsReason() {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1675602712), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String originReason() {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 382226850), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String unsyncedReason() {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 232257788),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String repeatedOriginReason() {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -1813516826),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String originMismatchReason() {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -307954944), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String notReadyReason() {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -218201573), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String hooksMismatchReason() {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -792764748),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String subStepsMismatchReason() {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -1129281891), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String tickMismatchReason() {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -580482017),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String outputsMismatchReason() {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -1894463649), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String entityStateReason() {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        1703989018), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String syncRequestReason() {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        1766331009), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String moveBufferReason() {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -321780431), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String delayedReason() {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        1629275129), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String facingReason() {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1309335987), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long checkPenalty() {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -5512204868964457324L,
                        -923859592), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String positionAssertMessage() {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        1475131354), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        return (String) linked.get();
    }

    // Caches lazily resolved bootstrap results (or the linkage error they failed with) per cell.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(46);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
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
