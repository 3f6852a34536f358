// Stand-in for the PacketEvents library: sets an entity's position, straight or through timed
// steps, and its rotation. Layout: the VarInt id, a flag (true: steps), the position or the steps
// with their tick offsets, yaw, pitch, the ground flag.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.EntityPositionData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.vector.positionpath.PositionPath;
import com.github.retrooper.packetevents.protocol.vector.positionpath.SinglePositionPath;
import com.github.retrooper.packetevents.protocol.vector.positionpath.SteppedPositionPath;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityPositionSync extends PacketWrapper<WrapperPlayServerEntityPositionSync> {
    private int id;
    private PositionPath position;
    private float yRot;
    private float xRot;
    private boolean onGround;

    public WrapperPlayServerEntityPositionSync(int id, PositionPath position, float yRot, float xRot,
                                               boolean onGround) {
        super(PacketType.Play.Server.ENTITY_POSITION_SYNC);
        this.id = id;
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        id = readVarInt();
        position = readBoolean()
                ? new SteppedPositionPath(readList(w -> new SteppedPositionPath.Step(w.readVector3d(), w.readVarInt())))
                : new SinglePositionPath(readVector3d());
        yRot = readFloat();
        xRot = readFloat();
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(id);
        if (position instanceof SteppedPositionPath stepped) {
            writeBoolean(true);
            writeList(stepped.getSteps(), (w, step) -> {
                w.writeVector3d(step.position());
                w.writeVarInt(step.tickOffset());
            });
        } else {
            writeBoolean(false);
            writeVector3d(position.getEndPosition());
        }
        writeFloat(yRot);
        writeFloat(xRot);
        writeBoolean(onGround);
    }

    public int getId() {
        return id;
    }

    public PositionPath getPosition() {
        return position;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public boolean isOnGround() {
        return onGround;
    }

    /** The end position and the rotation; this packet carries no motion, so the delta is zero. */
    public EntityPositionData getValues() {
        return new EntityPositionData(position.getEndPosition(), Vector3d.zero(), yRot, xRot);
    }
}
