package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The physics state of one simulated player branch: position, motion and rotation, the pose and
 * the movement flags that the movement solvers read and write each tick, and the pending moves,
 * paths and maneuvers that carry over between ticks. copy() gives an independent state for a new
 * branch.
 */
public final class NodeState implements Cloneable {

    // Position, the position at the start of the step (the base a rollback returns to), motion
    // and pushes from other entities.
    double posX, posY, posZ;
    double baseX, baseY, baseZ;
    double motionX, motionY, motionZ;
    double pushX, pushY, pushZ;

    // Rotation; ControlSlot names only the yaw and the pitch.
    float yaw, pitch, roll;
    int rotationBits;
    float speed;
    float frameSpeed;
    boolean frameLocked;

    // Values TickRecorder takes over when it snapshots the state.
    double rotation, scale = 1, weight;
    boolean flipped;
    boolean valid = true;

    // Pose and abilities; the attribute values (speed, gravity and the like) of the player.
    EntityPose pose = EntityPose.STANDING;
    Abilities abilities;
    AttributeMap attributes;
    // The direction the reach solvers aim along.
    Vec3 facing = Vec3.ORIGIN;
    boolean flying, mayFly, alwaysFlying, fallFlying, crouching, sneaking, sneakLocked;
    // Whether the player's own input moves it (the camera is its own): its input, not the remote
    // values, makes the movement.
    boolean controlledCamera = true;
    boolean sprinting, lastSprint, jumping, passenger, noClip, noGravity, allowed;
    // The movement input of the tick: sideways (x) and forward (z).
    float impulseX, impulseZ;

    // Ground, collision and fluid state of the current step.
    boolean onGround, grounded, airborne, inAir, collided, frozen, noCollide, touching, stepping;
    boolean horizontalCollision, minorHorizontalCollision, inWater, inPowderSnow;
    boolean canStepX, canStepZ, ignoreLimit, skipSweepCheck, transientFlag, savedStateFlag;
    boolean jumpPending, sprintPending, pendingCorrection, pendingReset, syncedFlag, pendingStep;
    boolean boostActive, hasRotation, hasLastBlock, detached, predicted, active, collisionFlag, positionFlag;
    boolean pendingFlag, prevFlag;
    // Step checks of StepResult: a state that is inactive takes no step; forceStep makes it step
    // even without a trailing entry, stepBlocked keeps it from stepping.
    boolean inactive, forceStep, stepBlocked;
    PointerState pointerState = new PointerState();
    double fallDistance, lavaHeight;
    int age, tickFlags, jumpDelay, pendingTicks, ridingJumpTicks, itemUseTicks, stateBits, boostTicks;
    int groundY, tick, level;
    int lastBlockX, lastBlockY, lastBlockZ;
    float ridingJumpScale;
    int underwaterTicks;

    // Branch bookkeeping shared with the solvers.
    StepKind attacked = StepKind.DEFAULT;
    StepState stepState;
    StepState moveState;
    BitMask stepMask = BitMask.DEFAULT;
    // The trigger state is also the mask the collider's rays test block types against.
    BitMask triggerState = BitMask.DEFAULT;
    Placement placement;
    Either pendingMove;
    Obstacle obstacle;
    Arc shapeOverride;
    ResolveBox box;
    BoostSource boostSource;
    EvalContext evalContext;
    /** The continuous move this state is in; null when the move is not continuous. */
    ContinuousMove physics;
    ManeuverResult maneuver;
    ManeuverResult pendingManeuver;
    /** The safe range a follow-up left: RangeSegment.NONE when it found none. */
    RangeSegment safeRange;
    List<SplitState> splits;
    List<NodeState> nodes = List.of();
    // The moves of this tick (VectorTriple: from, to and the motion asked for; onMoved adds them).
    List movements = List.of();
    List hitList = List.of();
    Optional pendingRotation = Optional.empty();
    Object kind;

