package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Simulates one movement tick for a NodeState. It keeps a snapshot of an earlier position that
 * replay and edge probes can fall back on.
 */
public final class ConstantLinker {

  private static final String FALL_RESET_KEY = fallResetKey();
  private static final String LOOKUP_KEY = lookupKey();
  private static final String SECONDARY_KEY = secondaryKey();
  private static final String NO_GLIDE_KEY = noGlideKey();
  private static final double MAX_STEP_HEIGHT = edgeMarginZ();
  private static final String TERTIARY_KEY = tertiaryKey();
  private static final float FALL_DIST_COLLISION_THRESHOLD = fallCollisionThreshold();

  private final Collider blockView;
  private final BlockStateLookup blockAccess;
  private final PlayerState collisionState;
  private final MovementSolver options;


  /**
   * When true, flight's vertical input and the velocity deadzone clamp are both skipped.
   */
  private final boolean ignoreSneakLimit;


  /**
   * Snapshot state. It is read by replayMove and the edge probes, and copied whole by the child
   * constructor.
   */
  private boolean hasSavedPosition;
  private double savedX;
  private double savedY;
  private double savedZ;
  private double savedFallDistance;
  private int savedAge;
  private boolean savedFlag;

  private int savedTicks;
  /**
   * The pose taken at the end of each tick. When it is non-null, it wins over state.getPose() in
   * every box built here.
   * Null means the state's current pose is used for boxes.
   */
  private EntityPose poseOverride;

  public ConstantLinker(Collider collider, PlayerState state, MovementSolver options) {
    this(collider, state, options, false);
  }

  public ConstantLinker(
      Collider collider, PlayerState state, MovementSolver options, boolean ignoreSneakLimit) {
    this.blockView = collider;
    this.blockAccess = collider.getBlockStates();
    this.collisionState = state;
    this.options = options;
    this.ignoreSneakLimit = ignoreSneakLimit;
  }

  /**
   * The child gets the new collider's access but the parent's whole snapshot. Replays then run
   * from the same saved point against other collision.
   */
  private ConstantLinker(Collider overrideView, ConstantLinker parent) {
    this(overrideView, parent.collisionState, parent.options, parent.ignoreSneakLimit);
    this.hasSavedPosition = parent.hasSavedPosition;
    this.savedX = parent.savedX;
    this.savedY = parent.savedY;
    this.savedZ = parent.savedZ;
    this.savedFallDistance = parent.savedFallDistance;
    this.savedAge = parent.savedAge;
    this.savedFlag = parent.savedFlag;
    this.savedTicks = parent.savedTicks;
    this.poseOverride = parent.poseOverride;
  }

  public void updateCrouching(
      NodeState state, DirectionInput input, DirectionInput prevInput, World world) {

    // Shifts the flags right by one while keeping bit 0 sticky. For example, 0b101 becomes 0b010 |
    // 1 = 0b011, and 0b110 becomes 0b011.
    state.tickFlags = state.tickFlags >>> 1 | state.tickFlags & 1;

    // The collider's sneak state follows the current input only for the two pose-fit checks. It is
    // set back to the previous input afterwards, which is the state the rest of the tick collides
    // with.
    this.blockView.setSneaking(input.sneak());

    state.crouching =
        !state.flying
            && !state.isSwimming()
            && !state.passenger
            && canFitPose(state, EntityPose.CROUCHING)
            && (input.sneak() || (!state.isSleeping() && !canFitPose(state, EntityPose.STANDING)));

    this.blockView.setSneaking(prevInput.sneak());

    // Passengers are skipped only while passenger input is suppressed.
    if (!state.noClip && (!this.collisionState.isPassengerInputSuppressed() || !state.passenger)) {
      try (Scope ignored = EvalContext.open(state)) {
        world.updateRiding();
      }
    }
  }

  public StateHistory simulateTick(
      NodeState state,
      DirectionInput input,
      DirectionInput prevInput,
      AttributeMap attributes,
      float baseStrider,
      float strider,
      java.util.Map fluidHeight,
      boolean canFly,
      BooleanSupplier canFlyCheck,
      World world) {
    List toggleStates = List.of();
    boolean effectiveSneak = prevInput.sneak();
    // Cleared every tick. While it is false, canReplay fails and the edge probes use only the
    // given position.
    this.hasSavedPosition = false;

    boolean sneakPressed = state.shouldToggleFlight(input, prevInput);
    // Forced flight takes precedence over a toggle in the same tick. Taking off from the ground by
    // toggle also jumps.
    if (state.mayFly && state.alwaysFlying && !state.flying) {
      state.flying = true;
      toggleStates = List.of(true);
    } else if (sneakPressed) {
      state.flying = !state.flying;
      if (state.flying && state.onGround) {
        applyFallDamage(state, attributes, fluidHeight);
      }
      toggleStates = List.of(state.flying);
    }
    // toggleStates stays empty when flight did not change, so emptiness means "no toggle".
    boolean flyToggled = !toggleStates.isEmpty();

    // Glide only starts from a jump held in the previous input and released now, never on a tick
    // that toggled flight.
    boolean autoJumped =
        prevInput.jump()
            && !flyToggled
            && !input.jump()
            && !isTouchingSurface(state, world, CollisionFlag.DEFAULT)
            && !state.fallFlying
            && !state.flying
            && !state.onGround
            && !state.passenger
            && !fluidHeight.containsKey(noGlideKey())
            && canFlyCheck.getAsBoolean()
            && !state.inWater
            && (!state.environment().isActive() || !(state.lavaHeight > restingValue()));
    if (autoJumped) {
      state.fallFlying = true;
    }

    // Sink while shift is held in water
    if (state.inWater && effectiveSneak && !state.flying) {
      double dx = neutralValue();
      double dy = diveSpeed();
      double dz = clearedValue();
      if (state.tracer != null) {
        state.tracer.onAddVelocity(dx, dy, dz);
      }
      state.addVelocity(dx, dy, dz);
    }

    // Vertical flight movement from jump and shift
    if (state.flying && state.controlledCamera && !this.ignoreSneakLimit) {
      // +1 for jump alone, -1 for shift alone, and 0 when both or neither are held.
      int sneakSign = (prevInput.jump() ? 1 : 0) - (prevInput.sneak() ? 1 : 0);
      if (sneakSign != 0) {
        double dx = restingValue();
        double sneakScale = sneakSign * state.abilities.flyingSpeed() * flySpeedFactor();
        double dz = idleValue();
        if (state.tracer != null) {
          state.tracer.onAddVelocity(dx, sneakScale, dz);
        }
        state.addVelocity(dx, sneakScale, dz);
      }
    }

    List fluidTypes = tickRidingJump(state, input, prevInput, world);

    state.updateTimers();

    if (state.flying && !state.passenger) {
      state.fallDistance = clearedValue();
      if (state.tracer != null) {
        state.tracer.onFallDistance(restingValue());
      }
    }

    if (state.jumpDelay > 0) {
      state.jumpDelay--;
    }

    if (state.collisionContext != null && !this.collisionState.isPushDisabled()) {
      pushEntities(state, (Predicate<BoundingBox>) box -> canPush(state, box));
      if (state.tracer != null) {
        state.tracer.onPush(state);
      }
    }
    // Deadzone clamp
    if (!this.ignoreSneakLimit) {
      boolean clampX = isHorizontalNegligible(state.motionX, state.motionZ);
      boolean clampZ = isNegligible(state.motionY);
      if (state.tracer != null) {
        // The tracer sees the velocity before clamping.
        state.tracer.onDeadzone(state.motionX, state.motionY, state.motionZ);
      }
      if (clampX) {
        state.motionX = neutralValue();
        state.motionZ = idleValue();
      }
      if (clampZ) {
        state.motionY = clearedValue();
      }
    }

    CircleBounds circle = resolveMovement(state, prevInput, attributes, baseStrider, strider);
    state.impulseX = circle.x();
    state.impulseZ = circle.y();
    state.jumping = circle.flag();
    float horizRotation = state.impulseX;
    float vertRotation = state.impulseZ;
    // collidedHoriz holds the jump flag just read, not a collision result.
    boolean collidedHoriz = state.jumping;

    if (collidedHoriz && !state.flying) {
      updateFluidState(state, attributes, fluidHeight);
    } else {
      // Any tick without a grounded jump attempt clears the delay at once.
      state.jumpDelay = 0;
    }

    if (state.fallFlying) {
      if (state.tracer != null) {
        state.tracer.onGlideCheck(state.motionY, state.fallDistance);
      }
      if (state.motionY > glideVelocityFloor() && state.fallDistance > unitThreshold()) {
        if (state.tracer != null) {
          state.tracer.onFallDistance(glideFallCapReported());
        }
        state.fallDistance = glideFallCap();
      }
    }

    if (fluidHeight.containsKey(fallResetKey())
        || fluidHeight.containsKey(altFallResetKey())) {
      state.fallDistance = idleValue();
      if (state.tracer != null) {
        state.tracer.onFallDistance(clearedValue());
      }
    }

    // Swimming pulls motionY toward the look direction's y by a drag factor. With look y -0.5, motionY 0
    // and drag d, it adds -0.5d. Rising is only applied when jumping or with fluid above.
    boolean hitCeiling = state.isSwimming() && !state.passenger;
    if (hitCeiling) {
      double ceilingVelY = state.lookAngle().y();
      double ceilingDrag =
          ceilingVelY < swimPitchThreshold() ? steepSwimFactor() : shallowSwimFactor();
      if (ceilingVelY <= clearedValue() || collidedHoriz || !isSpaceAboveFree(state)) {
        if (state.tracer != null) {
          state.tracer.onSwimPitch(ceilingVelY, ceilingDrag);
        }
        state.addVelocity(restingValue(), (ceilingVelY - state.motionY) * ceilingDrag, neutralValue());
      }
    }

    // Captured before travel. The pending-box check further down uses this box.
    BoundingBox prevBox = state.boundingBox();

    // Vertical speed from before travel. Flight damping scales this value, not the post-travel
    // one.
    double startY = state.motionY;
    if (state.tracer != null) {
      state.tracer.onTravel();
    }

    // Select and execute the movement handler
    if (!state.inWater && !(state.lavaHeight > idleValue()) || state.flying) {
      if (state.fallFlying) {
        applyTravel(
            state,
            attributes,
            fluidHeight,
            prevInput,
            horizRotation,
            vertRotation,
            collidedHoriz,
            canFly,
            world);
      } else {
        applyMovementInput(
            state,
            attributes,
            fluidHeight,
            prevInput,
            horizRotation,
            vertRotation,
            collidedHoriz,
            canFly,
            world);
      }
    } else {
      applyMovement(
          state,
          attributes,
          fluidHeight,
          prevInput,
          horizRotation,
          vertRotation,
          world);
    }

    if (state.flying && !state.passenger) {
      if (state.tracer != null) {
        state.tracer.onFlightDamp(flightTraceValue());
      }
      // Only Y is replaced, with the pre-travel value times the factor. X and Z keep what travel
      // produced.
      state.setVelocity(state.motionX, startY * flightDampFactor(), state.motionZ);
    }

    if (!state.noClip) {
      try (Scope ignored = EvalContext.open(state)) {
        boolean isFallFlying = checkObstructed(state);
        if (state.tracer != null) {
          int[] slots = null;
          if (state.hasLastBlock) {
            // The slots stay null when there is no last block. Z goes in the last slot.
            slots = new int[blockPosSize()];
            slots[0] = state.lastBlockX;
            slots[1] = state.lastBlockY;
            slots[lastIndex()] = state.lastBlockZ;
          }
          // True only when exactly one movement was recorded this tick.
          boolean atCheckpoint = state.movements.size() == 1;
          state.tracer.onBlockCheck(state.onGround, slots, atCheckpoint);
        }
        if (isFallFlying) {
          sendMovementState(state, effectiveSneak, world);
        }
      }
    }

    // Movements are dropped after the block check, so each tick starts with none.
    state.movements = List.of();
    boolean reachedCheckpoint = false;
    if (state.pendingTicks > 0) {
      if (state.tracer != null) {
        state.tracer.onCountdown(spinTraceValue());
      }
      state.pendingTicks--;
      // Counts down once per tick, and the check uses the box from before travel.
      reachedCheckpoint = world.checkPendingBox(prevBox);
    }

    // Landing while flying, without forced flight, appends false after any earlier toggle. The
    // list then holds at most two entries, and finishTick turns flight off.
    boolean crouchedThisTick = state.onGround && state.flying && !state.alwaysFlying;
    if (crouchedThisTick) {
      toggleStates =
          toggleStates.isEmpty()
              ? List.of(false)
              : List.of(toggleStates.getFirst(), false);
    }

    finishTick(state, effectiveSneak, world);
    if (state.tracer != null) {
      state.tracer.onTickEnd();
    }
    return new StateHistory(
        toggleStates,
        crouchedThisTick,
        autoJumped,
        fluidTypes,
        reachedCheckpoint);
  }

  /**
   * Order matters: flight ends on the ground before the pose update, and poseOverride is read
   * after updatePose, so replay uses this tick's pose.
   */
  public void finishTick(NodeState state, boolean crouching, World world) {
    if (state.onGround && state.flying && !state.alwaysFlying) {
      state.flying = false;
    }

    state.updateUnderwater();

    if (state.isSleeping()) {
      state.tickSleep(idleScale());
    }

    state.updatePose();

    // Clamp position within world border
    double clampedX = MathHelper.clamp(state.posX, borderMinX(), borderMaxX());
    double clampedZ = MathHelper.clamp(state.posZ, borderMinZ(), borderMaxZ());
    // Exact comparison. Position is only rewritten, and the world only told, when clamping
    // actually moved it.
    if (clampedX != state.posX || clampedZ != state.posZ) {
      state.setPosition(clampedX, state.posY, clampedZ);
      world.onPositionClamped();
    }

    if (state.tracer != null) {
      state.tracer.onPostTick();
    }
    poseOverride = state.getPose();
    syncShift(state, crouching);
  }

  public boolean canReplay(NodeState state) {
    return hasSavedPosition && !state.noClip;
  }

  public ConstantLinker withCollider(Collider overrideView) {
    return new ConstantLinker(overrideView, this);
  }

  /**
   * Rebuilds the move from the snapshot to the current position. It restores fall distance and
   * age, then runs the contact check with temporary movements.
   */
  public void replayMove(
      NodeState state,
      DirectionInput prevInput,
      AttributeMap attributes,
      java.util.Map fluidHeight,
      World world) {
    if (!canReplay(state)) {
      return;
    }

    double[] pos = new double[deltaSize()];
    pos[0] = state.posX - this.savedX;
    pos[1] = state.posY - this.savedY;
    pos[thirdIndex()] = state.posZ - this.savedZ;

    // pos holds the current position minus the saved one. Slot 1 is Y.
    adjustDelta(state, pos);

    state.fallDistance = this.savedFallDistance;
    resetFallIfBlocked(state, pos);

    state.checkFall(pos[1]);

    state.age = this.savedAge;

    handleStepMovement(state, prevInput, attributes, fluidHeight, (float) pos[0], (float) pos[thirdSlot()]);

    // Velocity after handleStepMovement is kept and restored once onReplayContact returns, so the
    // contact check never changes it. These locals shadow the snapshot fields, which are read
    // through this.
    double savedX = state.motionX;
    double savedY = state.motionY;
    double savedZ = state.motionZ;

    Vec3 from = new Vec3(this.savedX, this.savedY, this.savedZ);
    Vec3 to = new Vec3(state.posX, state.posY, state.posZ);
    Vec3 actualDelta = new Vec3(pos[0], pos[1], pos[thirdEntry()]);

    state.pushZ = state.pushY = state.pushX = idleValue();
    state.transientFlag = false;
    state.savedStateFlag = this.savedFlag;
    state.movements = List.of(new VectorTriple(from, to, actualDelta));
    if (checkObstructed(state)) {
      world.onReplayContact();
    }
    state.movements = List.of();
    state.setVelocity(savedX, savedY, savedZ);

    if (this.savedTicks > 0) {
      EntityPose pose = this.poseOverride != null ? this.poseOverride : state.getPose();
      BoundingBox savedBox =
          NodeState.boxAt(this.savedX, this.savedY, this.savedZ, pose, state.sizeFactor());
      EntityPose postPose = this.poseOverride != null ? this.poseOverride : state.getPose();
      BoundingBox postBox =
          NodeState.boxAt(state.posX, state.posY, state.posZ, postPose, state.sizeFactor());
      boolean canExtend = world.isSpaceFree(savedBox.union(postBox), state.collisionFilter);
      // A free union of the saved and current boxes ends the countdown. Otherwise it continues
      // from the saved count minus one, so 3 becomes 2.
      state.pendingTicks = canExtend ? 0 : this.savedTicks - 1;
    } else {
      state.pendingTicks = 0;
    }
    state.setPose(this.poseOverride);
    syncShift(state, prevInput.sneak());
  }

  /**
   * Probes a thin slab just under the box bottom. If that slab has support and a snapshot exists,
   * it probes again under the saved X/Z with the side margin as depth.
   */
  public boolean isUnsupportedAt(
      NodeState state, double centerX, double centerY, double centerZ) {
    EntityPose pose = (this.poseOverride == null) ? state.getPose() : this.poseOverride;
    BoundingBox bb = NodeState.boxAt(centerX, centerY, centerZ, pose, state.sizeFactor());
    BoundingBox aabb =
        new BoundingBox(
            bb.minX(), bb.minY() - probeDepth(), bb.minZ(), bb.maxX(), bb.minY(), bb.maxZ());
    if (!this.blockView.intersectsBox(aabb)) {
      return true;
    } else if (this.hasSavedPosition) {
      EntityPose pose2 =
          (this.poseOverride == null)
              ? state.getPose()
              : this.poseOverride;
      BoundingBox bb2 =
          NodeState.boxAt(this.savedX, centerY, this.savedZ, pose2, state.sizeFactor());
      BoundingBox aabb2 =
          new BoundingBox(
              bb2.minX(), bb2.minY() - sideMargin(), bb2.minZ(), bb2.maxX(), bb2.minY(), bb2.maxZ());
      return !this.blockView.intersectsBox(aabb2);
    } else {
      return false;
    }
  }

  /** Whether the state's box, in its pose and standing at the given point, touches a block. */
  public boolean collidesAt(NodeState state, double x, double y, double z) {
    EntityPose pose = (this.poseOverride == null) ? state.getPose() : this.poseOverride;
    return this.blockView.intersectsBox(NodeState.boxAt(x, y, z, pose, state.sizeFactor()));
  }

  /**
   * Clear at the given point, or clear with either horizontal axis taken back to its saved value,
   * one axis at a time.
   */
  public boolean isAtEdge(NodeState state, double centerX, double centerY, double centerZ) {
    if (isClearAround(state, centerX, centerY, centerZ)) {
      return true;
    } else if (this.hasSavedPosition) {
      return isClearAround(state, centerX, centerY, this.savedZ)
          || isClearAround(state, this.savedX, centerY, centerZ);
    } else {
      return false;
    }
  }

  private boolean isClearAround(
      NodeState state, double centerX, double centerY, double centerZ) {
    EntityPose pose =
        (this.poseOverride == null) ? state.getPose() : this.poseOverride;
    // Box widened on the horizontal axes around the given position
    BoundingBox bb = NodeState.boxAt(centerX, centerY, centerZ, pose, state.sizeFactor());
    // Each horizontal face uses its own margin, so the box need not be symmetric. Height is
    // unchanged.
    BoundingBox aabb =
        new BoundingBox(
            bb.minX() - sideMargin(),
            bb.minY(),
            bb.minZ() - edgeMarginZ(),
            bb.maxX() + edgeMarginMaxX(),
            bb.maxY(),
            bb.maxZ() + probeDepth());
    return !this.blockView.intersectsBox(aabb);
  }

