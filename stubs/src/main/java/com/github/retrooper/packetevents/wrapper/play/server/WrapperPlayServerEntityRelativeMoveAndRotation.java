// Stand-in for the PacketEvents library: moves an entity by an offset (at once or as timed steps)
// and turns it. Same layout as the relative move, with yaw and pitch before the ground flag.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.SingleVecDelta;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.SteppedVecDelta;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.VecDelta;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public final class WrapperPlayServerEntityRelativeMoveAndRotation
        extends PacketWrapper<WrapperPlayServerEntityRelativeMoveAndRotation> {
    private int entityId;
    private double deltaX;
    private double deltaY;
    private double deltaZ;
    /** Empty (or null) for a single offset. */
    private List<SteppedVecDelta.Step> steps;
    private float yaw;
    private float pitch;
    private boolean onGround;

    public WrapperPlayServerEntityRelativeMoveAndRotation(int entityId, double deltaX, double deltaY, double deltaZ,
                                                          float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION);
        this.entityId = entityId;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
        this.steps = List.of();
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    public WrapperPlayServerEntityRelativeMoveAndRotation(int entityId, VecDelta delta, float yaw, float pitch,
                                                          boolean onGround) {
        this(entityId, 0, 0, 0, yaw, pitch, onGround);
        if (delta instanceof SingleVecDelta single) {
            deltaX = single.dx();
            deltaY = single.dy();
            deltaZ = single.dz();
        } else {
            steps = ((SteppedVecDelta) delta).steps();
        }
    }

    @Override
    public void read() {
        entityId = readVarInt();
        steps = WrapperPlayServerEntityRelativeMove.readSteps(this);
        deltaX = steps.isEmpty() ? readDouble() : 0;
        deltaY = steps.isEmpty() ? readDouble() : 0;
        deltaZ = steps.isEmpty() ? readDouble() : 0;
        yaw = readFloat();
        pitch = readFloat();
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        WrapperPlayServerEntityRelativeMove.writeSteps(this, steps);
        if (steps == null || steps.isEmpty()) {
            writeDouble(deltaX);
            writeDouble(deltaY);
            writeDouble(deltaZ);
        }
        writeFloat(yaw);
        writeFloat(pitch);
        writeBoolean(onGround);
    }

    public int getEntityId() {
        return entityId;
    }

    public VecDelta getDelta() {
        return WrapperPlayServerEntityRelativeMove.delta(deltaX, deltaY, deltaZ, steps);
    }

    /** The whole offset: the single one, or the sum of the steps. */
    public double getDeltaX() {
        return steps == null || steps.isEmpty() ? deltaX : steps.stream().mapToDouble(SteppedVecDelta.Step::dx).sum();
    }

    public double getDeltaY() {
        return steps == null || steps.isEmpty() ? deltaY : steps.stream().mapToDouble(SteppedVecDelta.Step::dy).sum();
    }

    public double getDeltaZ() {
        return steps == null || steps.isEmpty() ? deltaZ : steps.stream().mapToDouble(SteppedVecDelta.Step::dz).sum();
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public boolean isOnGround() {
        return onGround;
    }
}