    // What the entity movement steps read and set beyond the fields above; the
    // velocity they call velocityX/Y/Z is motionX/Y/Z here.
    double heading, peakHeight, fluidLevel, heightOffset;
    float remoteX, remoteZ;
    double stuckMultiplierX, stuckMultiplierY, stuckMultiplierZ;
    boolean isFalling, isSpectator, isSpinAttacking, inFluid, inLiquid, onLandSurface;
    boolean hasSlipperyWalk, ignoreBounceLimit, verticalCollision, verticalCollisionBelow;
    boolean poseLocked, remote, remoteOnGround, skipMoveEffects, stepEligible, stepped, supported, pushable;
    boolean trackedFlag;
    float prevFallDistance, pushStrength;
    // The block position saved for the next move's state.
    int savedX, savedY, savedZ;
    byte blockedFlag;
    MoveType moveType = MoveType.WALKING;
    /** The position at the start of the tick (beginTick): the sweep's start when no move was recorded. */
    Vec3 startPos;
    /** The moves of this tick (movements) as segments from one position to the next: a view, not a copy. */
    List<PathSegment> pathSegments = segmentsOf(this);
    /** The interpolation stroke the state is moved along, or null when there is none. */
    Stroke stroke;
    // eval and originBox name evalContext's recorder for the steps that read it there.
    EvalContext eval, originBox;
    /** The last move: position before and after, and the motion asked for. */
    Vec3 movedFrom, movedTo, movedBy;

    // Held by reference: the states a branch points at, whose types live with their users.
    Reported rotationHistory = new Reported();
    Object attachment, fixedPosition;
    Flags flags = Flags.DEFAULT;
    /** The path the state is steered along node by node, or null; pathNode is the node it takes this frame. */
    TrackedPath path;
    Path2 pathNode;
    /** The branch's own copy of the client's world (MoveResolver copies it for each new branch). */
    WorldChunk modifierState = new WorldChunk();
    JumpableVehicle jumpableVehicle;
    MoveTracer tracer;
    Object collisionContext, collisionFilter, vehicle, lastPath, container, motion;
    Stage pending;
    Object brushTarget, blockInside, pullTarget, rideTarget;
    // With container: while any is set, a used item counts as able to collide (MovementCollisions).
    Object handler, queue;

