// Stand-in for the PacketEvents library: teleports an entity, with its motion, rotation and the
// flags that make parts of it relative.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityTeleport extends PacketWrapper<WrapperPlayServerEntityTeleport> {
    private int entityId;
    private Vector3d position;
    private Vector3d deltaMovement;
    private float yaw;
    private float pitch;
    private RelativeFlag relativeFlags;
    private boolean onGround;

    /** An absolute teleport without motion. */
    public WrapperPlayServerEntityTeleport(int entityId, Vector3d position, float yaw, float pitch, boolean onGround) {
        this(entityId, position, Vector3d.zero(), yaw, pitch, RelativeFlag.NONE, onGround);
    }

    public WrapperPlayServerEntityTeleport(int entityId, Vector3d position, Vector3d deltaMovement, float yaw,
                                           float pitch, RelativeFlag relativeFlags, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_TELEPORT);
        this.entityId = entityId;
        this.position = position;
        this.deltaMovement = deltaMovement;
        this.yaw = yaw;
        this.pitch = pitch;
        this.relativeFlags = relativeFlags;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        position = readVector3d();
        deltaMovement = readVector3d();
        yaw = readFloat();
        pitch = readFloat();
        relativeFlags = new RelativeFlag(readInt());
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeVector3d(position);
        writeVector3d(deltaMovement);
        writeFloat(yaw);
        writeFloat(pitch);
        writeInt(relativeFlags.getMask());
        writeBoolean(onGround);
    }

    public int getEntityId() {
        return entityId;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Vector3d getDeltaMovement() {
        return deltaMovement;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public RelativeFlag getRelativeFlags() {
        return relativeFlags;
    }

    public boolean isOnGround() {
        return onGround;
    }
}
