// Stand-in for the PacketEvents library: moves the vehicle the player rides.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerVehicleMove extends PacketWrapper<WrapperPlayServerVehicleMove> {
    private Vector3d position;
    private float yaw;
    private float pitch;

    public WrapperPlayServerVehicleMove(Vector3d position, float yaw, float pitch) {
        super(PacketType.Play.Server.VEHICLE_MOVE);
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public void read() {
        position = readVector3d();
        yaw = readFloat();
        pitch = readFloat();
    }

    @Override
    public void write() {
        writeVector3d(position);
        writeFloat(yaw);
        writeFloat(pitch);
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
}
