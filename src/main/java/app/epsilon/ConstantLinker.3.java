package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import java.util.Map;
import java.util.function.Predicate;

public final class ConstantLinker {
    private static final String NAME = nameValue();
    private static final String TAG = tagValue();
    private static final String GROUP = groupValue();
    private static final String SKIP_KEY = skipKeyValue();
    private static final String KIND = kindValue();
    private static final float SCALE = scaleValue();
    private final BlockView blockView;
    private final BlockAccess blockAccess;
    private final CollisionState collisionState;
    private final boolean ignoreSneakLimit;
    private boolean hasSavedPosition;
    private double savedX;
    private double savedY;
    private double savedZ;
    private double savedOffset;
    /**
     * Null means the state's current pose is used for boxes.
     */
    private EntityPose poseOverride;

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
        // The box is raised by velocityY + exitLift - posY + stepHeight on top of the horizontal
        // velocity. The step is taken only if that spot has no collision and no liquid.
        BlockCollisionBox steppedBox = state.getBoundingBox().offset(state.velocityX, state.velocityY + exitLift() - state.posY + stepHeight, state.velocityZ);

        boolean canStepUp;
        try (Scope ignored = EvalContext.enter(state)) {
            if (state.evalContext != null) state.evalContext.recordBox(steppedBox);
            canStepUp = blockView.noCollision(steppedBox) && !blockView.containsLiquid(steppedBox);
        }
        if (canStepUp) {
            if (state.evalContext != null) state.evalContext.recordSet(1, exitTraceValue());
            state.setVelocity(state.velocityX, exitSpeed(), state.velocityZ);
        }
    }

    private void applyMovementInput(NodeState state, AttributeMap attributes, Map map, DirectionInput input, float innateForward, float innateStrafe,
                                           boolean isJumping, boolean jumping, World world) {
        float slip = defaultFactor();
        if (state.onGround) {
            try (Scope ignored = EvalContext.enter(state)) {
                slip = blockAccess.getFriction(getBlockBelow(state, belowOffset(), CollisionFlag.GROUND,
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

            moveRelative(state, speed, innateForward, noInput(), innateStrafe);
        }

        // Step-up runs before resolveMovement, so the raised vertical velocity is the one that
        // gets resolved.
        if (isTouchingSurface(state, world, CollisionFlag.GROUND)) {
            tryStepUp(state, input.getStepHeight());
        }
        resolveMovement(state, attributes, map, input, innateForward, innateStrafe, world);

        // Captured after resolveMovement, so the damping at the end works on the resolved
        // velocity.
        double x = state.velocityX;
        double y = state.velocityY;
        double z = state.velocityZ;

        if (state.evalContext != null && !map.containsKey(skipKeyValue())) {
           state.evalContext.recordVelocityY(state.velocityY);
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
                state.evalContext.recordBlend(liftTraceFactor() * (climbCooldown.getLevel() + 1), climbSpeed());
            }
            // Moves y a liftBlend fraction of the way toward liftPerLevel times (level + 1), and
            // this replaces gravity for the tick. Level 0 targets one liftPerLevel, level 2
            // targets three.
            y = y + ((liftPerLevel() * (climbCooldown.getLevel() + 1) - y) * liftBlend());
        } else {
            double climbCap = state.noGravity ? restValue() : attributes.getValue(AttributeKeys.GRAVITY);
            // Reads state.velocityY, not the local y, so the gravity cap depends on the resolved
            // velocity even when y was just set to the climb speed.
            if (state.velocityY <= noMotion()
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

        return new ModifiedSegment(blockSpeedFactors, stepHeight, ticksSinceDamage, state.velocityX, state.velocityZ,
                climbCooldown != null,
                climbCooldown == null ? noMotion() : (liftPerLevel() * (climbCooldown.getLevel() + 1)),
                gravity,
                climbCap, computeBaseSpeed(state.getCollisionState(), attributes));
    }

    // Steers the state along a planned segment, or else refreshes its horizontal collision flags.
    public void updatePath(NodeState state, Map map, float heading, float[] pathData, double offsetX, double offsetZ,
            boolean ascending, double ascentHeight, double dropHeight, boolean skipPath, boolean collision) {
        // Path steering runs only with no pending correction, no skip, no horizontal collision and
        // no vehicle. Otherwise motion is reset and collision flags refreshed.
        if (!state.pendingCorrection && !skipPath && !state.horizontalCollision && state.vehicle == null) {
            AttributeMap attributes = state.getAttributes();
            double pathX = isIdle(offsetX, offsetZ) ? noMotion() : offsetX;
            double pathZ = isIdle(offsetX, offsetZ) ? baseline() : offsetZ;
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
            SegmentPath path = SegmentPath.create(pathData, pathX, pathZ, dirX * inputScale, dirZ * inputScale,
                    hasSavedPosition && !state.noClip && !state.flying ? computePathFactor(state, attributes) : defaultFactor(),
                    speed, boosted, state.velocityY);
            if (path != null && path.accepts(heading, state.velocityX, state.velocityZ)) {
                if (!validateSweptPath(state, path, collision)) {
                    return;
                }
                // A path at or below the minimum distance returns with velocity unchanged and
                // lastPath not updated.
                if (path.distance() <= minPathDistance()) {
                    return;
                }
                Vec3 velocity = path.velocityAt(pathStep());
                state.setVelocity(velocity.x(), velocity.y(), velocity.z());
                state.lastPath = PathSnapshot.of(path);
                return;
            }
            state.resetMotion();
            return;
        }
        boolean collided = state.horizontalCollision;
        if (!collided && (state.pendingCorrection || skipPath) && !state.noClip) {
            BlockCollisionBox box = NodeState.boxAt(savedX, state.posY, savedZ,
                    poseOverride == null ? state.getPose() : poseOverride, state.getWidth());
            // Only X and Z are widened, so blocks directly above or below the box do not count as
            // collision.
            collided = !blockView.noCollision(new BlockCollisionBox(box.minX() - margin(), box.minY(), box.minZ() - boxMarginMinZ(),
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
            double[] xBounds = path.bounds();

            double startX = savedX + xBounds[0];
            double endX = savedX + xBounds[1];
            double startZ = savedZ + xBounds[minZIndex()];
            double endZ = savedZ + xBounds[maxZIndex()];

            EntityPose pose = poseOverride != null ? poseOverride : state.getPose();
            float width = state.getWidth();

            // Union of a box at the lower Y at the start and at the higher Y at the end, so the
            // whole vertical span between saved and current position is tested.
            BlockCollisionBox sweepBox = NodeState
                    .boxAt(startX, Math.min(savedY, state.posY), startZ, pose, width)
                    .union(NodeState
                            .boxAt(endX, Math.max(savedY, state.posY), endZ, pose, width));

            if (!blockView.noCollision(sweepBox)) {
                state.resetMotion();
                if (!state.noClip) {
                    state.horizontalCollision = jumping;
                    if (!jumping)
                        state.minorHorizontalCollision = false;
                }
                return false;
            }

            // Unless flying, both X ends and both Z ends must stay in the current block column.
            if (!state.flying && (MathHelper.floor(startX) != state.blockX() || MathHelper.floor(endX) != state.blockX()
                    || MathHelper.floor(startZ) != state.blockZ() || MathHelper.floor(endZ) != state.blockZ())) {
                state.resetMotion();
                return false;
            }

            for (int blockX = MathHelper.floor(sweepBox.minX());
                 blockX <= MathHelper.floor(sweepBox.maxX()); blockX++) {
                for (int blockY = MathHelper.floor(sweepBox.minY());
                     blockY <= MathHelper.floor(sweepBox.maxY()); blockY++) {
                    for (int blockZ = MathHelper.floor(sweepBox.minZ());
                         blockZ <= MathHelper.floor(sweepBox.maxZ()); blockZ++) {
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
        Vec3 velocity = new Vec3(state.velocityX, state.velocityY, state.velocityZ);
        Vec3 look = state.getLookVector();
        float pitch = state.getRotation(ControlSlot.PITCH);
        double flyMax = state.noGravity ? restValue()
                : attributes.getValue(AttributeKeys.GRAVITY);
        if (state.velocityY <= restValue() && map.containsKey(fallCapKey())) {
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
        motion = motion.add(baseline(), packetHorizontal * (glideBase() + pitchFactor * glidePitchFactor()), noMotion());

        // While descending, part of the fall is turned into horizontal speed along the look
        // direction. Dividing by keepXaxis is guarded here and in the next two checks.
        if (motion.y() < baseline() && keepXaxis > floorValue()) {
            double horizontalBoost = motion.y() * diveFactor() * pitchFactor;
            motion = motion.add(
                    packetVelocity.x() * horizontalBoost / keepXaxis,
                    horizontalBoost,
                    packetVelocity.z() * horizontalBoost / keepXaxis
            );
        }

        if (slideMultiplier < lowerBound() && keepXaxis > noMotion()) {
            double motionBoost = horizontalSpeed * -MathHelper.sin((double) slideMultiplier) * climbFactor();
            motion = motion.add(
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
            motion = motion.add(xDelta, baseline(), zDelta);
        }

        return motion.multiply(dragX(), dragY(), dragZ());
    }

    private void resetVelocityState(NodeState state, boolean hasTeleported) {
        state.fallDistance = restValue();
        if (state.evalContext != null) {
            state.evalContext.recordFallDistance(noMotion());
        }

        double centerX = MathHelper.clamp(state.velocityX, minReset(), maxResetX());
        double centerZ = MathHelper.clamp(state.velocityZ, minResetZ(), maxResetZ());

        double centerY = Math.max(state.velocityY, minReset());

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
            state.evalContext.recordReset(shouldSetOnGround, state.velocityX, state.velocityY, state.velocityZ);
        }
        state.setVelocity(centerX, centerY, centerZ);
    }

    public static void moveWhile(NodeState state, Predicate condition) {
        applyPredicateMove(state, condition, defaultFactor(), null);
    }

    public static void moveWhile(NodeState state, Predicate condition, float speed) {
        applyPredicateMove(state, condition, speed, null);
    }

}
