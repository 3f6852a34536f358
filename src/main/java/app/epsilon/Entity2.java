package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import java.util.ArrayList;
import java.util.List;

/**
 * The simulated physics state of one entity: position, velocity, input motion, rotation, size and
 * the flags the movement steps read and set. evalContext, when set, records the move (see
 * EvalContext); eval, originBox and box name the same context for the code that reads it there.
 */
final class Entity2 {
    double posX;
    double posY;
    double posZ;
    double velocityX;
    double velocityY;
    double velocityZ;
    /** The input motion of this tick. */
    double motionX;
    double motionY;
    double motionZ;
    float yaw;
    float pitch;
    double heading;
    float width;
    float height;
    float eyeHeight;
    float speed;

    boolean onGround;
    boolean sneaking;
    boolean sprinting;
    boolean isSprinting;
    boolean flying;
    boolean isFlying;
    boolean gliding;
    boolean isFalling;
    boolean isSpectator;
    boolean isSpinAttacking;
    boolean inWater;
    boolean inFluid;
    boolean inLiquid;
    boolean onLandSurface;
    boolean noClip;
    boolean hasNoGravity;
    boolean hasRemoteMotion;
    boolean hasSlipperyWalk;
    boolean ignoreBounceLimit;
    boolean horizontalCollision;
    boolean minorHorizontalCollision;
    boolean verticalCollision;
    boolean verticalCollisionBelow;
    boolean poseLocked;
    boolean remote;
    boolean remoteOnGround;
    boolean skipMoveEffects;
    boolean stepEligible;
    boolean stepped;
    boolean stepping;
    boolean forceStep;
    boolean stepBlocked;
    boolean supported;
    boolean pushable;
    boolean inactive;
    boolean trackedFlag;
    boolean sleeping;
    boolean swimming;
    boolean usingItem;

    float fallDistance;
    float prevFallDistance;
    double peakHeight;
    double fluidLevel;
    double heightOffset;
    float pushStrength;
    double remoteX;
    double remoteZ;
    float savedX;
    float savedY;
    float savedZ;
    double stuckMultiplierX;
    double stuckMultiplierY;
    double stuckMultiplierZ;
    int age;
    int ticks;
    int jumpCooldown;
    byte blockedFlag;
    MoveType moveType = MoveType.WALKING;
    EntityPose pose = EntityPose.STANDING;
    AttributeMap attributes;
    /** Control values other than yaw and pitch, by ControlSlot ordinal. */
    final float[] controls = new float[ControlSlot.values().length];
    BitMask mask;
    Vec3 startPos;
    final List pathSegments = new ArrayList<>();

    EvalContext evalContext;
    EvalContext eval;
    EvalContext originBox;
    EvalContext box;

    /** The last move: position before and after, and the motion asked for. */
    Vec3 movedFrom;
    Vec3 movedTo;
    Vec3 movedBy;

    int getBlockX() {
        return MathHelper.floorToInt(posX);
    }

    int getBlockY() {
        return MathHelper.floorToInt(posY);
    }

    int getBlockZ() {
        return MathHelper.floorToInt(posZ);
    }

    int blockX() {
        return getBlockX();
    }

    int blockY() {
        return getBlockY();
    }

    int blockZ() {
        return getBlockZ();
    }

    float getWidth() {
        return width;
    }

    float width() {
        return width;
    }

    float getHeight() {
        return height;
    }

    float height() {
        return height;
    }

    float getEyeHeight() {
        return eyeHeight;
    }

    float eyeHeight() {
        return eyeHeight;
    }

    double getHeightOffset() {
        return heightOffset;
    }

    double getFluidLevel() {
        return fluidLevel;
    }

    /** A control value; YAW and PITCH are the entity's rotation. */
    float slot(ControlSlot slot) {
        return switch (slot) {
            case YAW -> yaw;
            case PITCH -> pitch;
            default -> controls[slot.ordinal()];
        };
    }

    float rotation(ControlSlot slot) {
        return slot(slot);
    }

    float getValue(ControlSlot slot) {
        return slot(slot);
    }

    EntityPose currentPose() {
        return pose;
    }

    EntityPose getPose() {
        return pose;
    }

    void setPose(EntityPose pose) {
        this.pose = pose;
    }

    AttributeMap getAttributes() {
        return attributes;
    }

    MoveType getMoveType() {
        return moveType;
    }

    MoveType getMoveState() {
        return moveType;
    }

    boolean isSleeping() {
        return sleeping;
    }

    boolean isSwimmingState() {
        return swimming;
    }

    boolean isUsingItem() {
        return usingItem;
    }

    boolean isInFluid() {
        return inFluid;
    }

    /** The box of this entity's size standing at point: width wide on x and z, height tall. */
    BoundingBox boxAt(Vec3 point) {
        double half = width / 2.0;
        return new BoundingBox(point.x() - half, point.y(), point.z() - half, point.x() + half, point.y() + height, point.z() + half);
    }

    BoundingBox getBoundingBox() {
        return boxAt(new Vec3(posX, posY, posZ));
    }

    BoundingBox boundingBox() {
        return getBoundingBox();
    }

    BoundingBox getBounds() {
        return getBoundingBox();
    }

    double yawSin() {
        return Math.sin(Math.toRadians(yaw));
    }

    double yawCos() {
        return Math.cos(Math.toRadians(yaw));
    }

    void setPosition(double x, double y, double z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    void setVelocity(double x, double y, double z) {
        velocityX = x;
        velocityY = y;
        velocityZ = z;
    }

    void addVelocity(double x, double y, double z) {
        velocityX += x;
        velocityY += y;
        velocityZ += z;
    }

    void setMotion(double x, double y, double z) {
        motionX = x;
        motionY = y;
        motionZ = z;
    }

    /** As setMotion, and sets whether the motion met a horizontal collision. */
    void setMotion(double x, double y, double z, boolean collided) {
        setMotion(x, y, z);
        horizontalCollision = collided;
    }

    /**
     * Adds push to the velocity; with a limit, each axis of the push is first held to the limit's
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

    /**
     * Adds a downward move to the fall distance; landing moves it to prevFallDistance and clears
     * it.
     */
    void handleFall(double dy) {
        if (onGround) {
            prevFallDistance = fallDistance;
            fallDistance = 0.0F;
        } else if (dy < 0.0) {
            fallDistance -= dy;
        }
    }

    void onMoved(Vec3 before, Vec3 after, Vec3 motion) {
        movedFrom = before;
        movedTo = after;
        movedBy = motion;
    }
}
