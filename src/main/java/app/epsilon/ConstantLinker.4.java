package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import java.util.Map;
import java.util.function.Predicate;

// Movement simulation: path interpolation, jumping, edge back-off, world collision, bounce and friction.
public final class ConstantLinker {
    private static final String CLIMBABLE_NAME = climbableName();
    private static final String JUMP_KEY = jumpKey();
    private static final String FLY_TAG = flyTag();
    private static final double MAX_STEP_HEIGHT = maxStepHeight();
    private static final String BLOCK_KEY = blockKey();
    private final EntityMover blockView;
    private final Binding4 blockAccess;
    private final PlayerState collisionState;
    private final MovementSolver options;
    private final boolean ignoreSneakLimit;
    private boolean hasSavedPosition;
    private double savedX;
    private double savedY;
    private double savedZ;
    private double savedFallDistance;
    private int savedAge;
    private boolean savedFlag;
    private int savedTicks;

    /**
     * Advances an entity along its interpolation stroke toward the tracked target,
     * taking the shifted origin only when the predicate accepts the box at that point.
     */
    public static void applyPredicateMove(Entity2 entity, Predicate predicate, float speed, StatCounters counter) {
        Stroke stroke = entity.stroke;
        if (entity.settings().smoothPaths()) {
            if (entryGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) {
                        break;
                    }
                }
            }
            Vec3 probe = new Vec3(entity.posX, entity.posY, entity.posZ).subtract(stroke.target());
            filter:{
                // The stroke is filtered only once the entity has drifted farther than
                // pathJumpDistance() from the target.
                if (probe.length() > pathJumpDistance()) {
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

            Path2 path = stroke.route().trimConsumed();
            Vec3 target = path.colorAt(stroke.origin());
            entity.setPosition(target.x(), target.y(), target.z());
            // An empty path clears the stroke after the final position is set.
            if (!path.hasSegments()) {
                entity.stroke = null;
                return;
            }
            // The remaining path is split by speed and the size derived from the entity's
            // settings.
            entity.stroke = stroke.withPath(path.split(speed, Stroke.sizeOf(entity.settings())), target, entity.yaw, entity.pitch);
            return;
        }

        // The fraction grows as steps falls; with steps 4 it is a quarter of fullScale(), and with
        // steps 1 it is fullScale() itself.
        double stepLength = fullScale() / stroke.steps();
        Vec3 origin = stroke.origin();
        Vec3 target = stroke.target();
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
        if (stroke.steps() > 1) {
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
    private boolean canFitPose(Entity2 entity, EntityPose pose) {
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
    private void applyFallDamage(Entity2 entity, AttributeMap attributes, Map map) {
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
                bonus = boostPerLevel() * (countdown.amplifier() + unitFloat());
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
                    entity.evalContext.traceJump(entity.velocityY, damage);
                    if (loopGuard() != 0) break trace;
                }
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }

            // Taking the max keeps a higher upward velocity the entity already had.
            entity.velocityY = Math.max(damage, entity.velocityY);
            if (entity.sprinting) {
                // The sprint boost points along the facing direction; both components are traced
                // separately.
                double dx = -entity.yawSin() * sprintBoostX();
                double dz = entity.yawCos() * sprintBoostZ();
                entity.velocityX += dx;
                entity.velocityZ += dz;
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
    private float getBlockSpeedFactor(Entity2 entity, CollisionFlag flag) {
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
    private static void applyRelativeInput(Entity2 entity, float scale, float inputX, float inputY, float inputZ) {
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
            Entity2 target = entity;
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
        Entity2 target = entity;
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
    private void resolveMovement(Entity2 entity, AttributeMap attributes, Map map, DirectionInput input, float forward, float strafe, World world) {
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
            savedTicks = entity.ticks;
        }

        collideWithWorld(entity, attributes, map, input.isSneaking(), forward, strafe, world);
        // The horizontal displacement actually achieved by the collision step is passed on as the
        // forward and strafe values.
        handleStepMovement(entity, input, attributes, map, (float)(entity.posX - startX), (float)(entity.posZ - startZ));
    }

    /** Runs the movement solver when the entity is on ground, not sneaking, not in liquid, has vertical input and a high enough block speed factor. */
    public void handleStepMovement(Entity2 entity, DirectionInput inputCopy, AttributeMap attributes, Map map, float forward, float strafe) {
        DirectionInput input = inputCopy;
        Entity2 ent = entity;
        // The solver runs only when age is not positive, the entity is on ground, not sneaking,
        // not in liquid, has vertical input and the block speed factor reaches
        // minStepSpeedFactor().
        if (ent.age > 0 || !ent.onGround || input.isSneaking() || ent.inLiquid || !input.hasVerticalInput() || !(getBlockSpeedFactor(ent, CollisionFlag.MOVEMENT) >= minStepSpeedFactor())) {
            return;
        }

        try (Scope scope = EvalContext.enter(entity)) {
            options.step(blockView, entity, input, attributes, (Countdown)map.get(stepEffectKey()), forward, strafe);
        }
    }

    /** Applies world collision, updates velocity, and stores the resulting offset. */
    private void collideWithWorld(Entity2 entity, AttributeMap attributes, Map map, boolean jumping, float forward, float strafe, World world) {
        // noClip moves by the full velocity with no collision. It clears every collision flag, and
        // no friction is applied on this path.
        if (entity.noClip) {
            boolean firstFlag = false;
            boolean secondFlag = true;
            if (entity.evalContext != null) {
                entity.evalContext.traceMoveStart(entity.posX, entity.posY, entity.posZ, entity.velocityX, entity.velocityY, entity.velocityZ, firstFlag, secondFlag);
            }

            entity.setPosition(entity.posX + entity.velocityX, entity.posY + entity.velocityY, entity.posZ + entity.velocityZ);
            world.unload();
            entity.horizontalCollision = false;
            entity.verticalCollision = false;
            entity.verticalCollisionBelow = false;
            entity.minorHorizontalCollision = false;
        } else {
            float stepHeight = (float)attributes.getValue(AttributeKeys.STEP_HEIGHT);
            double moveX = entity.velocityX;
            double moveY = entity.velocityY;
            double moveZ = entity.velocityZ;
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
            // input.isSneaking(). Edge back-off also needs the entity not flying and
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
                offsets = blockView.collide(moveX, moveY, moveZ, box, stepHeight, entity.onGround, listener);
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
                double cos = VectorMath.cos(yaw);
                double sin = VectorMath.sin(yaw);
                double rx = VectorMath.rotateX(cos, sin, forward, strafe);
                double ry = VectorMath.rotateZ(cos, sin, forward, strafe);
                entity.minorHorizontalCollision = VectorMath.isMinorCollision(rx, ry, offsets[0], offsets[zAxis()]);
                if (entity.evalContext != null) {
                    entity.evalContext.traceMinorCollision(rx, ry, offsets[0], offsets[zAxisIndex()], entity.minorHorizontalCollision);
                }
            }

            if (!entity.skipMoveEffects) {
                MoveHooks.moveEntity(entity, world);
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
                    entity.velocityX = clearedValue();
                    if (ctx != null) {
                        ctx.traceVelocityReset(0, baseValue());
                    }
                }

                if (changedZ) {
                    entity.velocityZ = restValue();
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
                        ctx.traceVerticalVelocity(entity.velocityY);
                    }

                    if (ctx != null && stopped) {
                        ctx.traceVelocityScale(1, neutralValue());
                    } else if (ctx != null && entity.velocityY < clearedValue()) {
                        ctx.traceVelocityScale(1, -(double)stepSpeed);
                    }

                    entity.velocityY = applyDrag(entity.velocityY, stopped, stepSpeed);
                }
            }

            // Friction is applied after the collision response, so it also scales velocity that
            // was just reflected; flying and gliding skip it.
            if (!entity.flying && !entity.gliding) {
                AttributeMap attrCopy = attributes;
                Entity2 entityCopy = entity;
                float friction = computeBlockFriction(entityCopy, attrCopy);
                if (entityCopy.evalContext != null && friction != unitFloat()) {
                    entityCopy.evalContext.traceVelocityScale(0, friction);
                    entityCopy.evalContext.traceVelocityScale(zAxis(), friction);
                }

                entityCopy.velocityX *= (double)friction;
                entityCopy.velocityZ *= (double)friction;
            }
        }
    }

    /** Computes horizontal block friction using the block under the entity's feet. */
    private float computeBlockFriction(Entity2 entity, AttributeMap attributes) {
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
    private void applyDirectionalMotion(Entity2 entity, AttributeMap attributes, Map map, boolean jumping, boolean negateX, boolean negateZ, double step) {
        // While the jumping flag is set, rebound uses baseValue() instead of the REBOUND
        // attribute.
        double factor = jumping ? baseValue() : attributes.getValue(AttributeKeys.REBOUND);
        double startX = entity.velocityX;
        double startY = entity.velocityY;
        double startZ = entity.velocityZ;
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
                Entity2 entityCopy = entity;
                double limit = entityCopy.ignoreBounceLimit ? neutralValue() : attrCopy.getValue(AttributeKeys.BOUNCE_LIMIT);
                // The fall cap applies only while not rising and when the map holds the cap key,
                // and it can only lower the limit.
                double clampedLimit = entityCopy.velocityY <= clearedValue() && mapCopy.containsKey(fallCapKey()) ? Math.min(limit, fallCapLimit()) : limit;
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
                Entity2 entityCopy = entity;
                double limit = entityCopy.ignoreBounceLimit ? neutralValue() : attrCopy.getValue(AttributeKeys.BOUNCE_LIMIT);
                // The limit is recomputed here because this branch also covers ceiling hits, where
                // the landing block above was not run.
                double clampedLimit = entityCopy.velocityY <= clearedValue() && mapCopy.containsKey(fallCapKey()) ? Math.min(limit, fallCapLimit()) : limit;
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
    private boolean hasClearanceBelow(Entity2 entity, float minHeight) {
        // Being on ground always counts as clearance.
        if (entity.onGround) {
            return true;
        }
        if (entity.evalContext != null) {
            entity.evalContext.traceFallCheck(entity.fallDistance, minHeight);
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
}