    /**
     * An independent copy: every field is copied.
     */
    public NodeState copy() {
        try {
            NodeState copy = (NodeState) super.clone();
            copy.pathSegments = segmentsOf(copy);
            copy.rotationHistory = rotationHistory.copy();
            copy.pointerState = pointerState.copy();
            copy.attributes = attributes == null ? null : attributes.copy();
            copy.path = path == null ? null : path.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    NodeState() {
    }

    /** The state's movements read as segments, each time anew, so the two never disagree. */
    private static List<PathSegment> segmentsOf(NodeState state) {
        return new java.util.AbstractList<>() {
            @Override
            public PathSegment get(int index) {
                VectorTriple move = (VectorTriple) state.movements.get(index);
                return new PathSegment(move.first(), move.second());
            }

            @Override
            public int size() {
                return state.movements.size();
            }
        };
    }

    /**
     * Copies the whole state of another branch into this one.
     */
    void copyFrom(NodeState other) {
        for (var field : NodeState.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.set(this, field.get(other));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        pathSegments = segmentsOf(this);
        rotationHistory = other.rotationHistory.copy();
        pointerState = other.pointerState.copy();
        attributes = other.attributes == null ? null : other.attributes.copy();
        path = other.path == null ? null : other.path.copy();
    }

    /**
     * Takes back what a branch snapshot holds beyond the position: its placement and pending
     * move.
     */
    void restoreSnapshot(NodeState snapshot) {
        placement = snapshot.placement;
        pendingMove = snapshot.pendingMove;
    }

    /** Takes over another state, as copyFrom does. */
    void apply(NodeState other) {
        copyFrom(other);
    }

    // --- position, motion and rotation

    void setPosition(double x, double y, double z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    /** Sets the position a later rollback returns to. */
    void setBase(double x, double y, double z) {
        baseX = x;
        baseY = y;
        baseZ = z;
    }

    /** Puts the position back to the base, dropping the step's motion. */
    void rollback() {
        setPosition(baseX, baseY, baseZ);
    }

    /** Makes the current position the base of the next step. */
    void commit() {
        setBase(posX, posY, posZ);
    }

    void setVelocity(double x, double y, double z) {
        motionX = x;
        motionY = y;
        motionZ = z;
    }

    void setMotion(double x, double y, double z) {
        setVelocity(x, y, z);
    }

    void addVelocity(double x, double y, double z) {
        setVelocity(motionX + x, motionY + y, motionZ + z);
    }

    /** Stops all motion. */
    void resetMotion() {
        setVelocity(0, 0, 0);
        pushX = pushY = pushZ = 0;
    }

    void markStopped() {
        resetMotion();
        jumpPending = false;
        sprintPending = false;
    }

    int blockX() {
        return (int) Math.floor(posX);
    }

    int blockY() {
        return (int) Math.floor(posY);
    }

    int blockZ() {
        return (int) Math.floor(posZ);
    }

    float yaw() {
        return yaw;
    }

    void setYaw(float yaw) {
        this.yaw = yaw;
    }

    void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /**
     * Takes the rotation the client reported; unless the server controls the position, it is also
     * what the client last reported.
     */
    void setRotation(float yaw, float pitch, boolean controlled) {
        this.yaw = yaw;
        this.pitch = pitch;
        if (!controlled) {
            rotationHistory.report(yaw, pitch, onGround, horizontalCollision);
        }
    }

    /** The interval the pending boost allows, or null without a boost. */
    YawRanges getPendingBoost() {
        return boostSource == null ? null : boostSource.getInterval();
    }

    /** Sets yaw and pitch from the raw bits of the two floats. */
    void setRotationBits(int yawBits, int pitchBits) {
        yaw = Float.intBitsToFloat(yawBits);
        pitch = Float.intBitsToFloat(pitchBits);
        hasRotation = false;
        pendingRotation = Optional.empty();
    }

    /** The rotation in a slot: the yaw or the pitch. */
    float control(ControlSlot slot) {
        return switch (slot) {
            case YAW -> yaw;
            case PITCH -> pitch;
        };
    }

    float attribute(ControlSlot slot) {
        return control(slot);
    }

    float getValue(ControlSlot slot) {
        return control(slot);
    }

    float getRotation(ControlSlot slot) {
        return control(slot);
    }

    void setControl(ControlSlot slot, float value) {
        switch (slot) {
            case YAW -> yaw = value;
            case PITCH -> pitch = value;
        }
    }

    void setPrimaryAttribute(float value) {
        setControl(ControlSlot.YAW, value);
    }

    /** The unit vector the player looks along, from yaw and pitch in degrees. */
    Vec3 getLookVector() {
        double yawRad = Math.toRadians(-yaw) - Math.PI;
        double pitchRad = Math.toRadians(-pitch);
        double horizontal = -Math.cos(pitchRad);
        return new Vec3(Math.sin(yawRad) * horizontal, Math.sin(pitchRad), Math.cos(yawRad) * horizontal);
    }

    Vec3 lookAngle() {
        return getLookVector();
    }

    /** The yaw now, or the last one the client reported. */
    float getAngle(RotationSource source) {
        return source == RotationSource.LAST ? rotationHistory.lastYaw() : yaw;
    }

    /** Whether the rotation is the given one. */
    boolean isFacing(float yaw, float pitch) {
        return Float.compare(this.yaw, yaw) == 0 && Float.compare(this.pitch, pitch) == 0;
    }

    /** Whether a rotation the client owes is still to be checked. */
    boolean tracksFacing() {
        return hasRotation;
    }

    void setSpeed(float speed) {
        this.speed = speed;
    }

    void setFrameSpeed(float speed) {
        this.frameSpeed = speed;
        this.frameLocked = true;
    }

    boolean isFrameLocked() {
        return frameLocked;
    }

    /** Applies the frame speed to the speed for the coming step and unlocks the frame. */
    void applySpeed() {
        if (frameLocked) {
            speed = frameSpeed;
            frameLocked = false;
        }
    }

    /** The step along x and z that the last movement input asked for. */
    float stepX() {
        return impulseX;
    }

    float stepZ() {
        return impulseZ;
    }

    // --- teleports

    /** Whether the teleport moves the player relative to where it is on any axis. */
    boolean isRelative(TeleportTarget target) {
        RelativeFlag flags = target == null ? null : target.relativeFlag();
        return flags != null && (flags.has(RelativeFlag.X) || flags.has(RelativeFlag.Y) || flags.has(RelativeFlag.Z));
    }

    /** Whether the position is the teleport's on every axis the teleport sets absolutely. */
    boolean matchesPosition(TeleportTarget target, double x, double y, double z) {
        RelativeFlag flags = target == null ? null : target.relativeFlag();
        return (flags != null && flags.has(RelativeFlag.X) || posX == x)
                && (flags != null && flags.has(RelativeFlag.Y) || posY == y)
                && (flags != null && flags.has(RelativeFlag.Z) || posZ == z);
    }

    /**
     * Puts the state where the teleport puts the client: each axis, angle and motion is set to the
     * teleport's, or moved by it where the teleport is relative.
     */
    void teleport(TeleportTarget target) {
        RelativeFlag flags = target.relativeFlag();
        setPosition(flags.has(RelativeFlag.X) ? posX + target.x() : target.x(),
                flags.has(RelativeFlag.Y) ? posY + target.y() : target.y(),
                flags.has(RelativeFlag.Z) ? posZ + target.z() : target.z());
        setYaw(flags.has(RelativeFlag.YAW) ? yaw + target.yaw() : target.yaw());
        setPitch(flags.has(RelativeFlag.PITCH) ? pitch + target.pitch() : target.pitch());
        setMotion(flags.has(RelativeFlag.DELTA_X) ? motionX + target.deltaX() : target.deltaX(),
                flags.has(RelativeFlag.DELTA_Y) ? motionY + target.deltaY() : target.deltaY(),
                flags.has(RelativeFlag.DELTA_Z) ? motionZ + target.deltaZ() : target.deltaZ());
    }

    /** Whether the rotation is the teleport's on every angle the teleport sets absolutely. */
    boolean matchesRotation(TeleportTarget target, float yaw, float pitch) {
        RelativeFlag flags = target == null ? null : target.relativeFlag();
        return (flags != null && flags.has(RelativeFlag.YAW) || Float.compare(this.yaw, yaw) == 0)
                && (flags != null && flags.has(RelativeFlag.PITCH) || Float.compare(this.pitch, pitch) == 0);
    }

    // --- pose and size

    AttributeMap getAttributes() {
        return attributes;
    }

    /** Takes the abilities the server gave the player, with whether it flies and may fly. */
    void setAbilities(Abilities abilities) {
        this.abilities = abilities;
        flying = abilities.flying();
        mayFly = abilities.mayFly();
    }

    /** The player state that the attribute values belong to, or null without attributes. */
    PlayerState state() {
        return attributes == null ? null : attributes.owner();
    }

    EntityPose getPose() {
        return pose;
    }

    void setPose(EntityPose pose) {
        this.pose = pose;
    }

    /** Picks the pose that the flags ask for. */
    void updatePose() {
        if (fallFlying) {
            pose = EntityPose.FALL_FLYING;
        } else if (isSwimming()) {
            pose = EntityPose.SWIMMING;
        } else if (crouching && !flying) {
            pose = EntityPose.CROUCHING;
        } else if (!isSleeping()) {
            pose = EntityPose.STANDING;
        }
    }

    boolean isSleeping() {
        return pose == EntityPose.SLEEPING;
    }

    /** A sleeping state keeps still: its impulses are set to the given idle value and it does not jump. */
    void tickSleep(float idle) {
        impulseZ = idle;
        impulseX = idle;
        jumping = false;
    }

    /**
     * Where the state stands in the world's ticks: active from its second tick on (age counts the
     * ticks begun), as lava only counts against a state that has ticked.
     */
    Environment environment() {
        return new Environment(age > 0);
    }

    record Environment(boolean isActive) {
    }

    /** Whether the state is flagged active (SampleTracker counts an active state's run as valid). */
    boolean isActive() {
        return active;
    }

    boolean isSwimming() {
        return sprinting && inWater && !passenger;
    }

    float sizeFactor() {
        return (float) scale;
    }

    float getWidth() {
        return width(pose) * sizeFactor();
    }

    float getHeight() {
        return height(pose) * sizeFactor();
    }

    float getEyeHeight() {
        return eyeHeight(pose) * sizeFactor();
    }

    float[] dimensions() {
        return new float[] {getWidth(), getHeight()};
    }

    static float width(EntityPose pose) {
        return switch (pose) {
            case SLEEPING, DYING -> 0.2f;
            default -> 0.6f;
        };
    }

    static float height(EntityPose pose) {
        return switch (pose) {
            case CROUCHING -> 1.5f;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.6f;
            case SLEEPING, DYING -> 0.2f;
            default -> 1.8f;
        };
    }

    static float eyeHeight(EntityPose pose) {
        return switch (pose) {
            case CROUCHING -> 1.27f;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4f;
            case SLEEPING, DYING -> 0.2f;
            default -> 1.62f;
        };
    }

    /** The box of pose at (x, y, z) for a player whose standing eye height is eyeHeight. */
    static BoundingBox create(double x, double y, double z, EntityPose pose, float eyeHeight) {
        return boxAt(x, y, z, pose, eyeHeight / eyeHeight(EntityPose.STANDING));
    }

    /** The player box at a position: the pose's width and height scaled, standing on y. */
    static BoundingBox boxAt(double x, double y, double z, EntityPose pose, float scale) {
        double half = width(pose) * scale / 2;
        return new BoundingBox(x - half, y, z - half, x + half, y + height(pose) * scale, z + half);
    }

    /** A box width across and height tall, standing on y. */
    static BoundingBox boxAt(double x, double y, double z, float width, float height) {
        double half = width / 2.0;
        return new BoundingBox(x - half, y, z - half, x + half, y + height, z + half);
    }

    /**
     * The box, relative to the player's feet, of a pose whose footprint is width across and depth
     * along the facing direction, centred offset ahead of the feet and turned by yaw (degrees).
     */
    static BoundingBox poseBox(double width, double offset, double depth, EntityPose pose, float yaw) {
        double rad = Math.toRadians(yaw);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        double centerX = -sin * offset;
        double centerZ = cos * offset;
        double halfX = Math.abs(cos) * width / 2 + Math.abs(sin) * depth / 2;
        double halfZ = Math.abs(sin) * width / 2 + Math.abs(cos) * depth / 2;
        return new BoundingBox(centerX - halfX, 0, centerZ - halfZ, centerX + halfX, height(pose), centerZ + halfZ);
    }

    BoundingBox boundingBox() {
        return boxAt(posX, posY, posZ, pose, sizeFactor());
    }

    BoundingBox getBoundingBox() {
        return boundingBox();
    }

    /**
     * The space the state's box takes while its position lies anywhere in the ranges: ranges[0],
     * [1] and [2] hold the low and high x, y and z.
     */
    BoundingBox obstaclesIn(double[][] ranges) {
        return boxAt(ranges[0][0], ranges[1][0], ranges[2][0], pose, sizeFactor())
                .union(boxAt(ranges[0][1], ranges[1][1], ranges[2][1], pose, sizeFactor()));
    }

    /**
     * The state's box as a shape: its corners, headed at the position, with no hit or face
     * lists, no filter and no bundle.
     */
    BoundedShape boundingShape() {
        BoundingBox box = boundingBox();
        return new BoundedShape(null, posX, posY, posZ, List.of(), List.of(), box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ(), List.of(), List.of(), 0, null, List.of());
    }

    // --- per-tick bookkeeping

    /** Starts a tick: the position is the base and the tick's start, the step's collision flags clear. */
    void beginTick() {
        commit();
        startPos = new Vec3(posX, posY, posZ);
        resetStep();
        tickFlags <<= 1;
        age++;
    }

    /** Clears what one step found: collisions and the pending jump and sprint. */
    void resetStep() {
        collided = false;
        horizontalCollision = false;
        minorHorizontalCollision = false;
        touching = false;
    }

    /** Clears the movement flags before the state is moved again. */
    void resetState() {
        resetStep();
        jumpPending = false;
        sprintPending = false;
        stepping = false;
    }

    /** Counts down the tick timers (the jump delay the movement step counts down itself). */
    void updateTimers() {
        if (itemUseTicks > 0) {
            itemUseTicks--;
        }
        if (boostActive) {
            boostTicks++;
        } else {
            boostTicks = 0;
        }
    }

    void updateUnderwater() {
        underwaterTicks = inWater ? underwaterTicks + 1 : 0;
    }

    /** Ticks a boost must last before it counts. */
    int boostThreshold() {
        return 1;
    }

    /**
     * Adds the fall of a step: a downward move adds its length, a landing clears the distance.
     */
    void checkFall(double dy) {
        if (onGround) {
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= dy;
        }
    }

    void setGrounded(boolean grounded, StepCounter counter) {
        this.grounded = grounded;
        if (counter != null) {
            counter.step();
        }
    }

    /**
     * Passes the airborne flag, which MoveResolver sets where the player rides an entity (not
     * isControlled), on to the passenger flag that the movement steps read.
     */
    void applyAirborneFlag() {
        passenger = airborne;
    }

    /** As applyAirborneFlag; a spectator is marked so and its box collides with nothing. */
    void applyAirborne(boolean spectator) {
        applyAirborneFlag();
        isSpectator = spectator;
        noCollide = spectator;
    }

    /** Re-reads the derived flags after the state changed. */
    void refresh() {
        inAir = !onGround && !grounded;
        updatePose();
    }

    void refreshAll() {
        refresh();
        applyAirborneFlag();
    }

    /** Finishes the frame: the pending flag becomes the previous one. */
    void finishFrame() {
        prevFlag = pendingFlag;
        pendingFlag = false;
    }

    /**
     * Drops the pending rotation. The pending move stays: the forks that MoveResolver flushes go
     * straight on to moves that read it (needsCorrection).
     */
    void flushPending() {
        pendingRotation = Optional.empty();
        hasRotation = false;
    }

    void flush() {
        flushPending();
        triggerState = BitMask.DEFAULT;
    }

    /** Advances the state one tick without input. */
    void advance() {
        beginTick();
        setPosition(posX + motionX, posY + motionY, posZ + motionZ);
        updateTimers();
    }

    void releaseObstacle() {
        obstacle = null;
        shapeOverride = null;
    }

    /** Whether the position is held by an obstacle or a fixed position. */
    boolean isLocked() {
        return obstacle != null || fixedPosition != null;
    }

    /** As isLocked: a placement holds no segment whose owner is held. */
    boolean isBlocked() {
        return isLocked();
    }

    /** What the collider reads the block grid and the step-up rule from: the move type. */
    MoveType getBoundsSource() {
        return moveType;
    }

    /** Whether the state neither moves nor has a move pending. */
    boolean isSettled() {
        return motionX == 0 && motionY == 0 && motionZ == 0 && pendingMove == null && !jumpPending;
    }

    /** Whether a vehicle or attachment restricts the movement. */
    boolean isRestricted() {
        return vehicle != null || attachment != null || passenger;
    }

    /** Whether a jump is still delayed. */
    boolean isDelayed() {
        return jumpDelay > 0;
    }

    boolean isUsingItem() {
        return itemUseTicks > 0;
    }

    /** Whether the state is older than its path: it moved without a path step. */
    boolean isStale() {
        return !valid;
    }

    /** Whether the input changed between two ticks. */
    boolean inputChanged(DirectionInput previous, DirectionInput current) {
        return !java.util.Objects.equals(previous, current);
    }

    /** A change of sneak between two ticks forks the branch. */
    boolean needsSplit(DirectionInput previous, DirectionInput current) {
        return previous != null && current != null && previous.sneak() != current.sneak();
    }

    /**
     * A flight toggle: a player that may fly presses in this tick (current) the key it did not hold
     * in the tick before (previous); the movement step passes the tick before first.
     */
    boolean shouldToggleFlight(DirectionInput previous, DirectionInput current) {
        return mayFly && current.sneak() && (previous == null || !previous.sneak());
    }

    // --- maneuvers, splits and paths

    ManeuverResult maneuver() {
        return maneuver;
    }

    ManeuverResult getManeuver() {
        return maneuver;
    }

    void setManeuver(ManeuverResult maneuver) {
        this.maneuver = maneuver;
        this.pendingManeuver = null;
    }

    ManeuverResult pendingManeuver() {
        return pendingManeuver;
    }

    void setSafeRange(RangeSegment safeRange) {
        this.safeRange = safeRange;
    }

    void clearManeuver() {
        maneuver = null;
        pendingManeuver = null;
    }

    /** Keeps the current maneuver running, with the given time limit and speed, until it ends. */
    void startManeuver(float timeLimit, float speed) {
        pendingManeuver = maneuver == null ? null : maneuver.withBounds(timeLimit, speed);
    }

    boolean canLock() {
        return maneuver != null && !isLocked();
    }

    boolean canExtend() {
        return maneuver != null;
    }

    boolean canSplit() {
        return splits == null;
    }

    /** The states a split fans out into, or null when there is none. */
    List<SplitState> splitStates() {
        return splits;
    }

    /** A timed change the state has taken: how long it lasts, its delay, its scale and whether it repeats. */
    record TimedChange(double duration, double delay, double scale, boolean loop) {
    }

    // The timed changes taken so far, in order; replaced, never changed, so copies may share it.
    List<TimedChange> timedChanges = List.of();

    /** Takes one more timed change. */
    void add(double duration, double delay, double scale, boolean loop) {
        List<TimedChange> next = new ArrayList<>(timedChanges);
        next.add(new TimedChange(duration, delay, scale, loop));
        timedChanges = List.copyOf(next);
    }

    void applySplit(SplitState split) {
        splits = null;
        split.applyTo(this);
    }

    void clearBranches() {
        placement = null;
        splits = null;
    }

    CaptureIndex captureIndex() {
        return new CaptureIndex(posX, posY, posZ, yaw, pitch);
    }

    void applyIndex(CaptureIndex index) {
        setPosition(index.x(), index.y(), index.z());
        yaw = index.yaw();
        pitch = index.pitch();
    }

    /** Sets the path node the state takes this frame; null when it follows no path. */
    void setPath(Path2 node) {
        this.pathNode = node;
    }

    void addNode(NodeState node) {
        var next = new java.util.ArrayList<>(nodes);
        next.add(node);
        nodes = List.copyOf(next);
    }

    /** Same position, motion, rotation and pose as another state. */
    boolean matches(NodeState other) {
        return other != null && posX == other.posX && posY == other.posY && posZ == other.posZ
                && motionX == other.motionX && motionY == other.motionY && motionZ == other.motionZ
                && isFacing(other.yaw, other.pitch) && pose == other.pose && onGround == other.onGround;
    }

    /** Whether this state's box holds the other state's box. */
    boolean includes(NodeState other) {
        BoundingBox a = boundingBox();
        BoundingBox b = other.boundingBox();
        return a.minX() <= b.minX() && a.minY() <= b.minY() && a.minZ() <= b.minZ()
                && a.maxX() >= b.maxX() && a.maxY() >= b.maxY() && a.maxZ() >= b.maxZ();
    }

    /** Whether two states stand for the same simulated state. */
    int getBlockX() {
        return blockX();
    }

    int getBlockY() {
        return blockY();
    }

    int getBlockZ() {
        return blockZ();
    }

    float width() {
        return getWidth();
    }

    float height() {
        return getHeight();
    }

    float eyeHeight() {
        return getEyeHeight();
    }

    double getHeightOffset() {
        return heightOffset;
    }

    double getFluidLevel() {
        return fluidLevel;
    }

    float slot(ControlSlot slot) {
        return control(slot);
    }

    float rotation(ControlSlot slot) {
        return control(slot);
    }

    EntityPose currentPose() {
        return pose;
    }

    MoveType getMoveType() {
        return moveType;
    }

    MoveType getMoveState() {
        return moveType;
    }

    boolean isSwimmingState() {
        return isSwimming();
    }

    boolean isInFluid() {
        return inFluid;
    }

    /** The box of this state's size standing at point. */
    BoundingBox boxAt(Vec3 point) {
        return boxAt(point.x(), point.y(), point.z(), pose, sizeFactor());
    }

    /** The box of this state's size at its position, in the given pose. */
    BoundingBox boxForPose(EntityPose pose) {
        return boxAt(posX, posY, posZ, pose, sizeFactor());
    }

    /** The position and velocity, read together. */
    MotionState motionState() {
        return new MotionState(new Vec3(posX, posY, posZ), new Vec3(motionX, motionY, motionZ));
    }

    BoundingBox getBounds() {
        return getBoundingBox();
    }

    float yawSin() {
        return (float) Math.sin(Math.toRadians(yaw));
    }

    float yawCos() {
        return (float) Math.cos(Math.toRadians(yaw));
    }

    /** As setMotion, and sets whether the motion met a horizontal collision. */
    void setMotion(double x, double y, double z, boolean collided) {
        setMotion(x, y, z);
        horizontalCollision = collided;
    }

    /**
     * Adds push to the motion; with a limit, each axis of the push is first held to the limit's
     * magnitude on that axis.
     */
    void addMotion(Vec3 push, Vec3 limit) {
        double x = push.x();
        double y = push.y();
        double z = push.z();
        if (limit != null) {
            x = Math.copySign(Math.min(Math.abs(x), Math.abs(limit.x())), x);
            y = Math.copySign(Math.min(Math.abs(y), Math.abs(limit.y())), y);
            z = Math.copySign(Math.min(Math.abs(z), Math.abs(limit.z())), z);
        }
        addVelocity(x, y, z);
    }

    /** Adds a downward move to the fall distance; landing moves it to prevFallDistance and clears it. */
    void handleFall(double dy) {
        if (onGround) {
            prevFallDistance = (float) fallDistance;
        }
        checkFall(dy);
    }

    /** Records a move of this tick in movements: where it started and ended and the motion asked for. */
    void onMoved(Vec3 before, Vec3 after, Vec3 motion) {
        List next = new ArrayList<>(movements);
        next.add(new VectorTriple(before, after, motion));
        movements = List.copyOf(next);
        movedFrom = before;
        movedTo = after;
        movedBy = motion;
    }

    boolean sameStateAs(NodeState other) {
        return matches(other) && tick == other.tick;
    }

    /**
     * What the client last reported: rotation and ground and collision status. Its movement
     * packet for a tick depends on what changed since.
     */
    static final class Reported {
        private float yaw = Float.NaN;
        private float pitch = Float.NaN;
        private boolean onGround;
        private boolean horizontalCollision;

        float lastYaw() {
            return yaw;
        }

        float lastPitch() {
            return pitch;
        }

        boolean rotationDiffers(float yaw, float pitch) {
            return Float.compare(this.yaw, yaw) != 0 || Float.compare(this.pitch, pitch) != 0;
        }

        boolean statusDiffers(boolean onGround, boolean horizontalCollision) {
            return this.onGround != onGround || this.horizontalCollision != horizontalCollision;
        }

        Reported copy() {
            Reported copy = new Reported();
            copy.report(yaw, pitch, onGround, horizontalCollision);
            return copy;
        }

        void report(float yaw, float pitch, boolean onGround, boolean horizontalCollision) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.onGround = onGround;
            this.horizontalCollision = horizontalCollision;
        }
    }
}
