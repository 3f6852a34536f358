package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import java.util.List;
import java.util.Map;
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
  private final Binding4 blockAccess;
  private final AttributeOwner collisionState;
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
   */
  private EntityPose poseOverride;

  public ConstantLinker(Collider collider, AttributeOwner state, MovementSolver options) {
    this(collider, state, options, false);
  }

  public ConstantLinker(
      Collider collider, AttributeOwner state, MovementSolver options, boolean ignoreSneakLimit) {
    this.blockView = collider;
    this.blockAccess = collider.access();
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
    this.blockView.setSneaking(input.shiftDown());

    state.crouching =
        !state.flying
            && !state.isSwimming()
            && !state.passenger
            && canFitPose(state, EntityPose.CROUCHING)
            && (input.shiftDown() || (!state.isSleeping() && !canFitPose(state, EntityPose.STANDING)));

    this.blockView.setSneaking(prevInput.shiftDown());

    // Passengers are skipped only while passenger input is suppressed.
    if (!state.noClip && (!this.collisionState.isPassengerInputSuppressed() || !state.passenger)) {
      try (Scope ignored = Box.open(state)) {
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
    boolean effectiveSneak = prevInput.shiftDown();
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
        jumpFromGround(state, attributes, fluidHeight);
      }
      toggleStates = List.of(state.flying);
    }
    // toggleStates stays empty when flight did not change, so emptiness means "no toggle".
    boolean flyToggled = !toggleStates.isEmpty();

    // Glide only starts from a jump held in the previous input and released now, never on a tick
    // that toggled flight.
    boolean autoJumped =
        prevInput.jumping()
            && !flyToggled
            && !input.jumping()
            && !checkFlag(state, world, CollisionFlag.DEFAULT)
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
      int sneakSign = (prevInput.jumping() ? 1 : 0) - (prevInput.shiftDown() ? 1 : 0);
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
      pushEntities(state, (Predicate<AxisBox>) box -> canPush(state, box));
      if (state.tracer != null) {
        state.tracer.onPush(state);
      }
    }
    // Deadzone clamp
    if (!this.ignoreSneakLimit) {
      boolean clampX = isHorizontalNegligible(state.velX, state.velZ);
      boolean clampZ = isNegligible(state.velY);
      if (state.tracer != null) {
        // The tracer sees the velocity before clamping.
        state.tracer.onDeadzone(state.velX, state.velY, state.velZ);
      }
      if (clampX) {
        state.velX = neutralValue();
        state.velZ = idleValue();
      }
      if (clampZ) {
        state.velY = clearedValue();
      }
    }

    CircleBounds circle = readImpulse(state, prevInput, attributes, baseStrider, strider);
    state.strafeImpulse = circle.strafe();
    state.forwardImpulse = circle.forward();
    state.jumping = circle.jumping();
    float horizRotation = state.strafeImpulse;
    float vertRotation = state.forwardImpulse;
    // collidedHoriz holds the jump flag just read, not a collision result.
    boolean collidedHoriz = state.jumping;

    if (collidedHoriz && !state.flying) {
      handleJump(state, attributes, fluidHeight);
    } else {
      // Any tick without a grounded jump attempt clears the delay at once.
      state.jumpDelay = 0;
    }

    if (state.fallFlying) {
      if (state.tracer != null) {
        state.tracer.onGlideCheck(state.velY, state.fallDistance);
      }
      if (state.velY > glideVelocityFloor() && state.fallDistance > unitThreshold()) {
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

    // Swimming pulls velY toward the look direction's y by a drag factor. With look y -0.5, velY 0
    // and drag d, it adds -0.5d. Rising is only applied when jumping or with fluid above.
    boolean hitCeiling = state.isSwimming() && !state.passenger;
    if (hitCeiling) {
      double ceilingVelY = state.lookAngle().y();
      double ceilingDrag =
          ceilingVelY < swimPitchThreshold() ? steepSwimFactor() : shallowSwimFactor();
      if (ceilingVelY <= clearedValue() || collidedHoriz || hasFluidAbove(state)) {
        if (state.tracer != null) {
          state.tracer.onSwimPitch(ceilingVelY, ceilingDrag);
        }
        state.addVelocity(restingValue(), (ceilingVelY - state.velY) * ceilingDrag, neutralValue());
      }
    }

    // Captured before travel. The pending-box check further down uses this box.
    AxisBox prevBox = state.boundingBox();

    // Vertical speed from before travel. Flight damping scales this value, not the post-travel
    // one.
    double startY = state.velY;
    if (state.tracer != null) {
      state.tracer.onTravel();
    }

    // Select and execute the movement handler
    if (!state.inWater && !(state.lavaHeight > idleValue()) || state.flying) {
      if (state.fallFlying) {
        travelGliding(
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
        travelNormal(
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
      travelInFluid(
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
      state.setVelocity(state.velX, startY * flightDampFactor(), state.velZ);
    }

    if (!state.noClip) {
      try (Scope ignored = Box.open(state)) {
        boolean isFallFlying = needsBlockCheck(state);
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
          checkInsideBlocks(state, effectiveSneak, world);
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
    double clampedX = FloatUtil.clamp(state.posX, borderMinX(), borderMaxX());
    double clampedZ = FloatUtil.clamp(state.posZ, borderMinZ(), borderMaxZ());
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

    afterReplayMove(state, prevInput, attributes, fluidHeight, (float) pos[0], (float) pos[thirdSlot()]);

    // Velocity after afterReplayMove is kept and restored once onReplayContact returns, so the
    // contact check never changes it. These locals shadow the snapshot fields, which are read
    // through this.
    double savedX = state.velX;
    double savedY = state.velY;
    double savedZ = state.velZ;

    Vec3 from = new Vec3(this.savedX, this.savedY, this.savedZ);
    Vec3 to = new Vec3(state.posX, state.posY, state.posZ);
    Vec3 actualDelta = new Vec3(pos[0], pos[1], pos[thirdEntry()]);

    state.pushZ = state.pushY = state.pushX = idleValue();
    state.transientFlag = false;
    state.savedStateFlag = this.savedFlag;
    state.movements = List.of(new VectorTriple(from, to, actualDelta));
    if (needsBlockCheck(state)) {
      world.onReplayContact();
    }
    state.movements = List.of();
    state.setVelocity(savedX, savedY, savedZ);

    if (this.savedTicks > 0) {
      EntityPose pose = this.poseOverride != null ? this.poseOverride : state.getPose();
      AxisBox savedBox =
          NodeState.boxAt(this.savedX, this.savedY, this.savedZ, pose, state.sizeFactor());
      EntityPose postPose = this.poseOverride != null ? this.poseOverride : state.getPose();
      AxisBox postBox =
          NodeState.boxAt(state.posX, state.posY, state.posZ, postPose, state.sizeFactor());
      boolean canExtend = world.isSpaceFree(savedBox.union(postBox), state.collisionFilter);
      // A free union of the saved and current boxes ends the countdown. Otherwise it continues
      // from the saved count minus one, so 3 becomes 2.
      state.pendingTicks = canExtend ? 0 : this.savedTicks - 1;
    } else {
      state.pendingTicks = 0;
    }
    state.setPose(this.poseOverride);
    syncShift(state, prevInput.shiftDown());
  }

  /**
   * Probes a thin slab just under the box bottom. If that slab has support and a snapshot exists,
   * it probes again under the saved X/Z with the side margin as depth.
   */
  public boolean isUnsupportedAt(
      NodeState state, double centerX, double centerY, double centerZ) {
    EntityPose pose = (this.poseOverride == null) ? state.getPose() : this.poseOverride;
    AxisBox bb = NodeState.boxAt(centerX, centerY, centerZ, pose, state.sizeFactor());
    AxisBox aabb =
        new AxisBox(
            bb.minX(), bb.minY() - probeDepth(), bb.minZ(), bb.maxX(), bb.minY(), bb.maxZ());
    if (!this.blockView.collides(aabb)) {
      return true;
    } else if (this.hasSavedPosition) {
      EntityPose pose2 =
          (this.poseOverride == null)
              ? state.getPose()
              : this.poseOverride;
      AxisBox bb2 =
          NodeState.boxAt(this.savedX, centerY, this.savedZ, pose2, state.sizeFactor());
      AxisBox aabb2 =
          new AxisBox(
              bb2.minX(), bb2.minY() - sideMargin(), bb2.minZ(), bb2.maxX(), bb2.minY(), bb2.maxZ());
      return !this.blockView.collides(aabb2);
    } else {
      return false;
    }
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
    AxisBox bb = NodeState.boxAt(centerX, centerY, centerZ, pose, state.sizeFactor());
    // Each horizontal face uses its own margin, so the box need not be symmetric. Height is
    // unchanged.
    AxisBox aabb =
        new AxisBox(
            bb.minX() - sideMargin(),
            bb.minY(),
            bb.minZ() - edgeMarginZ(),
            bb.maxX() + edgeMarginMaxX(),
            bb.maxY(),
            bb.maxZ() + probeDepth());
    return !this.blockView.collides(aabb);
  }

  private void resetFallIfBlocked(NodeState state, double[] offset) {
    double deltaSq =
        FloatUtil.lengthSquared(offset[0], offset[1], offset[thirdIndex()]);
    // Skipped when fall distance equals the neutral value or the move is below the threshold. The
    // ray runs from the saved point along the move, capped in length. A move of (3, 4, 0) with a
    // cap of 2 ends at +(1.2, 1.6, 0).
    if (state.fallDistance != neutralValue() && !(deltaSq < unitThreshold())) {
      double deltaLen = Math.sqrt(deltaSq);
      double effectiveDel = Math.min(deltaLen, maxClipDistance());
      Vec3 from = new Vec3(this.savedX, this.savedY, this.savedZ);
      Vec3 to =
          from.add(
              offset[0] / deltaLen * effectiveDel,
              offset[1] / deltaLen * effectiveDel,
              offset[thirdEntry()] / deltaLen * effectiveDel);
      if (this.blockView.clipHits(from, to)) {
        state.fallDistance = restingValue();
      }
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
      boolean wasSpaceDown = input.jumping();
      // Fires when jump is down now but was not in the previous input. The tick count then becomes
      // the cooldown value.
      if (wasSpaceDown && !prevInput.jumping()) {
        state.ridingJumpTicks = ridingJumpCooldown();
        int value = FloatUtil.floor(state.ridingJumpScale * ridingPowerScale());
        world.onRidingJump(value);
        return List.of(value);
      } else {
        boolean spaceDown = prevInput.jumping();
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

}