  private void resetFallIfBlocked(NodeState state, double[] offset) {
    double deltaSq =
        MathHelper.lengthSquared(offset[0], offset[1], offset[thirdIndex()]);
    // Skipped when fall distance equals the neutral value or the move is below the threshold. The
    // ray runs from the saved point along the move, capped in length. A move of (3, 4, 0) with a
    // cap of 2 ends at +(1.2, 1.6, 0).
    if (state.fallDistance != neutralValue() && !(deltaSq < unitThreshold())) {
      double deltaLen = Math.sqrt(deltaSq);
      double effectiveDel = Math.min(deltaLen, maxClipDistance());
      Vec3 from = new Vec3(this.savedX, this.savedY, this.savedZ);
      Vec3 to =
          from.offset(
              offset[0] / deltaLen * effectiveDel,
              offset[1] / deltaLen * effectiveDel,
              offset[thirdEntry()] / deltaLen * effectiveDel);
      if (this.blockView.collidesWith(from, to)) {
        state.fallDistance = restingValue();
      }
    }
  }

  /**
   * Pushes the state away from each entity box in its collision context that the filter lets
   * through, as two entities push apart: along the centres' offset divided by the square root of
   * its larger horizontal axis, weakened beyond a distance of one, scaled by 0.05. The push is
   * kept in pushX/pushZ and added to the motion.
   */
  private static void pushEntities(NodeState state, Predicate<BoundingBox> filter) {
    for (Object entry : (Iterable<?>) state.collisionContext) {
      BoundingBox box = (BoundingBox) entry;
      if (!filter.test(box)) {
        continue;
      }
      double dx = (box.minX() + box.maxX()) / 2 - state.posX;
      double dz = (box.minZ() + box.maxZ()) / 2 - state.posZ;
      double largest = Math.max(Math.abs(dx), Math.abs(dz));
      if (largest < 0.01) {
        continue;
      }
      double root = Math.sqrt(largest);
      double weight = Math.min(1.0, 1.0 / root) * 0.05 / root;
      state.pushX -= dx * weight;
      state.pushZ -= dz * weight;
      state.addVelocity(-dx * weight, 0, -dz * weight);
    }
  }

  /** An entity box pushes the state only where it overlaps the state's own box. */
  private static boolean canPush(NodeState state, BoundingBox box) {
    return state.getBoundingBox().intersectsBox(box);
  }

  /** The shift key state the tick ends with, on the state and on the collider it collides with. */
  private void syncShift(NodeState state, boolean shift) {
    state.sneaking = shift;
    this.blockView.setSneaking(shift);
  }

  /**
   * Clears the axes of a replayed move (current position minus the saved one) that fall in the
   * deadzone, as the tick clears negligible motion.
   */
  private static void adjustDelta(NodeState state, double[] delta) {
    if (isHorizontalNegligible(delta[0], delta[thirdIndex()])) {
      delta[0] = 0;
      delta[thirdIndex()] = 0;
    }
    if (isNegligible(delta[1])) {
      delta[1] = 0;
    }
  }

  static boolean isHorizontalNegligible(double x, double z) {
    // Squared length, so no square root is needed. x 0.003 and z 0.004 give 0.000025.
    return x * x + z * z < horizontalDeadzone();
  }

  static boolean isNegligible(double z) {
    return Math.abs(z) < verticalDeadzone();
  }

  /**
   * Returns one entry, the floored jump power, only on the tick the jump fires. With no vehicle,
   * or a vehicle on cooldown, the scale is reset and nothing fires.
   */
  private static List tickRidingJump(
      NodeState state, DirectionInput input, DirectionInput prevInput, World world) {
    if (state.jumpableVehicle == null) {
      state.ridingJumpScale = idleScale();
      return List.of();
    } else if (state.jumpableVehicle.jumpCooldown() != 0) {
      state.ridingJumpScale = idleScale();
      return List.of();
    } else {
      // A negative tick count is a cooldown counting up. Reaching zero resets the scale.
      if (state.ridingJumpTicks < 0) {
        state.ridingJumpTicks++;
        if (state.ridingJumpTicks == 0) {
          state.ridingJumpScale = ridingScaleReset();
        }
      }
      boolean wasSpaceDown = input.jump();
      // Fires when jump is down now but was not in the previous input. The tick count then becomes
      // the cooldown value.
      if (wasSpaceDown && !prevInput.jump()) {
        state.ridingJumpTicks = ridingJumpCooldown();
        int value = MathHelper.floorToInt(state.ridingJumpScale * ridingPowerScale());
        world.onRidingJump(value);
        return List.of(value);
      } else {
        boolean spaceDown = prevInput.jump();
        // Jump held previously but not now starts a fresh charge at zero ticks.
        if (!wasSpaceDown && spaceDown) {
          state.ridingJumpTicks = 0;
          state.ridingJumpScale = ridingScaleStart();
        } else if (wasSpaceDown) {
          state.ridingJumpTicks++;
          // The scale rises linearly per tick until the charge limit. After that, the bonus term
          // shrinks as ticks grow past the offset.
          if (state.ridingJumpTicks < ridingChargeTicks()) {
            state.ridingJumpScale = state.ridingJumpTicks * ridingScaleStep();
          } else {
            state.ridingJumpScale =
                ridingScaleBase()
                    + ridingScaleBonus() / (state.ridingJumpTicks - ridingTickOffset())
                        * ridingScaleStep();
          }
        }

        return List.of();
      }
    }
  }


    /*
     * Per-tick movement steps for a NodeState. Wherever an EvalContext is attached, each check or
     * velocity change is recorded on it with the same inputs just before the real effect is applied.
     */
    private static final String label = labelValue();
    private static final String jumpKey = jumpKeyValue();
    private static final String modeKey = modeKeyValue();
    private static final String typeKey = typeKeyValue();
    private static final double scale = scaleValue();
    private static final String blockName = blockNameValue();
    private static final float factor = factorValue();
    private boolean enabled;
    private double storedValue;

    /**
     * Spectators never count as touching. The flag only labels the recorded probe; the result
     * always comes from world.isClimbing().
     */
    private static boolean isTouchingSurface(NodeState entity, World world, CollisionFlag flag) {
        if (entity.isSpectator) {
            return false;
        }
        // try-with-resources closes the scope on every exit path, including the early returns and
        // exceptions.
        try (Scope scope = EvalContext.scope(entity)) {
            if (entity.eval != null) {
                entity.eval.recordProbe(flag, entity.fallFlying ? ProbeContext.GLIDING : ProbeContext.DEFAULT);
            }
            return world.isClimbing();
        }
    }

    private boolean isSpaceAboveFree(NodeState entity) {
        try (Scope scope = EvalContext.scope(entity)) {
            EvalContext eval = entity.eval;
            if (eval != null) {
                // The recorded head position mirrors the Y offset used in the real lookup below,
                // so both describe the same block.
                Vector top = Vector.difference(Vector.add(eval.term(CollisionFlag.HEAD, 1), Vector.constant(riseTermValue())), Vector.constant(dropTermValue()));
                eval.recordBlockCheck(eval.term(CollisionFlag.HEAD, 0), top, eval.term(CollisionFlag.HEAD, thirdAxisValue()), ProbeContext.BLOCK);
            }
            // Only the single block in the entity's own column at the offset height is tested.
            return !blockView.isSolidAt(entity.getBlockX(), MathHelper.floorToInt(entity.posY + padZValue() - dropValue()), entity.getBlockZ());
        }
    }

    private boolean isBoxFree(NodeState entity, BoundingBox box) {
        try (Scope scope = EvalContext.scope(entity)) {
            MotionState state = entity.motionState();
            if (entity.eval != null) {
                entity.eval.recordBoxCheck(state.position(), state.velocity(), entity.getWidth(), entity.getHeight(), box);
            }
            return blockView.isFree(box);
        }
    }

    public static CircleBounds resolveMovement(NodeState entity, DirectionInput input,
                                                AttributeMap attributes,
                                                float originX, float originZ) {
        float scaledX = input.normalizedX(), scaledZ = input.normalizedY();
        // Zero-length input skips all scaling, so the division by gated below is never reached for
        // it.
        if (scaledX * scaledX + scaledZ * scaledZ != zeroSquaredValue()) {
            scaledX *= inputScaleXValue();
            scaledZ *= inputScaleZValue();
            if (!entity.noClip) {
                scaledX *= originX;
                scaledZ *= originX;
            }
            if (entity.onLandSurface || entity.isUsingItem()) {
                float originY = (float) attributes.getValue(AttributeKeys.SNEAKING_SPEED);
                scaledX *= originY;
                scaledZ *= originY;
            }
            float gated = (float) Math.sqrt(scaledX * scaledX + scaledZ * scaledZ);
            // The division by gated only runs when gated exceeds minSpeedValue().
            if (gated > minSpeedValue()) {
                // Maps the square input area onto a circle, capped at the maximum length
                float unitX = scaledX * (axisWeightValue() / gated);
                float unitZ = scaledZ * (maxSpeedValue() / gated);
                float absX = Math.abs(unitX);
                float absZ = Math.abs(unitZ);
                // Dividing the smaller magnitude by the larger keeps ratio within 0..1. For
                // example, |x| = 3 and |z| = 4 give ratio 0.75.
                float ratio = absZ > absX ? absX / absZ : absZ / absX;
                float length = Math.min(gated * (float) Math.sqrt(axisWeightValue() + ratio * ratio), maxSpeedValue());
                scaledX = unitX * length;
                scaledZ = unitZ * length;
            }
        }
        boolean sneaking = input.sneak();
        // Unless the player's own input moves it (controlledCamera), the remote values replace
        // everything computed above, including the sneaking flag.
        if (!entity.controlledCamera) {
            scaledX = entity.remoteX * remoteScaleXValue();
            scaledZ = entity.remoteZ * remoteScaleZValue();
            sneaking = entity.remoteOnGround;
        }
        // The negated comparison lets a NaN originZ pass. At or below the limit, or while
        // sleeping, the computed input is dropped for fixed bounds with sneaking false.
        if (!(originZ <= minSpeedValue()) && !entity.isSleeping()) {
            return new CircleBounds(scaledX, scaledZ, sneaking);
        }
        return new CircleBounds(zeroSquaredValue(), minSpeedValue(), false);
    }

    private void updateFluidState(NodeState entity, AttributeMap attributes, Map keys) {
        // A fall distance above baseValue() takes priority over the previous tick's value.
        boolean blocked = entity.fallDistance > baseValue();
        double previousFluidLevel = blocked
                ? entity.fallDistance
                : entity.prevFallDistance;
        boolean enteredFluid = entity.inWater && previousFluidLevel > thresholdValue();
        double frictionFactor = entity.getFluidLevel();
        boolean collided = false;
        if (entity.inFluid) {
            collided = previousFluidLevel <= frictionFactor;
            if (entity.eval != null) {
                entity.eval.recordStep(blocked, frictionFactor, collided);
            }
        }
        // && binds tighter than ||, so this reads (!enteredFluid && !blocked) || collided.
        if (!enteredFluid && !blocked || collided) {
            // Below the jump threshold: regular jump, limited by the cooldown
            if (!entity.inFluid) {
                // Outside fluid, the jump needs both a fluid entry and a level at or below the
                // fluid level; otherwise nothing happens this tick.
                if (!enteredFluid) {
                    return;
                }
                boolean belowThreshold = previousFluidLevel <= frictionFactor;
                if (entity.eval != null) {
                    entity.eval.recordStep(blocked, frictionFactor, belowThreshold);
                }
                if (!belowThreshold) {
                    return;
                }
            }
            // The jump fires only when the cooldown is exactly zero, and it rearms the cooldown
            // right after.
            if (entity.jumpDelay == 0) {
                applyFallDamage(entity, attributes, keys);
                entity.jumpDelay = resetTicksValue();
            }
        } else {
            // Otherwise push upwards through the fluid
            if (entity.eval != null) {
                entity.eval.recordAddVelocity(baseValue(), liquidJumpValue(), thresholdValue());
            }
            entity.addVelocity(baseValue(), liquidJumpValue(), thresholdValue());
        }
    }

    private void updatePose(NodeState entity, boolean sneaking) {
        // If even the swimming pose does not fit, the current pose is left unchanged.
        if (!canFitPose(entity, EntityPose.SWIMMING)) {
            return;
        }
        EntityPose pose;
        // The branches set priority: sleeping, swimming, gliding, spin attack, crouching, then
        // standing.
        if (entity.isSleeping()) {
            pose = EntityPose.SLEEPING;
        } else if (entity.isSwimmingState()) {
            pose = EntityPose.SWIMMING;
        } else if (entity.fallFlying) {
            pose = EntityPose.FALL_FLYING;
        } else if (entity.isSpinAttacking) {
            pose = EntityPose.SPIN_ATTACK;
        } else if (sneaking && !entity.isSpectator) {
            pose = EntityPose.CROUCHING;
        } else {
            pose = EntityPose.STANDING;
        }
        if (!entity.poseLocked) {
            // noClip skips the fit test. Otherwise the fallback order is the chosen pose, then
            // crouching, then swimming.
            if (entity.noClip || canFitPose(entity, pose)) {
                entity.setPose(pose);
            } else if (canFitPose(entity, EntityPose.CROUCHING)) {
                entity.setPose(EntityPose.CROUCHING);
            } else {
                entity.setPose(EntityPose.SWIMMING);
            }
        } else {
            // A locked pose is applied without any fit check.
            entity.setPose(pose);
        }
    }

    private void sendMovementState(NodeState entity, boolean sneaking, World world) {
        EvalContext eval = entity.eval;
        boolean collidingH = entity.inFluid;
        boolean gated = false;
        // The block-name lookup runs only when an EvalContext exists and the entity is in fluid.
        if (eval != null && collidingH) {
            PackedState state = computeMoveState(entity, moveStepValue());
            gated = blockAccess.name(blockView.getBlockIndex(state.stepCount(), state.endIndex(), state.startIndex())).equals(blockNameValue());
        }

        double originX = entity.heading;
        List<Mode> passes = world.getPlayers();
        if (eval == null) return;
        if (gated) {
            eval.setActive(sneaking);
        }
        // This pattern switch has no default, so it compiles only if DualMode and SingleMode are
        // the only permitted Mode subtypes.
        for (var p : passes) {
            switch (p) {
                case DualMode pass -> eval.apply(pass.enabled(), pass.visible());
                case SingleMode pass -> eval.applyMode(collidingH, pass.enabled());
            }
        }

        // The heading is compared against the snapshot taken before the passes ran, so it is sent
        // only when a pass changed it.
        if (entity.heading != originX) {
            eval.setHeading(entity.heading);
        }
    }

    private boolean checkObstructed(NodeState entity) {
        if (entity.inFluid) {
            PackedState state = computeMoveState(entity, lowerIndexValue());
            // A solid flagged block at the computed fluid position ends the check early.
            if (blockAccess.hasFlag(blockView.getBlockIndex(state.stepCount(), state.endIndex(), state.startIndex()), (int) solidFlagValue())) {
                return true;
            }
        }

        Vec3 cur = new Vec3(entity.posX, entity.posY, entity.posZ);
        // Without recorded segments, one sweep runs from the start position to the current one.
        if (entity.pathSegments.isEmpty()) {
            return hasCollisionBetween(entity, entity.startPos, cur);
        }
        for (var segment : entity.pathSegments) {
            if (hasCollisionBetween(entity, segment.getFirst(), segment.getSecond())) {
                return true;
            }
        }
        var end = entity.pathSegments.getLast().getSecond();
        // After the segments, the gap from the last segment end to the current position is swept
        // only if it is longer than minDistSqValue().
        return end.subtract(cur).lengthSquared() > minDistSqValue() && hasCollisionBetween(entity, end, cur);
    }

