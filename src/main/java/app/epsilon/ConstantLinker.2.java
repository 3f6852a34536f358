package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import java.util.List;
import java.util.Map;

/**
 * Per-tick movement steps for an Entity2. Wherever an EvalContext is attached, each check or
 * velocity change is recorded on it with the same inputs just before the real effect is applied.
 */
public final class ConstantLinker {
    private static final String label = labelValue();
    private static final String jumpKey = jumpKeyValue();
    private static final String modeKey = modeKeyValue();
    private static final String typeKey = typeKeyValue();
    private static final double scale = scaleValue();
    private static final String blockName = blockNameValue();
    private static final float factor = factorValue();
    private final EntityMover blockView;
    private final Binding4 blockAccess;
    private final CollisionState collisionState;
    private final boolean ignoreSneakLimit;
    private boolean enabled;
    private double storedValue;

    /**
     * Spectators never count as touching. The flag only labels the recorded probe; the result
     * always comes from world.isClimbing().
     */
    private static boolean isTouchingSurface(Entity2 entity, World world, CollisionFlag flag) {
        if (entity.isSpectator) {
            return false;
        }
        // try-with-resources closes the scope on every exit path, including the early returns and
        // exceptions.
        try (EvalScope scope = EvalContext.scope(entity)) {
            if (entity.eval != null) {
                entity.eval.recordProbe(flag, entity.isFlying ? ProbeContext.GLIDING : ProbeContext.DEFAULT);
            }
            return world.isClimbing();
        }
    }

    private boolean isSpaceAboveFree(Entity2 entity) {
        try (EvalScope scope = EvalContext.scope(entity)) {
            EvalContext eval = entity.eval;
            if (eval != null) {
                // The recorded head position mirrors the Y offset used in the real lookup below,
                // so both describe the same block.
                Expr top = Expr.subtract(Expr.add(eval.term(CollisionFlag.HEAD, 1), Expr.constant(riseTermValue())), Expr.constant(dropTermValue()));
                eval.recordBlockCheck(eval.term(CollisionFlag.HEAD, 0), top, eval.term(CollisionFlag.HEAD, thirdAxisValue()), ProbeContext.BLOCK);
            }
            // Only the single block in the entity's own column at the offset height is tested.
            return blockView.isFree(entity.getBlockX(), MathHelper.floorToInt(entity.posY + padZValue() - dropValue()), entity.getBlockZ());
        }
    }

    private boolean isBoxFree(Entity2 entity, BoundingBox box) {
        try (EvalScope scope = EvalContext.scope(entity)) {
            MotionState state = entity.motionState;
            if (entity.eval != null) {
                entity.eval.recordBoxCheck(state.position(), state.velocity(), entity.getWidth(), entity.getHeight(), box);
            }
            return blockView.noCollision(box);
        }
    }

