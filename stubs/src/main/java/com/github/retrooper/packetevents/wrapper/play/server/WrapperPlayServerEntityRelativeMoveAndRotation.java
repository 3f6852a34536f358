// Stand-in for the PacketEvents library: moves an entity by an offset (at once or as timed steps)
// and turns it. Same layout as the relative move, with yaw and pitch before the ground flag.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.SingleVecDelta;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.SteppedVecDelta;
import com.github.retrooper.packetevents.protocol.vector.vecdelta.VecDelta;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityRelativeMoveAndRotation
        extends PacketWrapper<WrapperPlayServerEntityRelativeMoveAndRotation> {
    private int entityId;
    private VecDelta delta;
    private float yaw;
    private float pitch;
    private boolean onGround;

    public WrapperPlayServerEntityRelativeMoveAndRotation(int entityId, double deltaX, double deltaY, double deltaZ,
                                                          float yaw, float pitch, boolean onGround) {
        this(entityId, new SingleVecDelta(deltaX, deltaY, deltaZ), yaw, pitch, onGround);
    }

    public WrapperPlayServerEntityRelativeMoveAndRotation(int entityId, VecDelta delta, float yaw, float pitch,
                                                          boolean onGround) {
        super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION);
        this.entityId = entityId;
        this.delta = delta;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        delta = WrapperPlayServerEntityRelativeMove.readVecDelta(this);
        yaw = readFloat();
        pitch = readFloat();
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        WrapperPlayServerEntityRelativeMove.writeVecDelta(this, delta);
        writeFloat(yaw);
        writeFloat(pitch);
        writeBoolean(onGround);
    }

    public int getEntityId() {
        return entityId;
    }

    public VecDelta getDelta() {
        return delta;
    }

    /** The whole offset: the single one, or the sum of the steps. */
    public double getDeltaX() {
        return delta instanceof SteppedVecDelta s ? s.steps().stream().mapToDouble(SteppedVecDelta.Step::dx).sum()
                : ((SingleVecDelta) delta).dx();
    }

    public double getDeltaY() {
        return delta instanceof SteppedVecDelta s ? s.steps().stream().mapToDouble(SteppedVecDelta.Step::dy).sum()
                : ((SingleVecDelta) delta).dy();
    }

    public double getDeltaZ() {
        return delta instanceof SteppedVecDelta s ? s.steps().stream().mapToDouble(SteppedVecDelta.Step::dz).sum()
                : ((SingleVecDelta) delta).dz();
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