    private boolean hasCollisionBetween(NodeState entity, Vec3 a, Vec3 b) {
        BoundingBox union = NodeState
                .boxAt(a.x(), a.y(), a.z(), entity.getWidth(), entity.getHeight())
                .union(NodeState
                        .boxAt(b.x(), b.y(), b.z(), entity.getWidth(), entity.getHeight()));
        // This counts the block cells the union covers. Floored x extents of 2 to 4, for example,
        // give an x factor of 2 plus padXValue().
        double volume = ((double) MathHelper.floorToInt(union.maxX()) - MathHelper.floorToInt(union.minX()) + padXValue())
                * ((double) MathHelper.floorToInt(union.maxY()) - MathHelper.floorToInt(union.minY()) + padYValue())
                * ((double) MathHelper.floorToInt(union.maxZ()) - MathHelper.floorToInt(union.minZ()) + padZValue());
        // An oversized region counts as a collision without scanning, which bounds the loop below.
        if (volume > volumeLimitValue()) {
            return true;
        }

        // The bounds are inclusive, so the cells holding each floored maximum are scanned too.
        for (int x = MathHelper.floorToInt(union.minX()); x <= MathHelper.floorToInt(union.maxX()); ++x) {
            for (int y = MathHelper.floorToInt(union.minY()); y <= MathHelper.floorToInt(union.maxY()); ++y) {
                for (int z = MathHelper.floorToInt(union.minZ()); z <= MathHelper.floorToInt(union.maxZ()); ++z) {
                    if (blockAccess.hasFlag(blockView.getBlockIndex(x, y, z), blockFlagValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void applyMovement(NodeState entity, AttributeMap attributes, Map keys, DirectionInput input, float strafe, float forward, World world) {
        // This is taken from the motion before any movement this tick.
        boolean flaggedVertical = entity.motionY <= thresholdValue();
        if (entity.eval != null) {
            entity.eval.setVerticalSpeed(entity.motionY);
        }

        // The Y before moving is kept so tryStepUp can compare against it.
        double originY = entity.posY;
        double fallGravity = entity.noGravity ? baseValue() : attributes.getValue(AttributeKeys.GRAVITY);
        // The gravity clamp applies only while not rising and only when the sneak key is present.
        boolean clamped = entity.motionY <= baseValue()
                && keys.containsKey(sneakKeyValue());
        double gravityFactor = clamped ? Math.min(fallGravity, sneakSpeedValue())
                : fallGravity;

        if (entity.inWater) {
            applySpeedAttributes(entity, attributes, keys, input, strafe, forward, world, gravityFactor, flaggedVertical, originY);
            if (!collisionState.isCollisionActive()) {
                applyLandingState(entity);
            }
        } else {
            applyGroundMovement(entity, attributes, keys, input, strafe, forward, world, gravityFactor, flaggedVertical, originY);
        }

        // This runs after either branch, so its recoil stacks on the velocity they set.
        if (collisionState.isCollisionActive() && entity.isFalling) {
            if (entity.peakHeight > entity.getFluidLevel()) {
                if (entity.eval != null) {
                    entity.eval.setTarget(0, thresholdValue());
                    entity.eval.setTarget(1, resetValueValue());
                    entity.eval.setTarget(thirdAxisValue(), offsetValue());
                }
                entity.addVelocity(zeroValue(), recoilYValue(), offsetValue());
            }
        }
    }

    private void applyLandingState(NodeState entity) {
        // Recoil applies only when falling and the previous fall distance exceeds the fluid level.
        if (entity.isFalling) {
            double previousFluidLevel = entity.prevFallDistance;
            double frictionFactor = entity.getFluidLevel();
            boolean collidingHorizontal = previousFluidLevel <= frictionFactor;
            if (entity.eval != null) {
                entity.eval.recordStep(false, frictionFactor, collidingHorizontal);
            }
            if (!collidingHorizontal) {
                if (entity.eval != null) {
                    entity.eval.setTarget(0, offsetValue());
                    entity.eval.setTarget(1, landingTargetValue());
                    entity.eval.setTarget(lastAxisValue(), baseValue());
                }
                entity.addVelocity(zeroValue(), recoilYValue(), offsetValue());
            }
        }
    }

    private void applySpeedAttributes(NodeState entity, AttributeMap attributes, Map keys, DirectionInput input, float strafe, float forward, World world, double gravityFactor, boolean flaggedVertical, double originY) {
        float baseSpeed = entity.sprinting ? sprintFovValue() : walkFovValue();
        float swimSpeed = baseSpeedValue();
        float waterMul = (float) attributes.getValue(AttributeKeys.WATER_MOVEMENT_EFFICIENCY);
        if (!entity.inFluid) {
            waterMul *= groundFactorValue();
        }
        if (waterMul > minSpeedValue()) {
            // This blends linearly toward the target. With waterMul 0.5 the result lies halfway
            // between the old value and the target.
            baseSpeed += (targetSpeedValue() - baseSpeed) * waterMul;
            swimSpeed += ((float) attributes.getValue(AttributeKeys.MOVEMENT_SPEED) - swimSpeed) * waterMul;
        }

        // A present jump key overrides the blended speed entirely.
        if (keys.containsKey(jumpKeyValue())) {
            baseSpeed = slowSpeedValue();
        }

        // Input must be applied before resolveMovement so the move uses it.
        applyRelativeInput(entity, swimSpeed, strafe, verticalInputValue(), forward);
        resolveMovement(entity, attributes, keys, input, strafe, forward, world);

        double verticalSpeed = entity.motionY;
        if (entity.hasSlipperyWalk) {
            boolean sprinting = isTouchingSurface(entity, world, CollisionFlag.FLUID);
            if (sprinting) {
                verticalSpeed = slipFrictionValue();
                if (entity.eval != null) {
                    entity.eval.setSlip(1, slipFlagValue());
                }
            }
        }

        // Horizontal motion is scaled by baseSpeed, while vertical motion passes through
        // computeVerticalSpeed.
        double lateral = entity.motionX * baseSpeed;
        double width = entity.motionZ * baseSpeed;
        double depthFactor = verticalSpeed * frictionScaleValue();
        if (entity.eval != null) {
            entity.eval.setScale(0, baseSpeed);
            entity.eval.setScale(1, verticalScaleValue());
            entity.eval.setScale(depthAxisValue(), baseSpeed);
        }
        entity.setMotion(lateral, computeVerticalSpeed(entity, gravityFactor, flaggedVertical, depthFactor), width);

        tryStepUp(entity, originY);
    }

    private void applyGroundMovement(NodeState entity, AttributeMap attributes, Map keys, DirectionInput input, float strafe, float forward, World world, double gravityFactor, boolean flaggedVertical, double originY) {
        applyRelativeInput(entity, stepRateValue(), strafe, minSpeedValue(), forward);

        resolveMovement(entity, attributes, keys, input, strafe, forward, world);
        EvalContext eval = entity.eval;
        double fallDistance = entity.fallDistance;
        double frictionFactor = entity.getFluidLevel();
        // blocked is always true on this path.
        boolean blocked = true;
        boolean collidingH = fallDistance <= frictionFactor;
        if (entity.eval != null) {
            entity.eval.recordStep(blocked, frictionFactor, collidingH);
        }
        if (collidingH) {
            if (eval != null) {
                eval.setScale(0, lavaDragValue());
                eval.setScale(1, lavaLiftValue());
                eval.setScale(lastAxisValue(), lavaDepthDragValue());
            }
            entity.setMotion(entity.motionX * lavaScaleXValue(), entity.motionY * lavaScaleYValue(), entity.motionZ * lavaDepthDragValue());
            // This second call reads the motionY already scaled by the line above.
            entity.setMotion(entity.motionX, computeVerticalSpeed(entity, gravityFactor, flaggedVertical, entity.motionY), entity.motionZ);
        } else {
            if (eval != null) {
                eval.setScale(0, lavaDepthDragValue());
                eval.setScale(1, lavaDragValue());
                eval.setScale(depthAxisValue(), lavaScaleZValue());
            }
            entity.setMotion(entity.motionX * lavaDepthDragValue(), entity.motionY * lavaDragValue(), entity.motionZ * lavaScaleXValue());
        }

        // Zero gravity adds no downward velocity and records no target.
        if (gravityFactor != zeroValue()) {
            if (eval != null) {
                eval.setTarget(0, baseValue());
                eval.setTarget(1, -gravityFactor / gravityDivisorValue());
                eval.setTarget(depthAxisValue(), zeroValue());
            }
            entity.addVelocity(thresholdValue(), -gravityFactor / sinkDivisorValue(), baseValue());
        }

        tryStepUp(entity, originY);
    }

    private static final String NAME = nameValue();
    private static final String TAG = tagValue();
    private static final String GROUP = groupValue();
    private static final String SKIP_KEY = skipKeyValue();
    private static final String KIND = kindValue();
    private static final float SCALE = scaleValue();
    private double savedOffset;

    static double computeVerticalSpeed(NodeState state, double jumpPower, boolean onClimbable, double vy) {
        // Zero jump power or sprinting returns vy unchanged. The evalContext records never affect
        // the returned value.
        if (jumpPower != noMotion() && !state.sprinting) {
            if (onClimbable && Math.abs(vy - referenceSpeed()) >= referenceTolerance()) {
                // On a climbable surface, a vy close to jumpPower / fallDivisor snaps to a fixed
                // speed instead of subtracting. A vy within referenceTolerance of referenceSpeed
                // skips the snap.
                if (Math.abs(vy - jumpPower / fallDivisor()) < matchTolerance()) {
                    if (state.evalContext != null) {
                        state.evalContext.recordSet(1, snapTraceValue());
                    }
                    return snapSpeed();
                }
            }
            if (state.evalContext != null) {
                state.evalContext.recordAdd(1, -(jumpPower / traceDivisor()));
            }
            return vy - jumpPower / speedDivisor();
        }
        return vy;
    }

    private void tryStepUp(NodeState state, double stepHeight) {
        if (!state.horizontalCollision) return;
        // The box is raised by motionY + exitLift - posY + stepHeight on top of the horizontal
        // velocity. The step is taken only if that spot has no collision and no liquid.
        BoundingBox steppedBox = state.getBoundingBox().translate(state.motionX, state.motionY + exitLift() - state.posY + stepHeight, state.motionZ);

        boolean canStepUp;
        try (Scope ignored = EvalContext.enter(state)) {
            if (state.evalContext != null) state.evalContext.recordBox(steppedBox);
            canStepUp = blockView.isFree(steppedBox) && !blockView.containsLiquid(steppedBox);
        }
        if (canStepUp) {
            if (state.evalContext != null) state.evalContext.recordSet(1, exitTraceValue());
            state.setVelocity(state.motionX, exitSpeed(), state.motionZ);
        }
    }

    private void applyMovementInput(NodeState state, AttributeMap attributes, Map map, DirectionInput input, float innateForward, float innateStrafe,
                                           boolean isJumping, boolean jumping, World world) {
        float slip = defaultFactor();
        if (state.onGround) {
            try (Scope ignored = EvalContext.enter(state)) {
                slip = blockAccess.getFriction(applyMovement(state, (float) belowOffset(), CollisionFlag.GROUND,
                        BlockCollisionUtil.BELOW));
            }
            if (collisionState.supportsAttributeScaling()) {
                float efficiency = (float) attributes.getValue(AttributeKeys.MOVEMENT_EFFICIENCY);
                // With efficiency 0 this gives frictionBase, and with efficiency 1 it gives
                // frictionBase - unitScale + slip, both clamped.
                slip = MathHelper.clamp(frictionBase() - (unitScale() - slip) * efficiency, minFriction(), frictionUpper());
            }
        }

        // Movement speed attribute
        float movementSpeed = (float) attributes.getValue(AttributeKeys.MOVEMENT_SPEED);

        // With ignoreSneakLimit set and airborne, no movement input is applied this tick.
        if (!ignoreSneakLimit || state.onGround) {
            float speed;
            if (state.onGround) {
                // Ground
                speed = movementSpeed;
                if (!collisionState.limitsLowFriction() || slip > frictionThreshold()) {
                    // Ground speed grows as slip falls, scaled by the inverse cube of slip, unless
                    // low friction is limited and slip is at or under the threshold.
                    speed *= groundSpeedFactor() / (slip * slip * slip);
                }
            } else if (state.flying && !state.passenger && (double) innateForward * innateForward + noMotion() + (double) innateStrafe * innateStrafe < minFlyInputSquared()) {
                // Flying without input
                speed = noInput();
            } else if (state.flying && !state.passenger) {
                // Flying
                speed = state.sprinting ? state.abilities.getFlySpeed() * flySprintMultiplier() : state.abilities.getFlySpeed();
            } else {
                // Airborne
                speed = state.sprinting ? sprintAirSpeed() : airSpeed();
            }

            applyRelativeInput(state, speed, innateForward, noInput(), innateStrafe);
        }

        // Step-up runs before resolveMovement, so the raised vertical velocity is the one that
        // gets resolved.
        if (isTouchingSurface(state, world, CollisionFlag.GROUND)) {
            tryStepUp(state, attributes.getValue(AttributeKeys.STEP_HEIGHT));
        }
        resolveMovement(state, attributes, map, input, innateForward, innateStrafe, world);

        // Captured after resolveMovement, so the damping at the end works on the resolved
        // velocity.
        double x = state.motionX;
        double y = state.motionY;
        double z = state.motionZ;

        if (state.evalContext != null && !map.containsKey(skipKeyValue())) {
           state.evalContext.recordVelocityY(state.motionY);
        }

        // && binds tighter than ||, so powder snow counts only while jumping is also true, while a
        // climbable surface counts with either horizontal collision or isJumping. The climb speed
        // replaces y but can still be changed by the lift blend or gravity below.
        if ((state.horizontalCollision || isJumping) && (isTouchingSurface(state, world, CollisionFlag.CLIMBABLE)
                || state.inPowderSnow && jumping)) {
            y = climbSpeed();
            if (state.evalContext != null) state.evalContext.recordSet(1, climbTraceValue());
        }

        Countdown climbCooldown = (Countdown) map.get(liftKey());
        if (climbCooldown != null) {
            if (state.evalContext != null) {
                state.evalContext.recordBlend(liftTraceFactor() * (climbCooldown.limit() + 1), climbSpeed());
            }
            // Moves y a liftBlend fraction of the way toward liftPerLevel times (level + 1), and
            // this replaces gravity for the tick. Level 0 targets one liftPerLevel, level 2
            // targets three.
            y = y + ((liftPerLevel() * (climbCooldown.limit() + 1) - y) * liftBlend());
        } else {
            double climbCap = state.noGravity ? restValue() : attributes.getValue(AttributeKeys.GRAVITY);
            // Reads state.motionY, not the local y, so the gravity cap depends on the resolved
            // velocity even when y was just set to the climb speed.
            if (state.motionY <= noMotion()
                    && map.containsKey(gravityCapKey())) {
                climbCap = Math.min(climbCap, gravityCap());
            }

            if (state.evalContext != null) {
                state.evalContext.recordAdd(1, -climbCap);
            }
            y = y - climbCap;
        }

        float moveSpeedMultiplier = computeWalkSpeed(collisionState, attributes);
        // Vertical multiplier
        float gravity = !collisionState.supportsAttributeScaling() ? defaultVerticalFactor() :
                MathHelper.clamp(frictionUpper() - (frictionBase() - baseVerticalFactor()) * (float) attributes.getValue(AttributeKeys.FLUID_EFFICIENCY),
                        lowerBound(), defaultFactor());
        float moveMultiplier = slip * moveSpeedMultiplier;
        if (state.evalContext != null) {
            state.evalContext.recordScale(0, moveMultiplier);
            state.evalContext.recordScale(1, gravity);
            state.evalContext.recordScale(axisZ(), moveMultiplier);
        }
        // Horizontal axes get slip times the walk speed multiplier, and the vertical axis gets its
        // own factor.
        state.setVelocity(x * moveMultiplier, y * gravity, z * moveMultiplier);
    }

    public static ModifiedSegment createMovementSnapshot(NodeState state, Map map, FloatSet blockSpeedFactors, double stepHeight, int ticksSinceDamage) {
        AttributeMap attributes = state.getAttributes();
        Countdown climbCooldown = (Countdown) map.get(liftKey());
        double gravity = state.noGravity ? noMotion() : attributes.getValue(AttributeKeys.GRAVITY);
        double climbCap = gravity;
        // Unlike applyMovementInput, this cap uses fallCapKey and ignores the vertical velocity,
        // so the snapshot caps even while rising.
        if (map.containsKey(fallCapKey())) {
            climbCap = Math.min(climbCap, gravityCap());
        }

        return new ModifiedSegment(blockSpeedFactors, stepHeight, ticksSinceDamage, state.motionX, state.motionZ,
                climbCooldown != null,
                climbCooldown == null ? noMotion() : (liftPerLevel() * (climbCooldown.limit() + 1)),
                gravity,
                climbCap, computeWalkSpeed(state.state(), attributes));
    }

    // Steers the state along a planned segment, or else refreshes its horizontal collision flags.
    public void updatePath(NodeState state, Map map, float heading, float[] pathData, double offsetX, double offsetZ,
            boolean ascending, double ascentHeight, double dropHeight, boolean skipPath, boolean collision) {
        // Path steering runs only with no pending correction, no skip, no horizontal collision and
        // no vehicle. Otherwise motion is reset and collision flags refreshed.
        if (!state.pendingCorrection && !skipPath && !state.horizontalCollision && state.vehicle == null) {
            AttributeMap attributes = state.getAttributes();
            double pathX = isHorizontalNegligible(offsetX, offsetZ) ? noMotion() : offsetX;
            double pathZ = isHorizontalNegligible(offsetX, offsetZ) ? baseline() : offsetZ;
            // A crouching, non-flying state gets a shifted offset when it is either ascending
            // higher than the baseline or dropping higher than it.
            if (state.crouching && !state.flying && (ascending && ascentHeight > baseline() || dropHeight > baseline())) {
                pathX += floorValue();
                pathZ += restValue();
            }
            float inputScale;
            double speed;
            boolean boosted;
            if (!ascending && !(dropHeight > restValue()) || state.flying) {
                inputScale = state.sprinting ? sprintInputScale() : walkInputScale();
                speed = unitScale() * computeWalkSpeed(collisionState, attributes);
                boosted = false;
            } else if (ascending) {
                float pathSpeed = state.sprinting ? sprintPathSpeed() : walkPathSpeed();
                inputScale = pathInputScale();
                float boost = (float) attributes.getValue(AttributeKeys.PATH_BOOST) * boostScale();
                if (boost > noInput()) {
                    // Moves pathSpeed a boost fraction of the way toward boostedPathSpeed, so a
                    // boost of 0.5 lands halfway. The override key below still replaces the
                    // result.
                    pathSpeed += (boostedPathSpeed() - pathSpeed) * boost;
                    inputScale += ((float) attributes.getValue(AttributeKeys.MOVEMENT_SPEED) - inputScale) * boost;
                }
                if (map.containsKey(pathOverrideKey())) {
                    pathSpeed = overridePathSpeed();
                }
                speed = pathSpeed;
                boosted = collisionState.allowsBoost() && state.boostActive && state.boostTicks > state.boostThreshold();
            } else {
                inputScale = fallbackInputScale();
                speed = fallbackPathSpeed();
                double gravity = state.noGravity ? baseline() : attributes.getValue(AttributeKeys.GRAVITY);
                boosted = gravity != restValue() || collisionState.allowsBoost() && state.boostActive && state.boostTicks > state.boostThreshold();
            }
            double inputSquared = (double) state.impulseX * state.impulseX + floorValue() + (double) state.impulseZ * state.impulseZ;
            // Input below the minimum returns without resetting motion, so the previous velocity
            // stays. A rejected path at the end of this branch resets it instead.
            if (inputSquared < minInputSquared()) {
                return;
            }
            double dirX = state.impulseX;
            double dirZ = state.impulseZ;
            // Only input above margin() is normalized, so smaller input keeps its magnitude. Each
            // axis is zeroed when the length falls under that axis's own threshold.
            if (inputSquared > margin()) {
                double length = Math.sqrt(inputSquared);
                dirX = length < minLengthX() ? noMotion() : state.impulseX / length;
                dirZ = length < minLengthZ() ? floorValue() : state.impulseZ / length;
            }
            SegmentPath path = SegmentPath.fromPoints(pathData, pathX, pathZ, dirX * inputScale, dirZ * inputScale,
                    hasSavedPosition && !state.noClip && !state.flying ? computeSneakSpeed(collisionState, attributes) : defaultFactor(),
                    speed, boosted, state.motionY);
            if (path != null && path.hitsPoint(heading, state.motionX, state.motionZ)) {
                if (!validateSweptPath(state, path, collision)) {
                    return;
                }
                // A path at or below the minimum distance returns with velocity unchanged and
                // lastPath not updated.
                if (path.length() <= minPathDistance()) {
                    return;
                }
                Vec3 velocity = path.sampleAt((long) pathStep(), blockView.getStats());
                state.setVelocity(velocity.x(), velocity.y(), velocity.z());
                state.lastPath = PathSnapshot.of(path);
                return;
            }
            state.resetMotion();
            return;
        }
        boolean collided = state.horizontalCollision;
        if (!collided && (state.pendingCorrection || skipPath) && !state.noClip) {
            BoundingBox box = NodeState.boxAt(savedX, state.posY, savedZ,
                    poseOverride == null ? state.getPose() : poseOverride, state.getWidth());
            // Only X and Z are widened, so blocks directly above or below the box do not count as
            // collision.
            collided = !blockView.isFree(new BoundingBox(box.minX() - margin(), box.minY(), box.minZ() - boxMarginMinZ(),
                    box.maxX() + boxMarginMaxX(), box.maxY(), box.maxZ() + boxMarginMaxZ()));
        }
        state.resetMotion();
        // horizontalCollision takes the caller's collision flag, and the minor flag is cleared
        // when that flag is false.
        if (collided && !state.noClip) {
            state.horizontalCollision = collision;
            if (!collision) {
                state.minorHorizontalCollision = false;
            }
        }
    }

    // Checks the box swept between the saved and the current position.
    private boolean validateSweptPath(NodeState state, SegmentPath path, boolean jumping) {
        // noClip passes with no sweep check. A missing saved position or skipSweepCheck fails and
        // resets motion.
        if (state.noClip) return true;

        if (hasSavedPosition && !state.skipSweepCheck) {
            double[] xBounds = path.getCorners();

            double startX = savedX + xBounds[0];
            double endX = savedX + xBounds[1];
            double startZ = savedZ + xBounds[minZIndex()];
            double endZ = savedZ + xBounds[maxZIndex()];

            EntityPose pose = poseOverride != null ? poseOverride : state.getPose();
            float width = state.getWidth();

            // Union of a box at the lower Y at the start and at the higher Y at the end, so the
            // whole vertical span between saved and current position is tested.
            BoundingBox sweepBox = NodeState
                    .boxAt(startX, Math.min(savedY, state.posY), startZ, pose, width)
                    .union(NodeState
                            .boxAt(endX, Math.max(savedY, state.posY), endZ, pose, width));

            if (!blockView.isFree(sweepBox)) {
                state.resetMotion();
                if (!state.noClip) {
                    state.horizontalCollision = jumping;
                    if (!jumping)
                        state.minorHorizontalCollision = false;
                }
                return false;
            }

            // Unless flying, both X ends and both Z ends must stay in the current block column.
            if (!state.flying && (MathHelper.floorToInt(startX) != state.blockX() || MathHelper.floorToInt(endX) != state.blockX()
                    || MathHelper.floorToInt(startZ) != state.blockZ() || MathHelper.floorToInt(endZ) != state.blockZ())) {
                state.resetMotion();
                return false;
            }

            for (int blockX = MathHelper.floorToInt(sweepBox.minX());
                 blockX <= MathHelper.floorToInt(sweepBox.maxX()); blockX++) {
                for (int blockY = MathHelper.floorToInt(sweepBox.minY());
                     blockY <= MathHelper.floorToInt(sweepBox.maxY()); blockY++) {
                    for (int blockZ = MathHelper.floorToInt(sweepBox.minZ());
                         blockZ <= MathHelper.floorToInt(sweepBox.maxZ()); blockZ++) {
                        if (blockAccess.hasProperty(blockView.getBlockIndex(blockX, blockY, blockZ), blockingProperty())) {
                            state.resetMotion();
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        state.resetMotion();
        return false;
    }

    private void applyTravel(NodeState state, AttributeMap attributes, Map map,
                                    DirectionInput input, float transientFowardMovement, float transientLeftMovement, boolean jumping,
                                    boolean hasJumpFluid, World world) {
        // Ground contact uses normal movement and clears pendingCorrection. Everything else
        // glides.
        if (isTouchingSurface(state, world, CollisionFlag.GROUND)) {
            applyMovementInput(state, attributes, map, input, transientFowardMovement,
                      transientLeftMovement, jumping, hasJumpFluid, world);
            state.pendingCorrection = false;
            return;
        }

        if (state.evalContext != null) {
            state.evalContext.recordStage(travelLabel());
        }
        Vec3 velocity = new Vec3(state.motionX, state.motionY, state.motionZ);
        Vec3 look = state.getLookVector();
        float pitch = state.getRotation(ControlSlot.PITCH);
        double flyMax = state.noGravity ? restValue()
                : attributes.getValue(AttributeKeys.GRAVITY);
        if (state.motionY <= restValue() && map.containsKey(fallCapKey())) {
            flyMax = Math.min(flyMax, fallCap());
        }

        // The look vector, pitch and capped gravity fill computeBounceVelocity's second, third and
        // fourth parameters, whatever those parameters are named.
        Vec3 bounce = computeBounceVelocity(velocity, look, pitch, flyMax);
        state.setVelocity(bounce.x(), bounce.y(), bounce.z());
        resolveMovement(state, attributes, map, input, transientFowardMovement, transientLeftMovement, world);
    }

    static Vec3 computeBounceVelocity(Vec3 motion, Vec3 packetVelocity, float friction, double packetHorizontal) {
        float slideMultiplier = friction * degreesToRadians();
        double keepXaxis = Math.sqrt(packetVelocity.x() * packetVelocity.x() + packetVelocity.z() * packetVelocity.z());

        double horizontalSpeed = motion.horizontalLength();
        // This is the squared cosine of the pitch in radians. At pitch 0 it is 1, so the added
        // gravity term is glideBase + glidePitchFactor. At 90 degrees it is 0, leaving glideBase
        // alone.
        double pitchFactor = MathHelper.square(Math.cos(slideMultiplier));
        motion = motion.offset(baseline(), packetHorizontal * (glideBase() + pitchFactor * glidePitchFactor()), noMotion());

        // While descending, part of the fall is turned into horizontal speed along the look
        // direction. Dividing by keepXaxis is guarded here and in the next two checks.
        if (motion.y() < baseline() && keepXaxis > floorValue()) {
            double horizontalBoost = motion.y() * diveFactor() * pitchFactor;
            motion = motion.offset(
                    packetVelocity.x() * horizontalBoost / keepXaxis,
                    horizontalBoost,
                    packetVelocity.z() * horizontalBoost / keepXaxis
            );
        }

        if (slideMultiplier < lowerBound() && keepXaxis > noMotion()) {
            double motionBoost = horizontalSpeed * -MathHelper.fastSin((double) slideMultiplier) * climbFactor();
            motion = motion.offset(
                    -packetVelocity.x() * motionBoost / keepXaxis,
                    motionBoost * climbBoost(),
                    -packetVelocity.z() * motionBoost / keepXaxis
            );
        }

        // Pulls horizontal motion toward the look direction at the speed measured before this
        // call, so steering keeps the earlier speed rather than adding to it.
        if (keepXaxis > baseline()) {
            double xDelta = ((packetVelocity.x() / keepXaxis) * horizontalSpeed - motion.x()) * steerFactorX();
            double zDelta = ((packetVelocity.z() / keepXaxis) * horizontalSpeed - motion.z()) * steerFactorZ();
            motion = motion.offset(xDelta, baseline(), zDelta);
        }

        return motion.scale(dragX(), dragY(), dragZ());
    }

    private void resetVelocityState(NodeState state, boolean hasTeleported) {
        state.fallDistance = restValue();
        if (state.evalContext != null) {
            state.evalContext.recordFallDistance(noMotion());
        }

        double centerX = MathHelper.clamp(state.motionX, minReset(), maxResetX());
        double centerZ = MathHelper.clamp(state.motionZ, minResetZ(), maxResetZ());

        double centerY = Math.max(state.motionY, minReset());

        boolean shouldSetOnGround = false;
        try (Scope ignored = EvalContext.enter(state)) {
            if (hasTeleported && state.evalContext != null) {
                state.evalContext.recordCheck(CollisionFlag.GROUND, BlockCollisionUtil.AT_FEET);
            }
            // Only a teleport can set this, and only when the block at the feet is not solid.
            boolean openBelow = hasTeleported && !BlockCollisionUtil.isSolid(blockAccess, blockView.getBlockIndex(state.blockX(), state.blockY(), state.blockZ()));
            shouldSetOnGround = openBelow;
        }
        // A low Y is raised to restValue only in that teleport case. Otherwise the Y clamp applies
        // only from below.
        if (centerY < floorValue()) {
            if (shouldSetOnGround) {
                centerY = restValue();
            }
        }

        if (state.evalContext != null) {
            // Records the velocity from before the clamps, because setVelocity runs after this.
            state.evalContext.recordReset(shouldSetOnGround, state.motionX, state.motionY, state.motionZ);
        }
        state.setVelocity(centerX, centerY, centerZ);
    }

    public static void moveWhile(NodeState state, Predicate condition) {
        applyPredicateMove(state, condition, defaultFactor(), null);
    }

    public static void moveWhile(NodeState state, Predicate condition, float speed) {
        applyPredicateMove(state, condition, speed, null);
    }

    // Movement simulation: path interpolation, jumping, edge back-off, world collision, bounce and friction.
    private static final String CLIMBABLE_NAME = climbableName();
    private static final String JUMP_KEY = jumpKey();
    private static final String FLY_TAG = flyTag();
    private static final String BLOCK_KEY = blockKey();

    /**
     * Drops from the state's tracked path each node it cannot reach: the node's point (where the
     * path puts the state, from its position) gives the state's box there; the node stays only if
     * the world border does not hold that box and the predicate accepts it as a shape. Each node
     * tested counts one step.
     */
    static void filterReachable(NodeState state, Predicate<BoundedShape> reachable, SmoothCursor border,
            StepCounter counter) {
        if (state.path == null) {
            return;
        }
        Vec3 here = new Vec3(state.posX, state.posY, state.posZ);
        state.path.retain(node -> {
            if (counter != null) {
                counter.step();
            }
            Vec3 point = node.colorAt(here);
            BoundingBox box = state.boxAt(point);
            if (border != null && border.collidesWith(state.posX, state.posZ, box)) {
                return false;
            }
            return reachable.test(new BoundedShape(null, point.x(), point.y(), point.z(), List.of(), List.of(),
                    box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(), List.of(), List.of(), 0,
                    null, List.of()));
        });
    }

    /**
     * Advances an entity along its interpolation stroke toward the tracked target,
     * taking the shifted origin only when the predicate accepts the box at that point.
     */
    public static void applyPredicateMove(NodeState entity, Predicate predicate, float speed, StepCounter counter) {
        Stroke stroke = entity.stroke;
        if (entity.state().tracksPaths()) {
            if (entryGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) {
                        break;
                    }
                }
            }
            Vec3 probe = new Vec3(entity.posX, entity.posY, entity.posZ).subtract(stroke.to());
            filter:{
                // The stroke is filtered only once the entity has drifted farther than
                // pathJumpDistance() from the target.
                if (probe.lengthSquared() > pathJumpDistance()) {
                    if (branchGuard() == 0) {
                        while (true) {
                            if (loopGuard() == 0) {
                                break;
                            }
                        }
                    }
                    stroke = stroke.filterByTracked(probe, (Predicate<Vec3>) point -> predicate.test(entity.boxAt(point)), counter);
                    if (branchGuard() != 0) break filter;
                }
                while (true) {
                    if (exitGuard() == 0) {
                        break;
                    }
                }
            }

            Path2 path = stroke.path().trimConsumed();
            Vec3 target = path.colorAt(stroke.from());
            entity.setPosition(target.x(), target.y(), target.z());
            // An empty path clears the stroke after the final position is set.
            if (!path.hasSegments()) {
                entity.stroke = null;
                return;
            }
            // The remaining path is split by speed and the size derived from the entity's
            // settings.
            entity.stroke = stroke.withPath(path.split(speed, Stroke.sizeOf(entity.state())), target, entity.yaw, entity.pitch);
            return;
        }

        // The fraction grows as steps falls; with steps 4 it is a quarter of fullScale(), and with
        // steps 1 it is fullScale() itself.
        double stepLength = fullScale() / stroke.count();
        Vec3 origin = stroke.from();
        Vec3 target = stroke.to();
        // The entity's offset from the target is replayed onto the origin; the shifted origin is
        // kept only if the predicate accepts the box there.
        Vec3 delta = new Vec3(entity.posX, entity.posY, entity.posZ).subtract(target);
        Vec3 candidate = origin.offset(delta.x(), delta.y(), delta.z());
        if (predicate.test(entity.boxAt(candidate))) {
            if (exitGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }
            origin = candidate;
        }

        double nx = MathHelper.lerp(stepLength, entity.posX, origin.x());
        double ny = MathHelper.lerp(stepLength, entity.posY, origin.y());
        double nz = MathHelper.lerp(stepLength, entity.posZ, origin.z());
        entity.setPosition(nx, ny, nz);
        Stroke next;

        // A stroke with one step left ends here, and the entity's stroke becomes null.
        if (stroke.count() > 1) {
            next = stroke.moveEnds(origin, new Vec3(nx, ny, nz), entity.yaw, entity.pitch);
        } else {
            next = null;
            if (loopGuard() != 0) {
                entity.stroke = next;
                return;
            }
        }

        while (true) {
            if (entryGuard() == 0) {
                break;
            }
        }

        entity.stroke = next;
    }

    /** Checks whether the slightly deflated box for the given pose is free of collisions. */
    private boolean canFitPose(NodeState entity, EntityPose pose) {
        try (Scope scope = EvalContext.enter(entity)) {
            // Deflating by boxMargin() keeps boxes that only touch neighbors from counting as
            // collisions.
            BoundingBox box = entity.boxForPose(pose).deflate(boxMargin());
            if (entity.evalContext != null) {
                entity.evalContext.tracePose(pose, entity.currentPose(), box);
            }
            return blockView.canStandIn(box);
        }
    }

    /** Computes a clamped speed multiplier from a base value and the attribute, or a default without modifiers. */
    public static float computeWalkSpeed(PlayerState owner, AttributeMap attributes) {
        if (!owner.hasModifiers()) {
            return defaultWalkSpeed();
        }
        float base = walkSpeedBase();
        float attr = (float)attributes.getValue(AttributeKeys.SPEED_EFFICIENCY);
        // The result is clamped to the range from speedMin() to unitFloat(); without modifiers the
        // default skips the attribute entirely.
        return MathHelper.clamp(scaleFactor() - (efficiencyScale() - base) * attr, speedMin(), unitFloat());
    }

    /** Computes the clamped sneak speed multiplier from its base value and the attribute. */
    private static float computeSneakSpeed(PlayerState owner, AttributeMap attributes) {
        if (!owner.hasModifiers()) {
            if (branchGuard() == 0) {
                while (true) {
                    if (entryGuard() == 0) break;
                }
            }
            return defaultSneakSpeed();
        }
        float base = sneakSpeedBase();
        float attr = (float)attributes.getValue(AttributeKeys.SPEED_EFFICIENCY);
        return MathHelper.clamp(scaleFactor() - (efficiencyScale() - base) * attr, speedMin(), unitFloat());
    }

    /**
     * Applies a jump: raises vertical velocity from jump strength, block factor and jump boost,
     * and adds a horizontal boost along the facing direction while sprinting.
     */
    private void applyFallDamage(NodeState entity, AttributeMap attributes, Map map) {
        Countdown countdown = (Countdown)map.get(jumpBoostKey());
        float bonus;
        boost:{
            if (countdown != null) {
                if (entryGuard() == 0) {
                    while (true) {
                        if (entryGuard() == 0) {
                            break;
                        }
                    }
                }
                // The amplifier is offset by unitFloat(), so the lowest amplifier still grants one
                // level of boost.
                bonus = (float) (boostPerLevel() * (countdown.limit() + unitFloat()));
            } else {
                bonus = noBoost();
                if (entryGuard() != 0) break boost;
            }
            while (true) {
                if (loopGuard() == 0) {
                    break;
                }
            }
        }
        float baseBonus = bonus;
        float damage = (float)attributes.getValue(AttributeKeys.JUMP_STRENGTH) * scaleFactor() * getBlockSpeedFactor(entity, CollisionFlag.JUMP) + baseBonus;
        // The negated test also lets NaN power through.
        if (!(damage <= minJumpPower())) {
            if (exitGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }
            trace:{
                if (entity.evalContext != null) {
                    if (entryGuard() == 0) {
                        while (true) {
                            if (exitGuard() == 0) {
                                break;
                            }
                        }
                    }
                    entity.evalContext.traceJump(entity.motionY, damage);
                    if (loopGuard() != 0) break trace;
                }
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }

            // Taking the max keeps a higher upward velocity the entity already had.
            entity.motionY = Math.max(damage, entity.motionY);
            if (entity.sprinting) {
                // The sprint boost points along the facing direction; both components are traced
                // separately.
                double dx = -entity.yawSin() * sprintBoostX();
                double dz = entity.yawCos() * sprintBoostZ();
                entity.motionX += dx;
                entity.motionZ += dz;
                if (entity.evalContext != null) {
                    entity.evalContext.traceBoost(0, dx);
                    entity.evalContext.traceBoost(zComponent(), dz);
                    if (branchGuard() != 0) return;
                }
            }
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
    }

    /** Returns the speed factor of the block at the entity's position, or of a probed block when it equals the full scale. */
    private float getBlockSpeedFactor(NodeState entity, CollisionFlag flag) {
        try (Scope scope = EvalContext.enter(entity)) {
            if (entity.evalContext != null) {
                entity.evalContext.traceLookup(flag, BlockCollisionUtil.SPEED);
            }
            float speed = blockAccess.speedFactor(blockView.getBlockIndex(entity.blockX(), entity.blockY(), entity.blockZ()));
            // The deeper probe is used only when the block at the entity's position reports
            // exactly fullScale().
            return speed == fullScale() ? blockAccess.speedFactor(applyMovement(entity, speedProbeDepth(), flag, BlockCollisionUtil.SPEED)) : speed;
        }
    }

    /** Adds the scaled input, rotated by the entity's yaw, to its velocity; long inputs are normalized first. */
    private static void applyRelativeInput(NodeState entity, float scale, float inputX, float inputY, float inputZ) {
        // Squares are summed in double so large float inputs do not lose precision.
        double lengthSquared = (double)inputX * (double)inputX + (double)inputY * (double)inputY + (double)inputZ * (double)inputZ;
        // Inputs inside the deadzone skip rotation and add the fixed helper values directly.
        if (lengthSquared < inputDeadzone()) {
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            double x = restValue();
            double y = neutralValue();
            double z = clearedValue();
            double yCopy = y;
            double xCopy = x;
            NodeState target = entity;
            if (target.evalContext != null) {
                if (loopGuard() == 0) {
                    while (true) {
                        if (loopGuard() == 0) {
                            break;
                        }
                    }
                }
                target.evalContext.traceInput(xCopy, yCopy, z);
            }
            target.addVelocity(xCopy, yCopy, z);
            return;
        }
        double dirX;
        double dirY;
        double dirZ;
        // Only inputs longer than the threshold are normalized. Each component falls back to a
        // fixed value when the length is too small to divide by, and shorter inputs are used as
        // given.
        if (lengthSquared > normalizeThreshold()) {
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }

            double sqrt = Math.sqrt(lengthSquared);
            dirX = sqrt < minInputLengthX() ? neutralValue() : inputX / sqrt;
            double dy;
            if (sqrt < minInputLength()) {
                if (exitGuard() == 0) {
                    while (true) {
                        if (entryGuard() == 0) {
                            break;
                        }
                    }
                }
                dy = clearedValue();
            } else {
                dy = inputY / sqrt;
            }
            dirY = dy;
            double dz;
            if (sqrt < minInputLength()) {
                if (exitGuard() == 0) {
                    while (true) {
                        if (entryGuard() == 0) {
                            break;
                        }
                    }
                }
                dz = clearedValue();
            } else {
                dz = inputZ / sqrt;
            }

            dirZ = dz;
        } else {
            dirX = inputX;
            dirY = inputY;
            dirZ = inputZ;
        }

        double scaledX = dirX * scale;
        double scaledY = dirY * scale;
        double scaledZ = dirZ * scale;
        float rotA = entity.yawSin();
        float rotB = entity.yawCos();
        // Yaw rotation of the scaled input. With yawSin 0 and yawCos 1 the x and z components pass
        // through unchanged.
        double worldZ = scaledZ * (double)rotB + scaledX * (double)rotA;
        double worldY = scaledY;
        double worldX = scaledX * (double)rotB - scaledZ * (double)rotA;
        NodeState target = entity;
        if (target.evalContext != null) {
            target.evalContext.traceInput(worldX, worldY, worldZ);
            if (branchGuard() != 0) {
                target.addVelocity(worldX, worldY, worldZ);
                return;
            }
        }
        while (true) {
            if (branchGuard() == 0) {
                break;
            }
        }

        target.addVelocity(worldX, worldY, worldZ);
    }

    /** Saves the starting state once, then collides with the world and runs the solver step with the horizontal displacement. */
    private void resolveMovement(NodeState entity, AttributeMap attributes, Map map, DirectionInput input, float forward, float strafe, World world) {
        double startX = entity.posX;
        double startZ = entity.posZ;
        // The starting state is saved only on the first call; later calls leave it untouched until
        // hasSavedPosition is cleared.
        if (!hasSavedPosition) {
            hasSavedPosition = true;
            savedX = entity.posX;
            savedY = entity.posY;
            savedZ = entity.posZ;
            savedFallDistance = entity.fallDistance;
            savedAge = entity.age;
            savedFlag = entity.trackedFlag;
            savedTicks = entity.pendingTicks;
        }

        collideWithWorld(entity, attributes, map, input.sneak(), forward, strafe, world);
        // The horizontal displacement actually achieved by the collision step is passed on as the
        // forward and strafe values.
        handleStepMovement(entity, input, attributes, map, (float)(entity.posX - startX), (float)(entity.posZ - startZ));
    }

    /** Runs the movement solver when the entity is on ground, not sneaking, not in liquid, has vertical input and a high enough block speed factor. */
    public void handleStepMovement(NodeState entity, DirectionInput inputCopy, AttributeMap attributes, Map map, float forward, float strafe) {
        DirectionInput input = inputCopy;
        NodeState ent = entity;
        // The solver runs only when age is not positive, the entity is on ground, not sneaking,
        // not in liquid, has vertical input and the block speed factor reaches
        // minStepSpeedFactor().
        if (ent.age > 0 || !ent.onGround || input.sneak() || ent.inLiquid || !input.hasVerticalInput() || !(getBlockSpeedFactor(ent, CollisionFlag.MOVEMENT) >= minStepSpeedFactor())) {
            return;
        }

        try (Scope scope = EvalContext.enter(entity)) {
            options.step(blockView, entity, input, attributes, (Countdown)map.get(stepEffectKey()), forward, strafe);
        }
    }

    /** Applies world collision, updates velocity, and stores the resulting offset. */
    private void collideWithWorld(NodeState entity, AttributeMap attributes, Map map, boolean jumping, float forward, float strafe, World world) {
        // noClip moves by the full velocity with no collision. It clears every collision flag, and
        // no friction is applied on this path.
        if (entity.noClip) {
            boolean firstFlag = false;
            boolean secondFlag = true;
            if (entity.evalContext != null) {
                entity.evalContext.traceMoveStart(entity.posX, entity.posY, entity.posZ, entity.motionX, entity.motionY, entity.motionZ, firstFlag, secondFlag);
            }

            entity.setPosition(entity.posX + entity.motionX, entity.posY + entity.motionY, entity.posZ + entity.motionZ);
            world.unload();
            entity.horizontalCollision = false;
            entity.verticalCollision = false;
            entity.verticalCollisionBelow = false;
            entity.minorHorizontalCollision = false;
        } else {
            float stepHeight = (float)attributes.getValue(AttributeKeys.STEP_HEIGHT);
            double moveX = entity.motionX;
            double moveY = entity.motionY;
            double moveZ = entity.motionZ;
            // Stuck multipliers act on one move only. The motion is scaled, then the multipliers
            // are reset and the velocity overwritten, so the next tick starts fresh.
            if (entity.stuckMultiplierX * entity.stuckMultiplierX + entity.stuckMultiplierY * entity.stuckMultiplierY + entity.stuckMultiplierZ * entity.stuckMultiplierZ > motionEpsilon()) {
                if (entity.evalContext != null) {
                    entity.evalContext.traceStuck(entity.stuckMultiplierX, entity.stuckMultiplierY, entity.stuckMultiplierZ);
                }

                moveX *= entity.stuckMultiplierX;
                moveY *= entity.stuckMultiplierY;
                moveZ *= entity.stuckMultiplierZ;
                double reset = neutralValue();
                entity.stuckMultiplierZ = reset;
                entity.stuckMultiplierY = reset;
                entity.stuckMultiplierX = reset;
                entity.setVelocity(clearedValue(), baseValue(), restValue());
            }

            // The flag named jumping here is whatever the caller passes; resolveMovement passes
            // input.sneak(). Edge back-off also needs the entity not flying and
            // hasClearanceBelow to pass.
            boolean canStep = !entity.flying && jumping && hasClearanceBelow(entity, stepHeight);
            if (entity.evalContext != null) {
                entity.evalContext.traceMoveStart(entity.posX, entity.posY, entity.posZ, moveX, moveY, moveZ, canStep, false);
            }

            // Back off from edges: shrink the horizontal motion step by step while the moved box would leave the ground.
            if (canStep && !(moveY > neutralValue())) {
                if (entity.evalContext != null) {
                    entity.evalContext.traceEdgeStart(moveX, moveZ);
                }

                double stepX = Math.signum(moveX) * edgeStep();
                double stepZ = Math.signum(moveZ) * edgeStepZ();
                int tracked = entity.evalContext != null ? 1 : 0;
                int countX = 0;
                int countZ = 0;
                boolean doneX = false;
                boolean doneZ = false;

                // countX grows only when an eval context is attached (tracked is 1 or 0), so
                // without tracing tryMoveAxis always gets a count of 0.
                for(; moveX != restValue() && this.tryMoveAxis(entity, 0, moveX, countX, stepHeight); countX += tracked) {
                    if (entity.evalContext != null) {
                        entity.evalContext.traceEdgeStep(0, moveX, countX);
                    }

                    // Once the remaining motion is within the threshold it is cleared and the axis
                    // is marked done. Otherwise it shrinks by one step of the same sign, so it can
                    // never flip direction.
                    if (Math.abs(moveX) <= edgeStepThreshold()) {
                        moveX = clearedValue();
                        doneX = true;
                        break;
                    }

                    moveX -= stepX;
                }

                for(; moveZ != baseValue() && this.tryMoveAxis(entity, zAxis(), moveZ, countZ, stepHeight); countZ += tracked) {
                    if (entity.evalContext != null) {
                        entity.evalContext.traceEdgeStep(zAxisIndex(), moveZ, countZ);
                    }

                    if (Math.abs(moveZ) <= edgeStep()) {
                        moveZ = baseValue();
                        doneZ = true;
                        break;
                    }

                    moveZ -= stepZ;
                }

                // The diagonal pass runs only after both single-axis passes and only while both
                // axes still have motion. It catches corners where each axis alone stays on ground
                // but the combined move does not.
                while (moveX != restValue() && moveZ != neutralValue() && this.tryMoveBox(entity, moveX, countX, moveZ, countZ, stepHeight)) {
                    if (entity.evalContext != null) {
                        entity.evalContext.traceEdgeStep(0, moveX, countX);
                    }

                    if (Math.abs(moveX) <= edgeStep()) {
                        moveX = baseValue();
                        doneX = true;
                    } else {
                        moveX -= stepX;
                        countX += tracked;
                    }

                    if (entity.evalContext != null) {
                        entity.evalContext.traceEdgeStep(zAxis(), moveZ, countZ);
                    }

                    if (Math.abs(moveZ) <= edgeStepThreshold()) {
                        moveZ = clearedValue();
                        doneZ = true;
                    } else {
                        moveZ -= stepZ;
                        countZ += tracked;
                    }
                }

                if (entity.evalContext != null) {
                    entity.evalContext.traceEdgeResult(countX, doneX, countZ, doneZ);
                }
            }

            BoundingBox box = entity.boundingBox();
            if (entity.evalContext != null) {
                entity.evalContext.traceCollideInput(moveX, moveY, moveZ);
            }

            if (entity.evalContext != null) {
                entity.evalContext.traceHorizontal(moveX, moveZ);
            }

            MoveListener listener = entity.evalContext == null ? null : new MoveListener();
            double[] offsets;
            try (Scope scope = EvalContext.enter(entity)) {
                offsets = blockView.moveWithStep(moveX, moveY, moveZ, box, stepHeight, entity.onGround, listener);
                if (entity.evalContext != null) {
                    entity.evalContext.traceCollision(listener, moveX, moveY, moveZ);
                }
            }

            double offsetLengthSq = MathHelper.lengthSquared(offsets[0], offsets[1], offsets[zComponent()]);
            // The offset is applied when it is not negligible, or when the requested motion and
            // the resulting offset differ by less than boxMargin() in squared length.
            boolean blocked = offsetLengthSq > motionEpsilon() || MathHelper.lengthSquared(moveX, moveY, moveZ) - offsetLengthSq < boxMargin();
            if (entity.evalContext != null) {
                entity.evalContext.traceCollideResult(moveX, moveY, moveZ, offsets, blocked);
            }

            if (blocked) {
                double previousFall = entity.fallDistance;
                boolean clipped;
                try (Scope scope = EvalContext.enter(entity)) {
                    clipped = false;
                    // Clipping is checked only with a nonzero fall distance and a long enough
                    // offset. The ray follows the offset direction but is capped at
                    // clipCheckDistance(), and a hit resets fall distance before the position
                    // moves.
                    if (previousFall != clearedValue() && offsetLengthSq >= normalizeThreshold()) {
                        double sqrt = Math.sqrt(offsetLengthSq);
                        double min = Math.min(sqrt, clipCheckDistance());
                        Vec3 origin = new Vec3(entity.posX, entity.posY, entity.posZ);
                        Vec3 goal = origin.offset(offsets[0] / sqrt * min, offsets[1] / sqrt * min, offsets[zAxisIndex()] / sqrt * min);
                        clipped = blockView.collidesWith(origin, goal);
                        if (clipped) {
                            entity.fallDistance = clearedValue();
                        }
                    }

                    if (entity.evalContext != null) {
                        entity.evalContext.traceClip(previousFall, offsetLengthSq, clipped);
                    }
                }

                Vec3 before = new Vec3(entity.posX, entity.posY, entity.posZ);
                entity.setPosition(entity.posX + offsets[0], entity.posY + offsets[1], entity.posZ + offsets[zComponent()]);
                world.unload();
                entity.onMoved(before, new Vec3(entity.posX, entity.posY, entity.posZ), new Vec3(moveX, moveY, moveZ));
            }

            // Horizontal changes use an approximate compare, but the vertical check below uses
            // exact inequality.
            boolean changedX = !MathHelper.approxEquals(moveX, offsets[0]);
            boolean changedZ = !MathHelper.approxEquals(moveZ, offsets[zAxis()]);
            entity.horizontalCollision = changedX || changedZ;
            // Taken from the requested vertical motion, so the reflect branch below only reacts to
            // a vertical collision when there was vertical motion to begin with.
            int verticalFlag = Math.abs(moveY) > neutralValue() ? 1 : 0;
            entity.verticalCollision = moveY != offsets[1];
            if (entity.evalContext != null) {
                entity.evalContext.traceAxisCollision(1, entity.verticalCollision);
                entity.evalContext.traceAxisCollision(0, changedX);
                entity.evalContext.traceAxisCollision(zFlagAxis(), changedZ);
                if (entity.verticalCollision) {
                    entity.evalContext.traceVerticalCollision(moveY);
                }
            }

            entity.verticalCollisionBelow = entity.verticalCollision && moveY < baseValue();
            // onGround is overwritten on every non-noClip move and is true only after a collision
            // while moving downward.
            entity.onGround = entity.verticalCollisionBelow;
            this.resolveStep(entity, offsets);
            entity.minorHorizontalCollision = false;
            if (entity.horizontalCollision) {
                float yaw = entity.rotation(ControlSlot.YAW);
                double cos = VectorMath.cosDeg(yaw);
                double sin = VectorMath.sinDeg(yaw);
                double rx = VectorMath.crossRotate(cos, sin, forward, strafe);
                double ry = VectorMath.dotRotate(cos, sin, forward, strafe);
                entity.minorHorizontalCollision = VectorMath.isWithinAngle(rx, ry, offsets[0], offsets[zAxis()]);
                if (entity.evalContext != null) {
                    entity.evalContext.traceMinorCollision(rx, ry, offsets[0], offsets[zAxisIndex()], entity.minorHorizontalCollision);
                }
            }

            if (!entity.skipMoveEffects) {
                EntityMover2.moveEntity(entity, world);
            }

            entity.handleFall(offsets[1]);
            // There are two collision responses. The reflect mode bounces blocked axes via
            // applyDirectionalMotion; the other mode zeroes blocked horizontal axes and applies
            // block bounciness vertically.
            if (this.collisionState.reflectsCollisions()) {
                if (verticalFlag != 0 && entity.verticalCollision || entity.horizontalCollision) {
                    this.applyDirectionalMotion(entity, attributes, map, jumping, changedX, changedZ, offsets[1]);
                }
            } else {
                EvalContext ctx = entity.evalContext;
                if (changedX) {
                    entity.motionX = clearedValue();
                    if (ctx != null) {
                        ctx.traceVelocityReset(0, baseValue());
                    }
                }

                if (changedZ) {
                    entity.motionZ = restValue();
                    if (ctx != null) {
                        ctx.traceVelocityReset(zAxisIndex(), clearedValue());
                    }
                }

                if (entity.verticalCollision) {
                    float stepSpeed;
                    boolean stopped;
                    try (Scope scope = EvalContext.enter(entity)) {
                        stepSpeed = this.blockAccess.bounciness(this.applyMovement(entity, bounceProbeDepth(), CollisionFlag.MOVEMENT, BlockCollisionUtil.BOUNCE));
                        // Bounce is cancelled either when the probed block's bounciness equals
                        // noBoost() or when the jumping flag is set.
                        stopped = stepSpeed == noBoost() || jumping;
                    }

                    if (ctx != null && !stopped) {
                        ctx.traceVerticalVelocity(entity.motionY);
                    }

                    if (ctx != null && stopped) {
                        ctx.traceVelocityScale(1, neutralValue());
                    } else if (ctx != null && entity.motionY < clearedValue()) {
                        ctx.traceVelocityScale(1, -(double)stepSpeed);
                    }

                    entity.motionY = applyDrag(entity.motionY, stopped, stepSpeed);
                }
            }

            // Friction is applied after the collision response, so it also scales velocity that
            // was just reflected; flying and gliding skip it.
            if (!entity.flying && !entity.fallFlying) {
                AttributeMap attrCopy = attributes;
                NodeState entityCopy = entity;
                float friction = computeBlockFriction(entityCopy, attrCopy);
                if (entityCopy.evalContext != null && friction != unitFloat()) {
                    entityCopy.evalContext.traceVelocityScale(0, friction);
                    entityCopy.evalContext.traceVelocityScale(zAxis(), friction);
                }

                entityCopy.motionX *= (double)friction;
                entityCopy.motionZ *= (double)friction;
            }
        }
    }

    /** Computes horizontal block friction using the block under the entity's feet. */
    private float computeBlockFriction(NodeState entity, AttributeMap attributes) {
        float result;
        try (Scope scope = EvalContext.enter(entity)) {
            if (entity.evalContext != null) {
                entity.evalContext.traceLookup(CollisionFlag.MOVEMENT, BlockCollisionUtil.FRICTION);
            }
            int index = blockView.getBlockIndex(entity.blockX(), entity.blockY(), entity.blockZ());
            result = blockAccess.friction(index);
            if (BlockCollisionUtil.probeBelow(blockAccess, index)) {
                result = blockAccess.friction(applyMovement(entity, frictionProbeDepth(), CollisionFlag.MOVEMENT, BlockCollisionUtil.FRICTION_BELOW));
            }
        }

        // The movement efficiency attribute moves the result from the block's friction toward
        // fullFriction(): at 0 it is the block's value, at 1 it is fullFriction().
        return MathHelper.lerp((float)attributes.getValue(AttributeKeys.MOVEMENT_EFFICIENCY), result, fullFriction());
    }

    /** Reflects horizontal velocity on blocked axes and resolves the vertical response to a collision, including bounce. */
    private void applyDirectionalMotion(NodeState entity, AttributeMap attributes, Map map, boolean jumping, boolean negateX, boolean negateZ, double step) {
        // While the jumping flag is set, rebound uses baseValue() instead of the REBOUND
        // attribute.
        double factor = jumping ? baseValue() : attributes.getValue(AttributeKeys.REBOUND);
        double startX = entity.motionX;
        double startY = entity.motionY;
        double startZ = entity.motionZ;
        // Only axes that actually collided are negated and scaled; the others keep their velocity.
        double newX = negateX ? -startX * factor : startX;
        double newZ = negateZ ? -startZ * factor : startZ;
        EvalContext ctx = entity.evalContext;
        if (ctx != null && negateX) {
            ctx.traceVelocityScale(0, -factor);
        }

        if (ctx != null && negateZ) {
            ctx.traceVelocityScale(zAxis(), -factor);
        }

        // Without a vertical collision, vertical velocity is left unchanged.
        if (!entity.verticalCollision) {
            entity.setVelocity(newX, startY, newZ);
        } else {
            if (entity.verticalCollisionBelow) {
                Map mapCopy = map;
                AttributeMap attrCopy = attributes;
                NodeState entityCopy = entity;
                double limit = entityCopy.ignoreBounceLimit ? neutralValue() : attrCopy.getValue(AttributeKeys.BOUNCE_LIMIT);
                // The fall cap applies only while not rising and when the map holds the cap key,
                // and it can only lower the limit.
                double clampedLimit = entityCopy.motionY <= clearedValue() && mapCopy.containsKey(fallCapKey()) ? Math.min(limit, fallCapLimit()) : limit;
                boolean flagValue = this.collisionState.strictBounceCheck();
                if (ctx != null) {
                    ctx.traceBounceCheck(startY, clampedLimit, flagValue);
                }

                double extra;
                bounceCheck:{
                    extra = neutralValue();
                    // In strict mode an impact exactly at the limit does not bounce; otherwise it
                    // does.
                    if (flagValue) {
                        if (-startY <= clampedLimit) {
                            break bounceCheck;
                        }
                    } else if (-startY < clampedLimit) {
                        break bounceCheck;
                    }

                    // The bounce block is probed only when not jumping. A block with the tag adds
                    // nothing, and any other block gives at least the rebound factor.
                    if (!jumping) {
                        int index;
                        try (Scope scope = EvalContext.enter(entity)) {
                            index = this.applyMovement(entity, landingProbeDepth(), CollisionFlag.MOVEMENT, BlockCollisionUtil.BOUNCE);
                        }

                        if (!this.blockAccess.hasProperty(index, bounceBlockTag())) {
                            extra = Math.max(factor, this.blockAccess.bounciness(index));
                        }
                    }
                }

                // When landing, the factor is replaced, so an impact below the limit leaves extra
                // at neutralValue().
                factor = extra;
            }

            double newY;
            if (factor > restValue()) {
                Map mapCopy = map;
                AttributeMap attrCopy = attributes;
                NodeState entityCopy = entity;
                double limit = entityCopy.ignoreBounceLimit ? neutralValue() : attrCopy.getValue(AttributeKeys.BOUNCE_LIMIT);
                // The limit is recomputed here because this branch also covers ceiling hits, where
                // the landing block above was not run.
                double clampedLimit = entityCopy.motionY <= clearedValue() && mapCopy.containsKey(fallCapKey()) ? Math.min(limit, fallCapLimit()) : limit;
                float base = bounceSpeedBase();
                float attr = (float)attributes.getValue(AttributeKeys.SPEED_EFFICIENCY);
                float speed = MathHelper.clamp(fullFriction() - (unitFloat() - base) * attr, noBoost(), efficiencyScale());
                if (ctx != null) {
                    ctx.traceBounce(factor, clampedLimit, speed);
                }

                newY = EvalContext.bounceVelocity(startY, step, factor, clampedLimit, speed);
            } else {
                if (ctx != null) {
                    ctx.traceBounceFallback(clearedValue(), normalizeThreshold(), factor);
                }

                // Fallback when the factor is not positive: the vertical velocity is rebuilt from
                // the start velocity, scaled by fullScale() and the factor.
                newY = (restValue() - startY) * fullScale() * factor;
            }

            entity.setVelocity(newX, newY, newZ);
        }
    }

    /** Returns the vertical velocity after a vertical collision: scaled when damped, otherwise reflected by the factor while falling. */
    static double applyDrag(double velocity, boolean damp, float drag) {
        // Damped collisions scale the velocity. Otherwise only downward velocity is reflected by
        // the drag factor; upward velocity passes through unchanged.
        if (damp) {
            if (exitGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }
            return velocity * neutralValue();
        } else {
            double result;
            if (velocity < clearedValue()) {
                if (loopGuard() == 0) {
                    while (true) {
                        if (loopGuard() == 0) {
                            break;
                        }
                    }
                }
                result = -velocity * drag;
            } else {
                result = velocity;
            }

            return result;
        }
    }

    /** Returns whether the entity is on ground, or has fallen less than the given height and its lowered box would hit something. */
    private boolean hasClearanceBelow(NodeState entity, float minHeight) {
        // Being on ground always counts as clearance.
        if (entity.onGround) {
            return true;
        }
        if (entity.evalContext != null) {
            entity.evalContext.traceFallCheck((float) entity.fallDistance, minHeight);
        }
        // Once fall distance reaches minHeight, the entity gets no clearance.
        if (!(entity.fallDistance < minHeight)) {
            return false;
        }
        try (Scope scope = EvalContext.enter(entity)) {
            double deltaX = restValue();
            double deltaZ = neutralValue();
            double deltaY = minHeight - entity.fallDistance;
            // The box is lowered by the remaining height minHeight minus fallDistance. The method
            // returns true only when canStandIn rejects that lowered box.
            boolean blocked = this.blockView.canStandIn(this.offsetBox(entity.boundingBox(), deltaY, deltaX, deltaZ));
            if (entity.evalContext != null) {
                entity.evalContext.traceClearance(minHeight, blocked);
            }
            return !blocked;
        }
    }

    private static final String FIRST_TEXT = linkedString0();
    private static final String SECOND_TEXT = linkedString1();
    private static final String THIRD_TEXT = linkedString2();
    private static final float LOCAL_FLAG_SWIMMING = linkedFloat6();

    private boolean tryMoveAxis(NodeState bz, int i, double d, int i2, float f) {
        this.blockView.getStats().addP(1);
        try (Scope linkedResource = EvalContext.enter(bz)) {
            boolean flag = i == 0 ? this.blockView.canStandIn(offsetBox(bz.getBounds(), f, d, linkedDouble12())) : this.blockView.canStandIn(offsetBox(bz.getBounds(), f, linkedDouble10(), d));
            if (bz.evalContext != null) {
                bz.evalContext.recordAxisMove(i, i2, f, flag);
            }
            return flag;
        }
    }

    private boolean tryMoveBox(NodeState bz, double d, int i, double d2, int i2, float f) {
        this.blockView.getStats().addP(1);
        try (Scope linkedResource = EvalContext.enter(bz)) {
            boolean flag = this.blockView.canStandIn(offsetBox(bz.getBounds(), f, d, d2));
            if (bz.evalContext != null) {
                bz.evalContext.recordBoxMove(i, i2, f, flag);
            }
            return flag;
        }
    }

    static BoundingBox offsetBox(BoundingBox bb, double d, double d2, double d3) {
        return new BoundingBox(bb.minX() + linkedDouble156() + d2, bb.minY() - d - linkedDouble111(), bb.minZ() + linkedDouble163() + d3, bb.maxX() - linkedDouble127() + d2, bb.minY(), bb.maxZ() - linkedDouble156() + d3);
    }

    private void resolveStep(NodeState bz, double[] dArr) {
        if (bz.stepEligible) {
            if (linkedInt28() == 0) {
                while (true) {
                    if (linkedInt29() == 0) {
                        break;
                    }
                }
            }
            BoundingBox bb = bz.getBounds();
            BoundingBox boundingBox = new BoundingBox(bb.minX(), bb.minY() - linkedDouble40(), bb.minZ(), bb.maxX(), bb.minY(), bb.maxZ());
            boolean flag = testBox(bz, boundingBox, false);
            afterStore: {
                beforeLoop: {
                    beforeStore: {
                        if (!flag) {
                            if (!bz.stepping) {
                                flag = testBox(bz, boundingBox.translate(-dArr[0], linkedDouble12(), -dArr[linkedInt38()]), true);
                                bz.stepped = flag;
                                if (linkedInt26() != 0) {
                                    break afterStore;
                                }
                                break beforeLoop;
                            }
                            if (linkedInt26() != 0) {
                                break beforeStore;
                            }
                        }
                        while (true) {
                            if (linkedInt27() == 0) {
                                break;
                            }
                        }
                    }
                    bz.stepped = flag;
                }
                while (true) {
                    if (linkedInt29() == 0) {
                        break;
                    }
                }
            }
            boolean z;
            decided: {
                if (!flag) {
                    if (linkedInt27() == 0) {
                        while (true) {
                            if (linkedInt26() == 0) {
                                break;
                            }
                        }
                    }
                    z = true;
                } else {
                    z = false;
                    if (linkedInt28() != 0) {
                        break decided;
                    }
                }
                while (true) {
                    if (linkedInt28() == 0) {
                        break;
                    }
                }
            }
            bz.stepping = z;
        } else {
            bz.stepping = false;
            bz.stepped = false;
            if (linkedInt29() != 0) {
                return;
            }
        }
        while (true) {
            if (linkedInt28() == 0) {
                break;
            }
        }
    }

    private boolean testBox(NodeState bz, BoundingBox boundingBox, boolean in) {
        try (Scope linkedResource = EvalContext.enter(bz)) {
            if (bz.evalContext != null) {
                bz.evalContext.recordCollision(boundingBox, in);
            }
            ShapeSink shapeSink = new ShapeSink(bz);
            this.blockView.visitCollisions(boundingBox, shapeSink);
            if (shapeSink.found) {
                bz.savedX = shapeSink.hitX;
                bz.savedY = shapeSink.hitY;
                bz.savedZ = shapeSink.hitZ;
            }
            return shapeSink.found;
        }
    }

    private static int compareDelta(int i, int i2, int i3, int i4, int i5, int i6) {
        if (i != i4) {
            if (linkedInt26() == 0) {
                while (true) {
                    if (linkedInt28() == 0) {
                        break;
                    }
                }
            }
            return i - i4;
        }
        int i7;
        if (i2 != i5) {
            if (linkedInt26() == 0) {
                while (true) {
                    if (linkedInt27() == 0) {
                        break;
                    }
                }
            }
            i7 = i2 - i5;
        } else {
            i7 = i3 - i6;
            if (linkedInt29() != 0) {
                return i7;
            }
        }
        while (true) {
            if (linkedInt28() == 0) {
                break;
            }
        }
        return i7;
    }

    private PackedState computeMoveState(NodeState bz, float f) {
        boolean z = bz.stepped;
        boolean z2 = false;
        if (z) {
            if (linkedInt29() == 0) {
                while (true) {
                    if (linkedInt26() == 0) {
                        break;
                    }
                }
            }
            if (canStepUp(bz, f)) {
                if (linkedInt28() == 0) {
                    while (true) {
                        if (linkedInt27() == 0) {
                            break;
                        }
                    }
                }
                z2 = true;
            }
        }
        boolean z3 = z2;
        return new PackedState(z ? bz.savedX : MathHelper.floorToInt(bz.posX), z3 ? bz.savedY : MathHelper.floorToInt(bz.posY - f), z ? bz.savedZ : MathHelper.floorToInt(bz.posZ), z, z3);
    }

    private int applyMovement(NodeState bz, float f, CollisionFlag collisionFlag, BlockCollisionUtil dd) {
        PackedState computeMoveState = computeMoveState(bz, f);
        EvalContext linkedSymbols = bz.evalContext;
        if (linkedSymbols != null) {
            if (linkedInt29() == 0) {
                while (true) {
                    if (linkedInt28() == 0) {
                        break;
                    }
                }
            }
            Vector v1operand;
            firstDone: {
                if (computeMoveState.reversed()) {
                    if (linkedInt29() == 0) {
                        while (true) {
                            if (linkedInt26() == 0) {
                                break;
                            }
                        }
                    }
                    v1operand = Vector.of((double) computeMoveState.startIndex());
                } else {
                    v1operand = linkedSymbols.term(collisionFlag, 0);
                    if (linkedInt27() != 0) {
                        break firstDone;
                    }
                }
                while (true) {
                    if (linkedInt29() == 0) {
                        break;
                    }
                }
            }
            Vector v2operand;
            secondDone: {
                if (computeMoveState.complete()) {
                    v2operand = Vector.of((double) computeMoveState.endIndex());
                } else {
                    v2operand = Vector.multiply(linkedSymbols.term(collisionFlag, 1), f);
                    if (linkedInt28() != 0) {
                        break secondDone;
                    }
                }
                while (true) {
                    if (linkedInt26() == 0) {
                        break;
                    }
                }
            }
            Vector v3operand;
            thirdDone: {
                if (computeMoveState.reversed()) {
                    v3operand = Vector.of((double) computeMoveState.stepCount());
                } else {
                    v3operand = linkedSymbols.term(collisionFlag, linkedInt38());
                    if (linkedInt26() != 0) {
                        break thirdDone;
                    }
                }
                while (true) {
                    if (linkedInt29() == 0) {
                        break;
                    }
                }
            }
            linkedSymbols.clip(v1operand, v2operand, v3operand, dd);
            if (linkedInt27() != 0) {
                return this.blockView.getBlockIndex(computeMoveState.startIndex(), computeMoveState.endIndex(), computeMoveState.stepCount());
            }
        }
        while (true) {
            if (linkedInt28() == 0) {
                break;
            }
        }
        return this.blockView.getBlockIndex(computeMoveState.startIndex(), computeMoveState.endIndex(), computeMoveState.stepCount());
    }

    private boolean canStepUp(NodeState bz, float f) {
        if (!(f > linkedFloat164())) {
            if (linkedInt26() == 0) {
                while (true) {
                    if (linkedInt27() == 0) {
                        return true;
                    }
                }
            }
            return true;
        }
        clipped: {
            if (bz.evalContext != null) {
                if (linkedInt28() == 0) {
                    while (true) {
                        if (linkedInt28() == 0) {
                            break;
                        }
                    }
                }
                bz.evalContext.clip(Vector.of((double) bz.savedX), Vector.of((double) bz.savedY), Vector.of((double) bz.savedZ), BlockCollisionUtil.FULL);
                if (linkedInt29() != 0) {
                    break clipped;
                }
            }
            while (true) {
                if (linkedInt29() == 0) {
                    break;
                }
            }
        }
        int blockIndex = this.blockView.getBlockIndex(bz.savedX, bz.savedY, bz.savedZ);
        matched: {
            lowCheckDone: {
                if (f <= linkedDouble90()) {
                    if (linkedInt26() == 0) {
                        while (true) {
                            if (linkedInt29() == 0) {
                                break;
                            }
                        }
                    }
                    if (this.blockAccess.matches(blockIndex, linkedInt165())) {
                        break matched;
                    }
                    if (linkedInt26() != 0) {
                        break lowCheckDone;
                    }
                }
                while (true) {
                    if (linkedInt28() == 0) {
                        break;
                    }
                }
            }
            if (!this.blockAccess.matches(blockIndex, linkedInt166())) {
                if (!this.blockAccess.matches(blockIndex, linkedInt167())) {
                    return false;
                }
                if (linkedInt26() != 0) {
                    return true;
                }
            }
        }
        while (true) {
            if (linkedInt28() == 0) {
                break;
            }
        }
        return true;
    }

    private static String linkedString0() {
        LinkGuard linked = LinkGuard.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(0,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", -2107852674), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle stringConstantHandle() {
        LinkGuard linked = LinkGuard.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkGuard.keep(1, null, LinkGuard.failure(error));
            } catch (LinkageError error) {
                linked = LinkGuard.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringDecoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1() {
        LinkGuard linked = LinkGuard.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(2,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", -1528300491), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedString2() {
        LinkGuard linked = LinkGuard.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(3,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", 1413796403), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedString3() {
        LinkGuard linked = LinkGuard.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(4,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", 1062748384), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static double linkedDouble4() {
        LinkGuard linked = LinkGuard.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(5,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 1048452722853967460L,
                        -1201708734), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(5, null, error);
            }
        }
        return (double) linked.get();
    }

    private static MethodHandle valueConstantHandle() {
        LinkGuard linked = LinkGuard.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(6, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", valueDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkGuard.keep(6, null, LinkGuard.failure(error));
            } catch (LinkageError error) {
                linked = LinkGuard.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType valueDecoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String linkedString5() {
        LinkGuard linked = LinkGuard.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(7,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", -2028608160), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static float linkedFloat6() {
        LinkGuard linked = LinkGuard.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(8,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", float.class, -2727843479829678021L,
                        1406637744), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(8, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double linkedDouble7() {
        LinkGuard linked = LinkGuard.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(9,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -5586246123781018445L,
                        -409085566), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble8() {
        LinkGuard linked = LinkGuard.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(10,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 288047950972815490L,
                        2080112905), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(10, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble9() {
        LinkGuard linked = LinkGuard.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(11,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 7707725857158120946L,
                        -1454573197), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(11, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble10() {
        LinkGuard linked = LinkGuard.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(12,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -5449262901121180280L,
                        795476337), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(12, null, error);
            }
        }
        return (double) linked.get();
    }

    private static float linkedFloat11() {
        LinkGuard linked = LinkGuard.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(13,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", float.class, -265297508762632998L,
                        -791175578), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(13, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double linkedDouble12() {
        LinkGuard linked = LinkGuard.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(14,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 7014588195540678796L,
                        -154508353), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(14, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble13() {
        LinkGuard linked = LinkGuard.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(15,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -8650801200304389413L,
                        -1114020480), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(15, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble14() {
        LinkGuard linked = LinkGuard.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(16,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 7429364551401214543L,
                        2022845979), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(16, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble15() {
        LinkGuard linked = LinkGuard.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(17,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -1555250567756891437L,
                        -185916169), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(17, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble16() {
        LinkGuard linked = LinkGuard.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(18,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 613761617210146461L,
                        -565617001), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(18, null, error);
            }
        }
        return (double) linked.get();
    }

    private static String linkedString17() {
        LinkGuard linked = LinkGuard.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(19,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", -1828523122), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    private static double linkedDouble18() {
        LinkGuard linked = LinkGuard.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(20,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -7231877487152392699L,
                        -1531598866), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(20, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble19() {
        LinkGuard linked = LinkGuard.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(21,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -8728749816971747996L,
                        794895596), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(21, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble20() {
        LinkGuard linked = LinkGuard.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(22,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, -3453716713837850960L,
                        -380041643), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(22, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble21() {
        LinkGuard linked = LinkGuard.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(23,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 3022089149325931340L,
                        -182679099), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(23, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double linkedDouble22() {
        LinkGuard linked = LinkGuard.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(24,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", double.class, 8568557786131009436L,
                        -971246220), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(24, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int linkedInt23() {
        LinkGuard linked = LinkGuard.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(25,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", int.class, -5215675591722529997L,
                        -868069626), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(25, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedInt24() {
        LinkGuard linked = LinkGuard.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(26,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", int.class, 8775730892167515059L,
                        -1596256873), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(26, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String linkedString25() {
        LinkGuard linked = LinkGuard.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(27,
                        LinkGuard.constant(stringConstantHandle(), MethodHandles.lookup(), "", String.class,
                        "", -2079919070), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int linkedInt26() {
        LinkGuard linked = LinkGuard.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(28,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", int.class, 7636015951547947334L,
                        2036220858), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(28, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedInt27() {
        LinkGuard linked = LinkGuard.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkGuard.keep(29,
                        LinkGuard.constant(valueConstantHandle(), MethodHandles.lookup(), "", int.class, -617360507244527330L,
                        389144076), null);
            } catch (LinkageError error) {
                linked = LinkGuard.keep(29, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedInt28() {
        int key = 30;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", int.class,
                    -3050420858502541449L, -648942536), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (int) cell.get();
    }

    private static int linkedInt29() {
        int key = 31;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", int.class,
                    -5597374336958191766L, -772082742), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (int) cell.get();
    }

    private static float floatConstant30() {
        int key = 32;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -5741758453380580379L, 2080112905), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static double doubleConstant31() {
        int key = 33;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    -5020510657915106430L, -1274997857), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant32() {
        int key = 34;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    -1866624807780165900L, -1916418728), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant33() {
        int key = 35;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    5658452359021135666L, -370700520), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant34() {
        int key = 36;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    -5792795507567508252L, -1103746343), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static int intConstant35() {
        int key = 37;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", int.class,
                    1379217863309463625L, 828679895), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (int) cell.get();
    }

    private static int intConstant36() {
        int key = 38;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", int.class,
                    5748485877140199150L, -162507027), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (int) cell.get();
    }

    private static int intConstant37() {
        int key = 39;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", int.class,
                    -6974275253390032015L, 791485155), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (int) cell.get();
    }

    private static int linkedInt38() {
        int key = 40;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", int.class,
                    7134459772250138474L, -1360617849), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (int) cell.get();
    }

    private static double doubleConstant39() {
        int key = 41;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    -6863364974377635649L, 1206724233), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double linkedDouble40() {
        int key = 42;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    8517963418415289057L, -1686634177), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant41() {
        int key = 43;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    -4498169880088670426L, -2075001219), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant42() {
        int key = 44;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    -6323555477583297407L, 1035116946), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant43() {
        int key = 45;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    4466366381723722651L, 2016883238), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant44() {
        int key = 46;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    -7661931959956650460L, -2129295817), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static float floatConstant45() {
        int key = 47;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    8319373528172658902L, -154508353), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static int intConstant46() {
        int key = 48;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", int.class,
                    7517483690045813539L, -1256904295), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (int) cell.get();
    }

    private static float floatConstant47() {
        int key = 49;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    3708485911627256495L, -551346764), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant48() {
        int key = 50;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -1532883327330995399L, 389144076), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static int intConstant49() {
        int key = 51;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", int.class,
                    -7941812894150370421L, 1153885645), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (int) cell.get();
    }

    private static float floatConstant50() {
        int key = 52;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -454705949636573180L, -1393110112), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant51() {
        int key = 53;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    6946538193631470127L, 1667582369), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant52() {
        int key = 54;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    6929931456717937908L, -480064319), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static int intConstant53() {
        int key = 55;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", int.class,
                    -8649070431286019320L, 768744774), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (int) cell.get();
    }

    private static double doubleConstant54() {
        int key = 56;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    -6997356018251573657L, 567110900), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant55() {
        int key = 57;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    2915384530221298269L, 688176039), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static float floatConstant56() {
        int key = 58;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -5605066831699648001L, 1916965668), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant57() {
        int key = 59;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -4245703930207484386L, 1703193646), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant58() {
        int key = 60;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -7149345069430217341L, 1229174275), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant59() {
        int key = 61;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -32890924879295095L, -256726248), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant60() {
        int key = 62;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    5855088061135093007L, -236759076), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant61() {
        int key = 63;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -8140577160873437909L, -195817156), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant62() {
        int key = 64;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    1257487338306525129L, 1170021878), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static double doubleConstant63() {
        int key = 65;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    5307088254205872202L, -1402402331), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static float floatConstant64() {
        int key = 66;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -3720348118439990937L, 685448602), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant65() {
        int key = 67;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -7693327290907946292L, -100749322), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static int intConstant66() {
        int key = 68;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", int.class,
                    -4189807677577980755L, 614383106), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (int) cell.get();
    }

    private static double doubleConstant67() {
        int key = 69;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    -6358171654478852142L, 549622770), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant68() {
        int key = 70;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    3693729371812140691L, 1276106357), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant69() {
        int key = 71;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    3058870627163070539L, -555751636), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static int intConstant70() {
        int key = 72;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", int.class,
                    -698387631888755254L, -1294543218), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (int) cell.get();
    }

    private static String stringConstant71() {
        int key = 73;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    stringHandle(), MethodHandles.lookup(), "", String.class,
                    "", -1655870603), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (String) cell.get();
    }

    private static double doubleConstant72() {
        int key = 74;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    966261590001335207L, -575333706), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant73() {
        int key = 75;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    3512027297770257776L, -513317341), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant74() {
        int key = 76;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    -5066547965729730781L, 2122045034), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static double doubleConstant75() {
        int key = 77;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", double.class,
                    3506508209868601860L, 1070660816), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (double) cell.get();
    }

    private static float floatConstant76() {
        int key = 78;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -5963485831416027609L, -495217087), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant77() {
        int key = 79;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    -3640749806135951908L, -2105380725), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant78() {
        int key = 80;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    8928446965608423925L, 273151627), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    private static float floatConstant79() {
        int key = 81;
        LinkageCell cell = LinkageCell.cells.get(key);
        try {
            if (cell == null) cell = LinkageCell.keep(key, LinkageCell.constant(
                    primitiveHandle(), MethodHandles.lookup(), "", float.class,
                    854956077127347013L, -775552927), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(key, null, error);
        }
        return (float) cell.get();
    }

    /*
     * Lazily resolved constants. Each accessor resolves its slot on first use and keeps the
     * value, or the {@link LinkageError} raised while resolving it, in that slot.
     */
    private static float floatConstant80() {
        var cell = LinkageCell.cells.get(82);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(82, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, 6530280391333049149L, -506138075), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(82, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant81() {
        var cell = LinkageCell.cells.get(83);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(83, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -2483816040013511022L, 714929568), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(83, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double doubleConstant82() {
        var cell = LinkageCell.cells.get(84);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(84, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 4606050312977293655L, -1679173872), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(84, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant83() {
        var cell = LinkageCell.cells.get(85);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(85, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -7490208409954683614L, 1121442683), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(85, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant84() {
        var cell = LinkageCell.cells.get(86);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(86, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -4270485148490047946L, -1073497506), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(86, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant85() {
        var cell = LinkageCell.cells.get(87);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(87, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 3407662973451541835L, -1008860425), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(87, null, error);
            }
        }
        return (double) cell.get();
    }

    private static float floatConstant86() {
        var cell = LinkageCell.cells.get(88);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(88, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -3887498099317333227L, -961106063), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(88, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double doubleConstant87() {
        var cell = LinkageCell.cells.get(89);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(89, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 3759327150124119487L, 2084285976), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(89, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant88() {
        var cell = LinkageCell.cells.get(90);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(90, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -5232950604283642269L, 2132571169), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(90, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant89() {
        var cell = LinkageCell.cells.get(91);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(91, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 8177604760996737600L, 1676868241), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(91, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double linkedDouble90() {
        var cell = LinkageCell.cells.get(92);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(92, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 7573962132341753200L, -1821999517), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(92, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant91() {
        var cell = LinkageCell.cells.get(93);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(93, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 1657552779229505744L, -270195303), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(93, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant92() {
        var cell = LinkageCell.cells.get(94);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(94, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -5619856994598844901L, 1200153391), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(94, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant93() {
        var cell = LinkageCell.cells.get(95);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(95, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -6782110628186641787L, -148914059), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(95, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant94() {
        var cell = LinkageCell.cells.get(96);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(96, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 7491168887985999710L, -2005977939), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(96, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant95() {
        var cell = LinkageCell.cells.get(97);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(97, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -785312314473669853L, 1128219461), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(97, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant96() {
        var cell = LinkageCell.cells.get(98);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(98, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -3203065608026624089L, 1805104225), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(98, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant97() {
        var cell = LinkageCell.cells.get(99);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(99, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -359101307450278572L, 223156298), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(99, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant98() {
        var cell = LinkageCell.cells.get(100);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(100, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -6429120698193192867L, 1382742309), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(100, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant99() {
        var cell = LinkageCell.cells.get(101);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(101, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 6742729780939214776L, 520993836), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(101, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant100() {
        var cell = LinkageCell.cells.get(102);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(102, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -6080900930688623513L, -65390085), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(102, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant101() {
        var cell = LinkageCell.cells.get(103);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(103, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -5487400796359539852L, 553373227), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(103, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant102() {
        var cell = LinkageCell.cells.get(104);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(104, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 3426209988456582124L, 162624210), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(104, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant103() {
        var cell = LinkageCell.cells.get(105);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(105, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -3062232319321391820L, -1273205702), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(105, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant104() {
        var cell = LinkageCell.cells.get(106);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(106, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 4220479406002132516L, 1176536202), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(106, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant105() {
        var cell = LinkageCell.cells.get(107);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(107, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -7207182978018402971L, -2000207378), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(107, null, error);
            }
        }
        return (double) cell.get();
    }

    private static float floatConstant106() {
        var cell = LinkageCell.cells.get(108);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(108, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, 45546987528371857L, -493876385), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(108, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant107() {
        var cell = LinkageCell.cells.get(109);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(109, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -2637328430713119876L, 1505564980), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(109, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant108() {
        var cell = LinkageCell.cells.get(110);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(110, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, 1262468828967643442L, -286824973), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(110, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double doubleConstant109() {
        var cell = LinkageCell.cells.get(111);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(111, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -6920758847659583486L, 184360550), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(111, null, error);
            }
        }
        return (double) cell.get();
    }

    private static float floatConstant110() {
        var cell = LinkageCell.cells.get(112);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(112, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -6088513230794865545L, 910377065), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(112, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double linkedDouble111() {
        var cell = LinkageCell.cells.get(113);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(113, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -3813416251133954002L, 125806828), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(113, null, error);
            }
        }
        return (double) cell.get();
    }

    private static float floatConstant112() {
        var cell = LinkageCell.cells.get(114);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(114, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -4439209356885855821L, 999664161), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(114, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant113() {
        var cell = LinkageCell.cells.get(115);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(115, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, 2879816607311458598L, -488441426), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(115, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double doubleConstant114() {
        var cell = LinkageCell.cells.get(116);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(116, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 8621271787017167426L, -1154842717), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(116, null, error);
            }
        }
        return (double) cell.get();
    }

    private static String stringConstant115() {
        var cell = LinkageCell.cells.get(117);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(117, LinkageCell.constant(
                    stringConstantHandle(), MethodHandles.lookup(), "", String.class, "", 185296082), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(117, null, error);
            }
        }
        return (String) cell.get();
    }

    private static double doubleConstant116() {
        var cell = LinkageCell.cells.get(118);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(118, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 4143717835552876293L, -2056138038), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(118, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant117() {
        var cell = LinkageCell.cells.get(119);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(119, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 5169253196886653859L, 34419720), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(119, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant118() {
        var cell = LinkageCell.cells.get(120);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(120, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -1502702085921676078L, -2009441582), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(120, null, error);
            }
        }
        return (double) cell.get();
    }

    private static String stringConstant119() {
        var cell = LinkageCell.cells.get(121);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(121, LinkageCell.constant(
                    stringConstantHandle(), MethodHandles.lookup(), "", String.class, "", 515913171), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(121, null, error);
            }
        }
        return (String) cell.get();
    }

    private static float floatConstant120() {
        var cell = LinkageCell.cells.get(122);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(122, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -4106406997023016641L, 683324689), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(122, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant121() {
        var cell = LinkageCell.cells.get(123);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(123, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -8910499565784893342L, 1184044845), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(123, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant122() {
        var cell = LinkageCell.cells.get(124);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(124, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, 9124034006329041664L, -1573140681), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(124, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant123() {
        var cell = LinkageCell.cells.get(125);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(125, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -5033855014620805891L, 1823099710), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(125, null, error);
            }
        }
        return (float) cell.get();
    }

    private static String stringConstant124() {
        var cell = LinkageCell.cells.get(126);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(126, LinkageCell.constant(
                    stringConstantHandle(), MethodHandles.lookup(), "", String.class, "", -13881131), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(126, null, error);
            }
        }
        return (String) cell.get();
    }

    private static float floatConstant125() {
        var cell = LinkageCell.cells.get(127);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(127, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -7841911645942450136L, 428734376), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(127, null, error);
            }
        }
        return (float) cell.get();
    }

    private static float floatConstant126() {
        var cell = LinkageCell.cells.get(128);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(128, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", float.class, -5323646488930253996L, 1029228206), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(128, null, error);
            }
        }
        return (float) cell.get();
    }

    private static double linkedDouble127() {
        var cell = LinkageCell.cells.get(129);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(129, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, -4298282649241692721L, -1006365052), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(129, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant128() {
        var cell = LinkageCell.cells.get(130);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(130, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 2047086952932896373L, 1932011252), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(130, null, error);
            }
        }
        return (double) cell.get();
    }

    private static double doubleConstant129() {
        var cell = LinkageCell.cells.get(131);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(131, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", double.class, 2736117500594143462L, 776977138), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(131, null, error);
            }
        }
        return (double) cell.get();
    }

    private static long longConstant130() {
        var cell = LinkageCell.cells.get(132);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(132, LinkageCell.constant(
                    numericConstantHandle(), MethodHandles.lookup(), "", long.class, 7809767397082659983L, 229904662), null);
            } catch (final LinkageError error) {
                cell = LinkageCell.keep(132, null, error);
            }
        }
        return (long) cell.get();
    }

    private static long constantLong131() {
        LinkageCell linked = LinkageCell.cells.get(133);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(133, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", long.class, 6538403589316044733L, -772082742), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(133, null, failure);
            }
        }
        return (long) linked.get();
    }

    private static String constantString132() {
        LinkageCell linked = LinkageCell.cells.get(134);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(134, LinkageCell.constant(stringHandle(), MethodHandles.lookup(), "", String.class, "", -1672598554), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(134, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static double constantDouble133() {
        LinkageCell linked = LinkageCell.cells.get(135);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(135, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 740900336623796184L, -201196375), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(135, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static float constantFloat134() {
        LinkageCell linked = LinkageCell.cells.get(136);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(136, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, -3897824173347052952L, -1409550014), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(136, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static double constantDouble135() {
        LinkageCell linked = LinkageCell.cells.get(137);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(137, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 1453231254223240836L, -156306053), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(137, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble136() {
        LinkageCell linked = LinkageCell.cells.get(138);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(138, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -6403482081098642661L, 672418833), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(138, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble137() {
        LinkageCell linked = LinkageCell.cells.get(139);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(139, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 4299458425626649569L, -277435147), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(139, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble138() {
        LinkageCell linked = LinkageCell.cells.get(140);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(140, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 3559844026519717249L, -977452451), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(140, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble139() {
        LinkageCell linked = LinkageCell.cells.get(141);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(141, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 7276267723003707466L, 352800927), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(141, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble140() {
        LinkageCell linked = LinkageCell.cells.get(142);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(142, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 2335574100142432178L, -786808421), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(142, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble141() {
        LinkageCell linked = LinkageCell.cells.get(143);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(143, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 7716687451280072269L, -296194559), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(143, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble142() {
        LinkageCell linked = LinkageCell.cells.get(144);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(144, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 2078148542404849834L, -306713274), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(144, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble143() {
        LinkageCell linked = LinkageCell.cells.get(145);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(145, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 1075007275227702170L, 1430818277), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(145, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble144() {
        LinkageCell linked = LinkageCell.cells.get(146);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(146, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -530715775867234827L, -1699308191), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(146, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble145() {
        LinkageCell linked = LinkageCell.cells.get(147);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(147, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -4479130151165182612L, 1070187403), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(147, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble146() {
        LinkageCell linked = LinkageCell.cells.get(148);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(148, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -122971682348620239L, 823004976), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(148, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble147() {
        LinkageCell linked = LinkageCell.cells.get(149);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(149, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 2569839439262794270L, 2139723744), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(149, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble148() {
        LinkageCell linked = LinkageCell.cells.get(150);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(150, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 4461954740372483894L, 2117092407), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(150, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static float constantFloat149() {
        LinkageCell linked = LinkageCell.cells.get(151);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(151, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, 617297759140312040L, 147081696), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(151, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat150() {
        LinkageCell linked = LinkageCell.cells.get(152);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(152, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, 39688695775975515L, 630141244), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(152, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static String constantString151() {
        LinkageCell linked = LinkageCell.cells.get(153);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(153, LinkageCell.constant(stringHandle(), MethodHandles.lookup(), "", String.class, "", -1575560554), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(153, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static float constantFloat152() {
        LinkageCell linked = LinkageCell.cells.get(154);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(154, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, 8056615492115872738L, -1770194565), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(154, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat153() {
        LinkageCell linked = LinkageCell.cells.get(155);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(155, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, -7248851227455394798L, 1161025618), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(155, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static double constantDouble154() {
        LinkageCell linked = LinkageCell.cells.get(156);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(156, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 6537646580347292116L, -324606761), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(156, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static String constantString155() {
        LinkageCell linked = LinkageCell.cells.get(157);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(157, LinkageCell.constant(stringHandle(), MethodHandles.lookup(), "", String.class, "", 218700035), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(157, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static double linkedDouble156() {
        LinkageCell linked = LinkageCell.cells.get(158);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(158, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -7800034203306055697L, -315040801), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(158, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble157() {
        LinkageCell linked = LinkageCell.cells.get(159);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(159, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 5777312569702775212L, -1756537112), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(159, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble158() {
        LinkageCell linked = LinkageCell.cells.get(160);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(160, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 660246290091251690L, -724416520), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(160, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static float constantFloat159() {
        LinkageCell linked = LinkageCell.cells.get(161);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(161, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, -6622347907253074414L, -114813403), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(161, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static String constantString160() {
        LinkageCell linked = LinkageCell.cells.get(162);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(162, LinkageCell.constant(stringHandle(), MethodHandles.lookup(), "", String.class, "", 388980208), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(162, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static double constantDouble161() {
        LinkageCell linked = LinkageCell.cells.get(163);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(163, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -2394538584691192673L, 1117582781), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(163, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static int constantInt162() {
        LinkageCell linked = LinkageCell.cells.get(164);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(164, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", int.class, -6061393874551042249L, 2037884029), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(164, null, failure);
            }
        }
        return (int) linked.get();
    }

    private static double linkedDouble163() {
        LinkageCell linked = LinkageCell.cells.get(165);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(165, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 7104945043922146345L, 1121754859), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(165, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static float linkedFloat164() {
        LinkageCell linked = LinkageCell.cells.get(166);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(166, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, -2241156210391253536L, 204241832), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(166, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static int linkedInt165() {
        LinkageCell linked = LinkageCell.cells.get(167);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(167, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", int.class, 8173084204416297982L, -1940411318), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(167, null, failure);
            }
        }
        return (int) linked.get();
    }

    private static int linkedInt166() {
        LinkageCell linked = LinkageCell.cells.get(168);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(168, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", int.class, 7324875837536571781L, 11706823), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(168, null, failure);
            }
        }
        return (int) linked.get();
    }

    private static int linkedInt167() {
        LinkageCell linked = LinkageCell.cells.get(169);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(169, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", int.class, -99837919821588340L, 922893374), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(169, null, failure);
            }
        }
        return (int) linked.get();
    }

    // No key is known for these cells, so each passes its name and no key; under the
    // stand-in they read zero like every hidden constant.
    private static float airSpeed() { return LinkageCell.namedFloat(170, "airSpeed"); }
    private static String altFallResetKey() { return LinkageCell.namedString(171, "altFallResetKey"); }
    private static float axisWeightValue() { return LinkageCell.namedFloat(172, "axisWeightValue"); }
    private static int axisZ() { return LinkageCell.namedInt(173, "axisZ"); }
    private static float baseSpeedValue() { return LinkageCell.namedFloat(174, "baseSpeedValue"); }
    private static double baseValue() { return LinkageCell.namedDouble(175, "baseValue"); }
    private static float baseVerticalFactor() { return LinkageCell.namedFloat(176, "baseVerticalFactor"); }
    private static double baseline() { return LinkageCell.namedDouble(177, "baseline"); }
    private static double belowOffset() { return LinkageCell.namedDouble(178, "belowOffset"); }
    private static int blockFlagValue() { return LinkageCell.namedInt(179, "blockFlagValue"); }
    private static String blockKey() { return LinkageCell.namedString(180, "blockKey"); }
    private static String blockNameValue() { return LinkageCell.namedString(181, "blockNameValue"); }
    private static int blockPosSize() { return LinkageCell.namedInt(182, "blockPosSize"); }
    private static int blockingProperty() { return LinkageCell.namedInt(183, "blockingProperty"); }
    private static double boostPerLevel() { return LinkageCell.namedDouble(184, "boostPerLevel"); }
    private static float boostScale() { return LinkageCell.namedFloat(185, "boostScale"); }
    private static double boostedPathSpeed() { return LinkageCell.namedDouble(186, "boostedPathSpeed"); }
    private static double borderMaxX() { return LinkageCell.namedDouble(187, "borderMaxX"); }
    private static double borderMaxZ() { return LinkageCell.namedDouble(188, "borderMaxZ"); }
    private static double borderMinX() { return LinkageCell.namedDouble(189, "borderMinX"); }
    private static double borderMinZ() { return LinkageCell.namedDouble(190, "borderMinZ"); }
    private static int bounceBlockTag() { return LinkageCell.namedInt(191, "bounceBlockTag"); }
    private static float bounceProbeDepth() { return LinkageCell.namedFloat(192, "bounceProbeDepth"); }
    private static float bounceSpeedBase() { return LinkageCell.namedFloat(193, "bounceSpeedBase"); }
    private static double boxMargin() { return LinkageCell.namedDouble(194, "boxMargin"); }
    private static double boxMarginMaxX() { return LinkageCell.namedDouble(195, "boxMarginMaxX"); }
    private static double boxMarginMaxZ() { return LinkageCell.namedDouble(196, "boxMarginMaxZ"); }
    private static double boxMarginMinZ() { return LinkageCell.namedDouble(197, "boxMarginMinZ"); }
    private static int branchGuard() { return LinkageCell.namedInt(198, "branchGuard"); }
    private static float clearedValue() { return LinkageCell.namedFloat(199, "clearedValue"); }
    private static double climbBoost() { return LinkageCell.namedDouble(200, "climbBoost"); }
    private static double climbFactor() { return LinkageCell.namedDouble(201, "climbFactor"); }
    private static double climbSpeed() { return LinkageCell.namedDouble(202, "climbSpeed"); }
    private static double climbTraceValue() { return LinkageCell.namedDouble(203, "climbTraceValue"); }
    private static String climbableName() { return LinkageCell.namedString(204, "climbableName"); }
    private static double clipCheckDistance() { return LinkageCell.namedDouble(205, "clipCheckDistance"); }
    private static float defaultFactor() { return LinkageCell.namedFloat(206, "defaultFactor"); }
    private static float defaultSneakSpeed() { return LinkageCell.namedFloat(207, "defaultSneakSpeed"); }
    private static float defaultVerticalFactor() { return LinkageCell.namedFloat(208, "defaultVerticalFactor"); }
    private static float defaultWalkSpeed() { return LinkageCell.namedFloat(209, "defaultWalkSpeed"); }
    private static float degreesToRadians() { return LinkageCell.namedFloat(210, "degreesToRadians"); }
    private static int deltaSize() { return LinkageCell.namedInt(211, "deltaSize"); }
    private static int depthAxisValue() { return LinkageCell.namedInt(212, "depthAxisValue"); }
    private static double diveFactor() { return LinkageCell.namedDouble(213, "diveFactor"); }
    private static double diveSpeed() { return LinkageCell.namedDouble(214, "diveSpeed"); }
    private static double dragX() { return LinkageCell.namedDouble(215, "dragX"); }
    private static double dragY() { return LinkageCell.namedDouble(216, "dragY"); }
    private static double dragZ() { return LinkageCell.namedDouble(217, "dragZ"); }
    private static double dropTermValue() { return LinkageCell.namedDouble(218, "dropTermValue"); }
    private static double dropValue() { return LinkageCell.namedDouble(219, "dropValue"); }
    private static double edgeMarginMaxX() { return LinkageCell.namedDouble(220, "edgeMarginMaxX"); }
    private static double edgeMarginZ() { return LinkageCell.namedDouble(221, "edgeMarginZ"); }
    private static double edgeStep() { return LinkageCell.namedDouble(222, "edgeStep"); }
    private static double edgeStepThreshold() { return LinkageCell.namedDouble(223, "edgeStepThreshold"); }
    private static double edgeStepZ() { return LinkageCell.namedDouble(224, "edgeStepZ"); }
    private static float efficiencyScale() { return LinkageCell.namedFloat(225, "efficiencyScale"); }
    private static int entryGuard() { return LinkageCell.namedInt(226, "entryGuard"); }
    private static int exitGuard() { return LinkageCell.namedInt(227, "exitGuard"); }
    private static double exitLift() { return LinkageCell.namedDouble(228, "exitLift"); }
    private static double exitSpeed() { return LinkageCell.namedDouble(229, "exitSpeed"); }
    private static double exitTraceValue() { return LinkageCell.namedDouble(230, "exitTraceValue"); }
    private static float factorValue() { return LinkageCell.namedFloat(231, "factorValue"); }
    private static double fallCap() { return LinkageCell.namedDouble(232, "fallCap"); }
    private static String fallCapKey() { return LinkageCell.namedString(233, "fallCapKey"); }
    private static double fallCapLimit() { return LinkageCell.namedDouble(234, "fallCapLimit"); }
    private static float fallCollisionThreshold() { return LinkageCell.namedFloat(235, "fallCollisionThreshold"); }
    private static double fallDivisor() { return LinkageCell.namedDouble(236, "fallDivisor"); }
    private static String fallResetKey() { return LinkageCell.namedString(237, "fallResetKey"); }
    private static float fallbackInputScale() { return LinkageCell.namedFloat(238, "fallbackInputScale"); }
    private static double fallbackPathSpeed() { return LinkageCell.namedDouble(239, "fallbackPathSpeed"); }
    private static double flightDampFactor() { return LinkageCell.namedDouble(240, "flightDampFactor"); }
    private static double flightTraceValue() { return LinkageCell.namedDouble(241, "flightTraceValue"); }
    private static double floorValue() { return LinkageCell.namedDouble(242, "floorValue"); }
    private static double flySpeedFactor() { return LinkageCell.namedDouble(243, "flySpeedFactor"); }
    private static float flySprintMultiplier() { return LinkageCell.namedFloat(244, "flySprintMultiplier"); }
    private static String flyTag() { return LinkageCell.namedString(245, "flyTag"); }
    private static float frictionBase() { return LinkageCell.namedFloat(246, "frictionBase"); }
    private static float frictionProbeDepth() { return LinkageCell.namedFloat(247, "frictionProbeDepth"); }
    private static double frictionScaleValue() { return LinkageCell.namedDouble(248, "frictionScaleValue"); }
    private static double frictionThreshold() { return LinkageCell.namedDouble(249, "frictionThreshold"); }
    private static float frictionUpper() { return LinkageCell.namedFloat(250, "frictionUpper"); }
    private static float fullFriction() { return LinkageCell.namedFloat(251, "fullFriction"); }
    private static float fullScale() { return LinkageCell.namedFloat(252, "fullScale"); }
    private static double glideBase() { return LinkageCell.namedDouble(253, "glideBase"); }
    private static double glideFallCap() { return LinkageCell.namedDouble(254, "glideFallCap"); }
    private static double glideFallCapReported() { return LinkageCell.namedDouble(255, "glideFallCapReported"); }
    private static double glidePitchFactor() { return LinkageCell.namedDouble(256, "glidePitchFactor"); }
    private static double glideVelocityFloor() { return LinkageCell.namedDouble(257, "glideVelocityFloor"); }
    private static double gravityCap() { return LinkageCell.namedDouble(258, "gravityCap"); }
    private static String gravityCapKey() { return LinkageCell.namedString(259, "gravityCapKey"); }
    private static double gravityDivisorValue() { return LinkageCell.namedDouble(260, "gravityDivisorValue"); }
    private static double groundFactorValue() { return LinkageCell.namedDouble(261, "groundFactorValue"); }
    private static double groundSpeedFactor() { return LinkageCell.namedDouble(262, "groundSpeedFactor"); }
    private static String groupValue() { return LinkageCell.namedString(263, "groupValue"); }
    private static double horizontalDeadzone() { return LinkageCell.namedDouble(264, "horizontalDeadzone"); }
    private static float idleScale() { return LinkageCell.namedFloat(265, "idleScale"); }
    private static double idleValue() { return LinkageCell.namedDouble(266, "idleValue"); }
    private static double inputDeadzone() { return LinkageCell.namedDouble(267, "inputDeadzone"); }
    private static double inputScaleXValue() { return LinkageCell.namedDouble(268, "inputScaleXValue"); }
    private static double inputScaleZValue() { return LinkageCell.namedDouble(269, "inputScaleZValue"); }
    private static String jumpBoostKey() { return LinkageCell.namedString(270, "jumpBoostKey"); }
    private static String jumpKey() { return LinkageCell.namedString(271, "jumpKey"); }
    private static String jumpKeyValue() { return LinkageCell.namedString(272, "jumpKeyValue"); }
    private static String kindValue() { return LinkageCell.namedString(273, "kindValue"); }
    private static String labelValue() { return LinkageCell.namedString(274, "labelValue"); }
    private static float landingProbeDepth() { return LinkageCell.namedFloat(275, "landingProbeDepth"); }
    private static double landingTargetValue() { return LinkageCell.namedDouble(276, "landingTargetValue"); }
    private static int lastAxisValue() { return LinkageCell.namedInt(277, "lastAxisValue"); }
    private static int lastIndex() { return LinkageCell.namedInt(278, "lastIndex"); }
    private static double lavaDepthDragValue() { return LinkageCell.namedDouble(279, "lavaDepthDragValue"); }
    private static double lavaDragValue() { return LinkageCell.namedDouble(280, "lavaDragValue"); }
    private static double lavaLiftValue() { return LinkageCell.namedDouble(281, "lavaLiftValue"); }
    private static double lavaScaleXValue() { return LinkageCell.namedDouble(282, "lavaScaleXValue"); }
    private static double lavaScaleYValue() { return LinkageCell.namedDouble(283, "lavaScaleYValue"); }
    private static double lavaScaleZValue() { return LinkageCell.namedDouble(284, "lavaScaleZValue"); }
    private static double liftBlend() { return LinkageCell.namedDouble(285, "liftBlend"); }
    private static String liftKey() { return LinkageCell.namedString(286, "liftKey"); }
    private static double liftPerLevel() { return LinkageCell.namedDouble(287, "liftPerLevel"); }
    private static double liftTraceFactor() { return LinkageCell.namedDouble(288, "liftTraceFactor"); }
    private static double liquidJumpValue() { return LinkageCell.namedDouble(289, "liquidJumpValue"); }
    private static String lookupKey() { return LinkageCell.namedString(290, "lookupKey"); }
    private static int loopGuard() { return LinkageCell.namedInt(291, "loopGuard"); }
    private static float lowerBound() { return LinkageCell.namedFloat(292, "lowerBound"); }
    private static int lowerIndexValue() { return LinkageCell.namedInt(293, "lowerIndexValue"); }
    private static double margin() { return LinkageCell.namedDouble(294, "margin"); }
    private static double matchTolerance() { return LinkageCell.namedDouble(295, "matchTolerance"); }
    private static double maxClipDistance() { return LinkageCell.namedDouble(296, "maxClipDistance"); }
    private static double maxResetX() { return LinkageCell.namedDouble(297, "maxResetX"); }
    private static double maxResetZ() { return LinkageCell.namedDouble(298, "maxResetZ"); }
    private static float maxSpeedValue() { return LinkageCell.namedFloat(299, "maxSpeedValue"); }
    private static int maxZIndex() { return LinkageCell.namedInt(300, "maxZIndex"); }
    private static double minDistSqValue() { return LinkageCell.namedDouble(301, "minDistSqValue"); }
    private static double minFlyInputSquared() { return LinkageCell.namedDouble(302, "minFlyInputSquared"); }
    private static float minFriction() { return LinkageCell.namedFloat(303, "minFriction"); }
    private static double minInputLength() { return LinkageCell.namedDouble(304, "minInputLength"); }
    private static double minInputLengthX() { return LinkageCell.namedDouble(305, "minInputLengthX"); }
    private static double minInputSquared() { return LinkageCell.namedDouble(306, "minInputSquared"); }
    private static double minJumpPower() { return LinkageCell.namedDouble(307, "minJumpPower"); }
    private static double minLengthX() { return LinkageCell.namedDouble(308, "minLengthX"); }
    private static double minLengthZ() { return LinkageCell.namedDouble(309, "minLengthZ"); }
    private static double minPathDistance() { return LinkageCell.namedDouble(310, "minPathDistance"); }
    private static double minReset() { return LinkageCell.namedDouble(311, "minReset"); }
    private static double minResetZ() { return LinkageCell.namedDouble(312, "minResetZ"); }
    private static float minSpeedValue() { return LinkageCell.namedFloat(313, "minSpeedValue"); }
    private static double minStepSpeedFactor() { return LinkageCell.namedDouble(314, "minStepSpeedFactor"); }
    private static int minZIndex() { return LinkageCell.namedInt(315, "minZIndex"); }
    private static String modeKeyValue() { return LinkageCell.namedString(316, "modeKeyValue"); }
    private static double motionEpsilon() { return LinkageCell.namedDouble(317, "motionEpsilon"); }
    private static float moveStepValue() { return LinkageCell.namedFloat(318, "moveStepValue"); }
    private static String nameValue() { return LinkageCell.namedString(319, "nameValue"); }
    private static double neutralValue() { return LinkageCell.namedDouble(320, "neutralValue"); }
    private static float noBoost() { return LinkageCell.namedFloat(321, "noBoost"); }
    private static String noGlideKey() { return LinkageCell.namedString(322, "noGlideKey"); }
    private static float noInput() { return LinkageCell.namedFloat(323, "noInput"); }
    private static double noMotion() { return LinkageCell.namedDouble(324, "noMotion"); }
    private static double normalizeThreshold() { return LinkageCell.namedDouble(325, "normalizeThreshold"); }
    private static double offsetValue() { return LinkageCell.namedDouble(326, "offsetValue"); }
    private static float overridePathSpeed() { return LinkageCell.namedFloat(327, "overridePathSpeed"); }
    private static double padXValue() { return LinkageCell.namedDouble(328, "padXValue"); }
    private static double padYValue() { return LinkageCell.namedDouble(329, "padYValue"); }
    private static double padZValue() { return LinkageCell.namedDouble(330, "padZValue"); }
    private static float pathInputScale() { return LinkageCell.namedFloat(331, "pathInputScale"); }
    private static double pathJumpDistance() { return LinkageCell.namedDouble(332, "pathJumpDistance"); }
    private static String pathOverrideKey() { return LinkageCell.namedString(333, "pathOverrideKey"); }
    private static double pathStep() { return LinkageCell.namedDouble(334, "pathStep"); }
    private static double probeDepth() { return LinkageCell.namedDouble(335, "probeDepth"); }
    private static double recoilYValue() { return LinkageCell.namedDouble(336, "recoilYValue"); }
    private static double referenceSpeed() { return LinkageCell.namedDouble(337, "referenceSpeed"); }
    private static double referenceTolerance() { return LinkageCell.namedDouble(338, "referenceTolerance"); }
    private static float remoteScaleXValue() { return LinkageCell.namedFloat(339, "remoteScaleXValue"); }
    private static float remoteScaleZValue() { return LinkageCell.namedFloat(340, "remoteScaleZValue"); }
    private static int resetTicksValue() { return LinkageCell.namedInt(341, "resetTicksValue"); }
    private static double resetValueValue() { return LinkageCell.namedDouble(342, "resetValueValue"); }
    private static double restValue() { return LinkageCell.namedDouble(343, "restValue"); }
    private static double restingValue() { return LinkageCell.namedDouble(344, "restingValue"); }
    private static int ridingChargeTicks() { return LinkageCell.namedInt(345, "ridingChargeTicks"); }
    private static int ridingJumpCooldown() { return LinkageCell.namedInt(346, "ridingJumpCooldown"); }
    private static double ridingPowerScale() { return LinkageCell.namedDouble(347, "ridingPowerScale"); }
    private static float ridingScaleBase() { return LinkageCell.namedFloat(348, "ridingScaleBase"); }
    private static float ridingScaleBonus() { return LinkageCell.namedFloat(349, "ridingScaleBonus"); }
    private static float ridingScaleReset() { return LinkageCell.namedFloat(350, "ridingScaleReset"); }
    private static float ridingScaleStart() { return LinkageCell.namedFloat(351, "ridingScaleStart"); }
    private static float ridingScaleStep() { return LinkageCell.namedFloat(352, "ridingScaleStep"); }
    private static int ridingTickOffset() { return LinkageCell.namedInt(353, "ridingTickOffset"); }
    private static double riseTermValue() { return LinkageCell.namedDouble(354, "riseTermValue"); }
    private static float scaleFactor() { return LinkageCell.namedFloat(355, "scaleFactor"); }
    private static float scaleValue() { return LinkageCell.namedFloat(356, "scaleValue"); }
    private static String secondaryKey() { return LinkageCell.namedString(357, "secondaryKey"); }
    private static double shallowSwimFactor() { return LinkageCell.namedDouble(358, "shallowSwimFactor"); }
    private static double sideMargin() { return LinkageCell.namedDouble(359, "sideMargin"); }
    private static double sinkDivisorValue() { return LinkageCell.namedDouble(360, "sinkDivisorValue"); }
    private static String skipKeyValue() { return LinkageCell.namedString(361, "skipKeyValue"); }
    private static double slipFlagValue() { return LinkageCell.namedDouble(362, "slipFlagValue"); }
    private static double slipFrictionValue() { return LinkageCell.namedDouble(363, "slipFrictionValue"); }
    private static float slowSpeedValue() { return LinkageCell.namedFloat(364, "slowSpeedValue"); }
    private static double snapSpeed() { return LinkageCell.namedDouble(365, "snapSpeed"); }
    private static double snapTraceValue() { return LinkageCell.namedDouble(366, "snapTraceValue"); }
    private static String sneakKeyValue() { return LinkageCell.namedString(367, "sneakKeyValue"); }
    private static float sneakSpeedBase() { return LinkageCell.namedFloat(368, "sneakSpeedBase"); }
    private static double sneakSpeedValue() { return LinkageCell.namedDouble(369, "sneakSpeedValue"); }
    private static double solidFlagValue() { return LinkageCell.namedDouble(370, "solidFlagValue"); }
    private static double speedDivisor() { return LinkageCell.namedDouble(371, "speedDivisor"); }
    private static float speedMin() { return LinkageCell.namedFloat(372, "speedMin"); }
    private static float speedProbeDepth() { return LinkageCell.namedFloat(373, "speedProbeDepth"); }
    private static double spinTraceValue() { return LinkageCell.namedDouble(374, "spinTraceValue"); }
    private static float sprintAirSpeed() { return LinkageCell.namedFloat(375, "sprintAirSpeed"); }
    private static double sprintBoostX() { return LinkageCell.namedDouble(376, "sprintBoostX"); }
    private static double sprintBoostZ() { return LinkageCell.namedDouble(377, "sprintBoostZ"); }
    private static float sprintFovValue() { return LinkageCell.namedFloat(378, "sprintFovValue"); }
    private static float sprintInputScale() { return LinkageCell.namedFloat(379, "sprintInputScale"); }
    private static float sprintPathSpeed() { return LinkageCell.namedFloat(380, "sprintPathSpeed"); }
    private static double steepSwimFactor() { return LinkageCell.namedDouble(381, "steepSwimFactor"); }
    private static double steerFactorX() { return LinkageCell.namedDouble(382, "steerFactorX"); }
    private static double steerFactorZ() { return LinkageCell.namedDouble(383, "steerFactorZ"); }
    private static String stepEffectKey() { return LinkageCell.namedString(384, "stepEffectKey"); }
    private static float stepRateValue() { return LinkageCell.namedFloat(385, "stepRateValue"); }
    private static double swimPitchThreshold() { return LinkageCell.namedDouble(386, "swimPitchThreshold"); }
    private static String tagValue() { return LinkageCell.namedString(387, "tagValue"); }
    private static double targetSpeedValue() { return LinkageCell.namedDouble(388, "targetSpeedValue"); }
    private static String tertiaryKey() { return LinkageCell.namedString(389, "tertiaryKey"); }
    private static int thirdAxisValue() { return LinkageCell.namedInt(390, "thirdAxisValue"); }
    private static int thirdEntry() { return LinkageCell.namedInt(391, "thirdEntry"); }
    private static int thirdIndex() { return LinkageCell.namedInt(392, "thirdIndex"); }
    private static int thirdSlot() { return LinkageCell.namedInt(393, "thirdSlot"); }
    private static double thresholdValue() { return LinkageCell.namedDouble(394, "thresholdValue"); }
    private static double traceDivisor() { return LinkageCell.namedDouble(395, "traceDivisor"); }
    private static String travelLabel() { return LinkageCell.namedString(396, "travelLabel"); }
    private static String typeKeyValue() { return LinkageCell.namedString(397, "typeKeyValue"); }
    private static float unitFloat() { return LinkageCell.namedFloat(398, "unitFloat"); }
    private static float unitScale() { return LinkageCell.namedFloat(399, "unitScale"); }
    private static double unitThreshold() { return LinkageCell.namedDouble(400, "unitThreshold"); }
    private static double verticalDeadzone() { return LinkageCell.namedDouble(401, "verticalDeadzone"); }
    private static float verticalInputValue() { return LinkageCell.namedFloat(402, "verticalInputValue"); }
    private static double verticalScaleValue() { return LinkageCell.namedDouble(403, "verticalScaleValue"); }
    private static double volumeLimitValue() { return LinkageCell.namedDouble(404, "volumeLimitValue"); }
    private static float walkFovValue() { return LinkageCell.namedFloat(405, "walkFovValue"); }
    private static float walkInputScale() { return LinkageCell.namedFloat(406, "walkInputScale"); }
    private static float walkPathSpeed() { return LinkageCell.namedFloat(407, "walkPathSpeed"); }
    private static float walkSpeedBase() { return LinkageCell.namedFloat(408, "walkSpeedBase"); }
    private static int zAxis() { return LinkageCell.namedInt(409, "zAxis"); }
    private static int zAxisIndex() { return LinkageCell.namedInt(410, "zAxisIndex"); }
    private static int zComponent() { return LinkageCell.namedInt(411, "zComponent"); }
    private static int zFlagAxis() { return LinkageCell.namedInt(412, "zFlagAxis"); }
    private static float zeroSquaredValue() { return LinkageCell.namedFloat(413, "zeroSquaredValue"); }
    private static double zeroValue() { return LinkageCell.namedDouble(414, "zeroValue"); }

    // Holds each resolved constant, or the error raised while resolving it, in its own slot.
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(170 + 245);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first result stored for a slot wins; later callers get that one.
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }

        // One named cell of the accessors above: links through the same bootstraps with key 0 and salt 0.
        static Object named(int cell, String name, Class<?> type) {
            LinkageCell linked = cells.get(cell);
            if (linked == null) {
                try {
                    linked = keep(cell, type == String.class
                            ? constant(stringConstantHandle(), MethodHandles.lookup(), name, type, "", 0)
                            : constant(valueConstantHandle(), MethodHandles.lookup(), name, type, 0L, 0), null);
                } catch (LinkageError error) {
                    linked = keep(cell, null, error);
                }
            }
            return linked.get();
        }

        static String namedString(int cell, String name) {
            return (String) named(cell, name, String.class);
        }

        static double namedDouble(int cell, String name) {
            return (double) named(cell, name, double.class);
        }

        static float namedFloat(int cell, String name) {
            return (float) named(cell, name, float.class);
        }

        static int namedInt(int cell, String name) {
            return (int) named(cell, name, int.class);
        }
    }

    // The later accessors call the two decoder handles of cells 1 and 6 by other names.
    private static MethodHandle primitiveHandle() {
        return valueConstantHandle();
    }

    private static MethodHandle numericConstantHandle() {
        return valueConstantHandle();
    }

    private static MethodHandle stringHandle() {
        return stringConstantHandle();
    }

    // Cells 0 to 29, which the first accessors keep apart from LinkageCell's.
    private static final class LinkGuard {
        static final AtomicReferenceArray<LinkGuard> cells = new AtomicReferenceArray<>(30);
        final Object value;
        final LinkageError error;

        LinkGuard(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkGuard keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkGuard(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle boot, Object... args) {
            return LinkageCell.constant(boot, args);
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            return LinkageCell.failure(failure);
        }
    }
}
