// Stand-in for the PacketEvents library: teleports the player, with its motion, rotation and the
// flags that make parts of it relative; the client confirms the teleport id.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerPlayerPositionAndLook extends PacketWrapper<WrapperPlayServerPlayerPositionAndLook> {
    private int teleportId;
    private Vector3d position;
    private Vector3d deltaMovement;
    private float yaw;
    private float pitch;
    private RelativeFlag relativeFlags;

    public WrapperPlayServerPlayerPositionAndLook(int teleportId, Vector3d position, Vector3d deltaMovement,
                                                  float yaw, float pitch, RelativeFlag relativeFlags) {
        super(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK);
        this.teleportId = teleportId;
        this.position = position;
        this.deltaMovement = deltaMovement;
        this.yaw = yaw;
        this.pitch = pitch;
        this.relativeFlags = relativeFlags;
    }

    @Override
    public void read() {
        teleportId = readVarInt();
        position = readVector3d();
        deltaMovement = readVector3d();
        yaw = readFloat();
        pitch = readFloat();
        relativeFlags = new RelativeFlag(readInt());
    }

    @Override
    public void write() {
        writeVarInt(teleportId);
        writeVector3d(position);
        writeVector3d(deltaMovement);
        writeFloat(yaw);
        writeFloat(pitch);
        writeInt(relativeFlags.getMask());
    }

    public int getTeleportId() {
        return teleportId;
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
}