    public static CircleBounds resolveMovement(Entity2 entity, DirectionInput input,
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
        boolean sneaking = input.isSneaking();
        // Without remote motion, the remote values replace everything computed above, including
        // the sneaking flag.
        if (!entity.hasRemoteMotion) {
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

    private void updateFluidState(Entity2 entity, AttributeMap attributes, Map keys) {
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
            if (entity.jumpCooldown == 0) {
                applyFallDamage(entity, attributes, keys);
                entity.jumpCooldown = resetTicksValue();
            }
        } else {
            // Otherwise push upwards through the fluid
            if (entity.eval != null) {
                entity.eval.recordAddVelocity(baseValue(), liquidJumpValue(), thresholdValue());
            }
            entity.addVelocity(baseValue(), liquidJumpValue(), thresholdValue());
        }
    }

    private void updatePose(Entity2 entity, boolean sneaking) {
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
        } else if (entity.isFlying) {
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

    private void sendMovementState(Entity2 entity, boolean sneaking, World world) {
        EvalContext eval = entity.eval;
        boolean collidingH = entity.inFluid;
        boolean gated = false;
        // The block-name lookup runs only when an EvalContext exists and the entity is in fluid.
        if (eval != null && collidingH) {
            PackedState state = computeMoveState(entity, moveStepValue());
            gated = blockAccess.name(blockView.getBlockIndex(state.getStepCount(), state.getEndIndex(), state.getStartIndex())).equals(blockNameValue());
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
                case DualMode pass -> eval.apply(pass.isEnabled(), pass.isVisible());
                case SingleMode pass -> eval.applyMode(collidingH, pass.isEnabled());
            }
        }

        // The heading is compared against the snapshot taken before the passes ran, so it is sent
        // only when a pass changed it.
        if (entity.heading != originX) {
            eval.setHeading(entity.heading);
        }
    }

    private boolean checkObstructed(Entity2 entity) {
        if (entity.inFluid) {
            PackedState state = computeMoveState(entity, lowerIndexValue());
            // A solid flagged block at the computed fluid position ends the check early.
            if (blockAccess.hasFlag(blockView.getBlockIndex(state.getStepCount(), state.getEndIndex(), state.getStartIndex()), solidFlagValue())) {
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
        return end.subtract(cur).length() > minDistSqValue() && hasCollisionBetween(entity, end, cur);
    }

    private boolean hasCollisionBetween(Entity2 entity, Vec3 a, Vec3 b) {
        BoundingBox union = Entity2
                .boxAt(a.getX(), a.getY(), a.getZ(), entity.getWidth(), entity.getHeight())
                .union(Entity2
                        .boxAt(b.getX(), b.getY(), b.getZ(), entity.getWidth(), entity.getHeight()));
        // This counts the block cells the union covers. Floored x extents of 2 to 4, for example,
        // give an x factor of 2 plus padXValue().
        double volume = ((double) MathHelper.floorToInt(union.getMaxX()) - MathHelper.floorToInt(union.getMinX()) + padXValue())
                * ((double) MathHelper.floorToInt(union.getMaxY()) - MathHelper.floorToInt(union.getMinY()) + padYValue())
                * ((double) MathHelper.floorToInt(union.getMaxZ()) - MathHelper.floorToInt(union.getMinZ()) + padZValue());
        // An oversized region counts as a collision without scanning, which bounds the loop below.
        if (volume > volumeLimitValue()) {
            return true;
        }

        // The bounds are inclusive, so the cells holding each floored maximum are scanned too.
        for (int x = MathHelper.floorToInt(union.getMinX()); x <= MathHelper.floorToInt(union.getMaxX()); ++x) {
            for (int y = MathHelper.floorToInt(union.getMinY()); y <= MathHelper.floorToInt(union.getMaxY()); ++y) {
                for (int z = MathHelper.floorToInt(union.getMinZ()); z <= MathHelper.floorToInt(union.getMaxZ()); ++z) {
                    if (blockAccess.hasFlag(blockView.getBlockIndex(x, y, z), blockFlagValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void applyMovement(Entity2 entity, AttributeMap attributes, Map keys, DirectionInput input, float strafe, float forward, World world) {
        // This is taken from the motion before any movement this tick.
        boolean flaggedVertical = entity.motionY <= thresholdValue();
        if (entity.eval != null) {
            entity.eval.setVerticalSpeed(entity.motionY);
        }

        // The Y before moving is kept so tryStepUp can compare against it.
        double originY = entity.posY;
        double fallGravity = entity.hasNoGravity ? baseValue() : attributes.getValue(AttributeKeys.GRAVITY);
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

    private void applyLandingState(Entity2 entity) {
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

    private void applySpeedAttributes(Entity2 entity, AttributeMap attributes, Map keys, DirectionInput input, float strafe, float forward, World world, double gravityFactor, boolean flaggedVertical, double originY) {
        float baseSpeed = entity.isSprinting ? sprintFovValue() : walkFovValue();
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

        // Input must be applied before moveEntity so the move uses it.
        applyRelativeInput(entity, swimSpeed, strafe, verticalInputValue(), forward);
        moveEntity(entity, attributes, keys, input, strafe, forward, world);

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

    private void applyGroundMovement(Entity2 entity, AttributeMap attributes, Map keys, DirectionInput input, float strafe, float forward, World world, double gravityFactor, boolean flaggedVertical, double originY) {
        applyRelativeInput(entity, stepRateValue(), strafe, minSpeedValue(), forward);

        moveEntity(entity, attributes, keys, input, strafe, forward, world);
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
}
