// Stand-in for the PacketEvents library: sets an entity's position, straight or through timed
// steps, and its rotation. Layout: the VarInt id, a VarInt step count, the position (with no
// steps) or each step's position and tick offset, yaw, pitch, the ground flag.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.EntityPositionData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.vector.positionpath.PositionPath;
import com.github.retrooper.packetevents.protocol.vector.positionpath.SinglePositionPath;
import com.github.retrooper.packetevents.protocol.vector.positionpath.SteppedPositionPath;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public final class WrapperPlayServerEntityPositionSync extends PacketWrapper<WrapperPlayServerEntityPositionSync> {
    private int id;
    private Vector3d position;
    /** Empty (or null) for a single position. */
    private List<SteppedPositionPath.Step> steps;
    private float yRot;
    private float xRot;
    private boolean onGround;

    public WrapperPlayServerEntityPositionSync(int id, Vector3d position, float yRot, float xRot, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_POSITION_SYNC);
        this.id = id;
        this.position = position;
        this.steps = List.of();
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    /** path may be null: a wrapper to read into. */
    public WrapperPlayServerEntityPositionSync(int id, PositionPath path, float yRot, float xRot, boolean onGround) {
        this(id, path == null ? null : path.getEndPosition(), yRot, xRot, onGround);
        if (path instanceof SteppedPositionPath stepped) steps = stepped.getSteps();
    }

    @Override
    public void read() {
        id = readVarInt();
        steps = readList(w -> new SteppedPositionPath.Step(w.readVector3d(), w.readVarInt()));
        position = steps.isEmpty() ? readVector3d() : steps.get(steps.size() - 1).position();
        yRot = readFloat();
        xRot = readFloat();
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(id);
        writeList(steps == null ? List.of() : steps, (w, step) -> {
            w.writeVector3d(step.position());
            w.writeVarInt(step.tickOffset());
        });
        if (steps == null || steps.isEmpty()) writeVector3d(position);
        writeFloat(yRot);
        writeFloat(xRot);
        writeBoolean(onGround);
    }

    public int getId() {
        return id;
    }

    public PositionPath getPosition() {
        return steps == null || steps.isEmpty() ? new SinglePositionPath(position) : new SteppedPositionPath(steps);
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
        return new EntityPositionData(getPosition().getEndPosition(), Vector3d.zero(), yRot, xRot);
    }
}
