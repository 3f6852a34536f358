// Stand-in for the PacketEvents library: the client moves the vehicle it rides.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientVehicleMove extends PacketWrapper<WrapperPlayClientVehicleMove> {
    private Vector3d position;
    private float yaw;
    private float pitch;
    private boolean onGround;

    public WrapperPlayClientVehicleMove(Vector3d position, float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Client.VEHICLE_MOVE);
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        position = readVector3d();
        yaw = readFloat();
        pitch = readFloat();
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVector3d(position);
        writeFloat(yaw);
        writeFloat(pitch);
        writeBoolean(onGround);
    }

    public Vector3d getPosition() {
        return position;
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
